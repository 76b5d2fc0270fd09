/*
 * Deletes one entry found by object class and Uid. LdapUpdate.entryDN resolves the Uid to a DN and
 * throws ObjectNotExistsException when nothing matches, and then that DN is destroyed. Group
 * entries that list the DN as a member are not changed here.
 */
package com.ixvifen.icf.connector.downstream.ad.modify;

import com.ixvifen.icf.connector.downstream.ad.ADConfiguration;
import com.ixvifen.icf.connector.downstream.ad.ADConnection;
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
        try {
            conn.getContext().destroySubcontext(new LdapName(LdapUpdate.entryDN(conn, oclass, uid)));
        } catch (NamingException e) {
            throw ADConnection.error(e);
        }
    }
}
