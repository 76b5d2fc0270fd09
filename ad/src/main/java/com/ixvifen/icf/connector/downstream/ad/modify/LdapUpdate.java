/*
 * Changes an existing entry located by object class and Uid. update replaces attribute values and
 * renames the entry when a different Name is given. For ldapGroups it also brings group membership
 * in line with the wanted list by comparing it with the groups that currently hold the entry's DN.
 * addAttributeValues and removeAttributeValues add or remove single values, and turn GroupMemberOf
 * Uids into member changes on those groups. The static helpers entryDN and changeMember are also
 * used by LdapCreate and LdapDelete, and each method returns the Uid read back from the entry at
 * its final DN.
 */
package com.ixvifen.icf.connector.downstream.ad.modify;

import com.ixvifen.icf.connector.downstream.ad.ADConfiguration;
import com.ixvifen.icf.connector.downstream.ad.ADConnection;
import com.ixvifen.icf.connector.downstream.ad.schema.LdapSchemaMapping;
import com.ixvifen.icf.connector.downstream.ad.search.LdapFilter;
import com.ixvifen.icf.connector.downstream.ad.search.LdapSearch;
import com.ixvifen.icf.connector.downstream.ad.search.LdapSearches;
import com.ixvifen.icf.framework.common.exceptions.ObjectNotExistsException;
import com.ixvifen.icf.framework.common.objects.Attribute;
import com.ixvifen.icf.framework.common.objects.AttributeUtil;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.attributes.GroupMemberOf;
import com.ixvifen.icf.framework.common.objects.attributes.Name;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapName;

/** Changes the class's entry with the Uid. */
public class LdapUpdate {

    private final ADConnection conn;
    private final ObjectClass oclass;
    private final Uid uid;

    public LdapUpdate(ADConnection conn, ObjectClass oclass, Uid uid) {
        this.conn = conn;
        this.oclass = oclass;
        this.uid = uid;
    }

    /**
     * Renames or moves the entry when the Name (DN) differs, replaces the values of the other
     * attributes, and when ldapGroups is given leaves the entry a member of exactly those groups.
     */
    public Uid update(Set<Attribute> attrs, ADConfiguration config) {
        LdapSchemaMapping mapping = conn.getSchemaMapping();
        String dn = entryDN(conn, oclass, uid);
        Attribute name = AttributeUtil.find(Name.NAME, attrs);
        List<ModificationItem> mods = new ArrayList<>();
        Attribute groups = null;
        try {
            // Comparing as LdapName ignores case and spacing, so cn=A,dc=x and CN=a, DC=x count as
            // the same DN and no rename is sent.
            if (name != null && !new LdapName(dn).equals(new LdapName(AttributeUtil.getStringValue(name)))) {
                conn.getContext().rename(new LdapName(dn), new LdapName(AttributeUtil.getStringValue(name)));
                // The old DN no longer exists after the rename. The modify, the group search and
                // the Uid read below must use the new one.
                dn = AttributeUtil.getStringValue(name);
            }
            for (Attribute attr : attrs) {
                if (LdapSchemaMapping.LDAP_GROUPS.equals(attr.getName())) {
                    groups = attr;
                } else if (!Name.NAME.equals(attr.getName())) {
                    // A REPLACE whose attribute has no values removes that attribute from the
                    // entry.
                    mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mapping.encode(attr)));
                }
            }
            // All replacements go to the server in a single modify call.
            if (!mods.isEmpty()) {
                conn.getContext().modifyAttributes(new LdapName(dn), mods.toArray(new ModificationItem[0]));
            }
            if (groups != null) {
                List<Object> found = new ArrayList<>();
                // Current groups are the group entries whose member attribute equals the entry's
                // DN, searched after any rename. Each hit contributes its Name, which is its DN.
                new LdapSearch(conn, ObjectClass.GROUP, LdapFilter.equalTo(config.getGroupMemberAttribute(), dn),
                        group -> found.add(group.getName().getSingleValue()), null).execute();
                List<LdapName> current = names(found);
                List<LdapName> wanted = names(groups.getValue());
                // Removals run before additions. With current groups A and B and wanted groups B
                // and C, the entry leaves A, joins C, and B is untouched. An empty ldapGroups
                // value removes the entry from every group it is in.
                for (LdapName group : current) {
                    if (!wanted.contains(group)) {
                        changeMember(conn, config, group.toString(), dn, DirContext.REMOVE_ATTRIBUTE);
                    }
                }
                for (LdapName group : wanted) {
                    if (!current.contains(group)) {
                        changeMember(conn, config, group.toString(), dn, DirContext.ADD_ATTRIBUTE);
                    }
                }
            }
        } catch (NamingException e) {
            throw ADConnection.error(e);
        }
        return mapping.createUid(oclass, dn);
    }

    public Uid addAttributeValues(Set<Attribute> attrs) {
        return modify(DirContext.ADD_ATTRIBUTE, attrs);
    }

    public Uid removeAttributeValues(Set<Attribute> attrs) {
        return modify(DirContext.REMOVE_ATTRIBUTE, attrs);
    }

    /** GroupMemberOf values (group Uids) add the entry's DN to, or remove it from, each group's member attribute. */
    private Uid modify(int operation, Set<Attribute> attrs) {
        String dn = entryDN(conn, oclass, uid);
        List<ModificationItem> mods = new ArrayList<>();
        try {
            for (Attribute attr : attrs) {
                if (GroupMemberOf.NAME.equals(attr.getName())) {
                    for (Object group : attr.getValue()) {
                        // Each value is a group Uid, resolved to the group's DN first. A Uid with
                        // no group entry throws ObjectNotExistsException, and changes already made
                        // for earlier values stay.
                        changeMember(conn, conn.getConfiguration(), entryDN(conn, ObjectClass.GROUP, new Uid(group.toString())), dn, operation);
                    }
                } else {
                    // Unlike update, only these values are added or removed, and the attribute's
                    // other values stay.
                    mods.add(new ModificationItem(operation, conn.getSchemaMapping().encode(attr)));
                }
            }
            if (!mods.isEmpty()) {
                conn.getContext().modifyAttributes(new LdapName(dn), mods.toArray(new ModificationItem[0]));
            }
        } catch (NamingException e) {
            throw ADConnection.error(e);
        }
        return conn.getSchemaMapping().createUid(oclass, dn);
    }

    /** The DN of the class's entry with the Uid; ObjectNotExistsException when there is none. */
    static String entryDN(ADConnection conn, ObjectClass oclass, Uid uid) {
        String dn = LdapSearches.getEntryDN(conn, oclass, uid);
        if (dn == null) {
            throw new ObjectNotExistsException("ad.object.not.exist", new String[] {oclass.getObjectClassValue(), uid.getUidValue()});
        }
        return dn;
    }

    /**
     * Parsing to LdapName lets contains compare DNs the way LDAP does, not as plain strings.
     */
    private static List<LdapName> names(List<Object> dns) throws NamingException {
        List<LdapName> names = new ArrayList<>();
        for (Object dn : dns) {
            names.add(new LdapName(dn.toString()));
        }
        return names;
    }

    /** Adds the DN to, or removes it from, the group's member attribute. */
    static void changeMember(ADConnection conn, ADConfiguration config, String group, String dn, int operation)
            throws NamingException {
        // Only this one DN value is named in the modify, so the group's other members are left as
        // they are.
        conn.getContext().modifyAttributes(new LdapName(group), new ModificationItem[] {
            new ModificationItem(operation, new BasicAttribute(config.getGroupMemberAttribute(), dn))});
    }
}
