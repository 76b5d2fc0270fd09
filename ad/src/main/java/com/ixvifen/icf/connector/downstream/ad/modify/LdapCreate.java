/*
 * Creates one directory entry from a framework attribute set. The object class picks the
 * objectClass values through the schema mapping, and the Name value is used as the full DN.
 * ldapGroups values are held back, while every other attribute is encoded and added to the entry.
 * Once the entry exists, its DN is added to each listed group's member attribute, and the Uid is
 * read back from the new entry.
 */
package com.ixvifen.icf.connector.downstream.ad.modify;

import com.ixvifen.icf.connector.downstream.ad.ADConfiguration;
import com.ixvifen.icf.connector.downstream.ad.ADConnection;
import com.ixvifen.icf.connector.downstream.ad.schema.LdapSchemaMapping;
import com.ixvifen.icf.framework.common.objects.Attribute;
import com.ixvifen.icf.framework.common.objects.AttributeUtil;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.attributes.Name;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;

/** Adds an entry: the class's object classes, the Name as DN, the other attributes; ldapGroups are joined. */
public class LdapCreate {

    private final ADConnection conn;
    private final ObjectClass oclass;
    private final Set<Attribute> attrs;

    public LdapCreate(ADConnection conn, ObjectClass oclass, Set<Attribute> attrs, OperationOptions options) {
        this.conn = conn;
        this.oclass = oclass;
        this.attrs = attrs;
    }

    public Uid execute(ADConfiguration config) {
        LdapSchemaMapping mapping = conn.getSchemaMapping();
        // The Name value must parse as a DN, because it is used as the entry's full name.
        String dn = AttributeUtil.getStringValue(AttributeUtil.find(Name.NAME, attrs));
        // true makes attribute IDs case-insensitive. Two attributes whose names differ only in
        // case therefore share one slot, and the later put replaces the earlier.
        BasicAttributes entry = new BasicAttributes(true);
        BasicAttribute classes = new BasicAttribute("objectClass");
        for (String ldapClass : mapping.getLdapClasses(oclass)) {
            classes.add(ldapClass);
        }
        entry.put(classes);
        List<Object> groups = new ArrayList<>();
        for (Attribute attr : attrs) {
            if (LdapSchemaMapping.LDAP_GROUPS.equals(attr.getName())) {
                groups.addAll(attr.getValue());
            } else if (!Name.NAME.equals(attr.getName())) {
                var ldapAttr = mapping.encode(attr);
                // An attribute whose values were all null encodes with no values and is left out
                // of the entry.
                if (ldapAttr.size() > 0) {
                    entry.put(ldapAttr);
                }
            }
        }
        try {
            // Groups are changed only after the entry exists, because they refer to it by DN. If
            // joining a group fails, the entry stays created and the error is thrown.
            conn.getContext().createSubcontext(new LdapName(dn), entry).close();
            for (Object group : groups) {
                LdapUpdate.changeMember(conn, config, group.toString(), dn, DirContext.ADD_ATTRIBUTE);
            }
        } catch (NamingException e) {
            throw ADConnection.error(e);
        }
        return mapping.createUid(oclass, dn);
    }
}
