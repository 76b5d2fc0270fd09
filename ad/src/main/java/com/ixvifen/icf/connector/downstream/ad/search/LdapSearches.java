package com.ixvifen.icf.connector.downstream.ad.search;

import com.ixvifen.icf.connector.downstream.ad.ADConnection;
import com.ixvifen.icf.framework.common.objects.AttributeUtil;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;

/** Finds entries by Uid. */
public final class LdapSearches {

    private LdapSearches() {
    }

    /** The DN of the class's entry with that Uid under the base contexts; null when there is none. */
    public static String findEntryDN(ADConnection conn, ObjectClass oclass, Uid uid) {
        String[] dn = new String[1];
        new LdapSearch(conn, oclass, LdapFilter.equalTo(conn.getConfiguration().getUidAttribute(), uid.getUidValue()),
                object -> {
                    dn[0] = AttributeUtil.getStringValue(object.getName());
                    return false;
                }, null).execute();
        return dn[0];
    }

    /** The same as findEntryDN. */
    public static String getEntryDN(ADConnection conn, ObjectClass oclass, Uid uid) {
        return findEntryDN(conn, oclass, uid);
    }
}
