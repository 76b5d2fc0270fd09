package com.ixvifen.icf.connector.downstream.ad.modify;

import com.ixvifen.icf.connector.downstream.ad.ADConfiguration;
import com.ixvifen.icf.connector.downstream.ad.ADConnection;
import com.ixvifen.icf.connector.downstream.ad.search.LdapSearches;
import com.ixvifen.icf.framework.common.exceptions.ObjectNotExistsException;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;

import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

/** Deletes the class's entry with the Uid. */
public class LdapDelete {

    private final ADConnection conn;
    private final ObjectClass oclass;
    private final Uid uid;

    public LdapDelete(ADConnection conn, ObjectClass oclass, Uid uid) {
        this.conn = conn;
        this.oclass = oclass;
        this.uid = uid;
    }

    public void execute(ADConfiguration config) {
        String dn = LdapSearches.getEntryDN(conn, oclass, uid);
        if (dn == null) {
            throw new ObjectNotExistsException("ad.object.not.exist", new String[] {oclass.getObjectClassValue(), uid.getUidValue()});
        }
        try {
            conn.getContext().destroySubcontext(new LdapName(dn));
        } catch (NamingException e) {
            throw ADConnection.error(e);
        }
    }
}
