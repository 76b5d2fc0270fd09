/*
 * Translates between the framework's model and the directory. It maps object classes to the
 * configured objectClass lists and search filters, and framework attribute names to LDAP names. It
 * encodes framework attributes as JNDI attributes for writes, and builds ConnectorObjects and Uids
 * from entries read back. It also derives the framework schema from the server's subschema. The
 * schema is built once through the connection's shared context and cached in this object. The
 * other methods read the configuration on every call, so they follow its current values.
 */
package com.ixvifen.icf.connector.downstream.ad.schema;

import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.common.security.SecurityUtil;
import com.ixvifen.icf.connector.downstream.ad.ADConnection;
import com.ixvifen.icf.connector.downstream.ad.ADConnector;
import com.ixvifen.icf.framework.common.exceptions.ConnectorException;
import com.ixvifen.icf.framework.common.exceptions.UnsupportedObjectOperationException;
import com.ixvifen.icf.framework.common.objects.AttributeBuilder;
import com.ixvifen.icf.framework.common.objects.AttributeInfo;
import com.ixvifen.icf.framework.common.objects.ConnectorObject;
import com.ixvifen.icf.framework.common.objects.ConnectorObjectBuilder;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.ObjectClassInfoBuilder;
import com.ixvifen.icf.framework.common.objects.Schema;
import com.ixvifen.icf.framework.common.objects.SchemaBuilder;
import com.ixvifen.icf.framework.common.objects.attributes.Name;
import com.ixvifen.icf.framework.common.objects.attributes.Password;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;

/**
 * How framework classes and attributes map to the directory: each ObjectClass has the configured
 * LDAP object classes, __NAME__ is the entry DN, __UID__ the uid attribute, __PASSWORD__ userPassword.
 */
public class LdapSchemaMapping {

    /** Any entry, whatever its object classes. */
    public static final ObjectClass ANY_OBJECT_CLASS = new ObjectClass("__ANY__");

    /** The group DNs an account joins (built by ADConnector from __GROUP_MEMBER_OF__). */
    public static final String LDAP_GROUPS = "ldapGroups";

    private static final String PASSWORD_ATTRIBUTE = "userPassword";

    private final ADConnection conn;
    private Schema schema;

    public LdapSchemaMapping(ADConnection conn) {
        this.conn = conn;
    }

    /** The LDAP object classes of the class; none for ANY_OBJECT_CLASS. */
    public String[] getLdapClasses(ObjectClass oclass) {
        // The switch runs on the class's string value. Only the three standard classes map to
        // configured lists; every other value except __ANY__ is rejected.
        switch (oclass.getObjectClassValue()) {
            case ObjectClass.ACCOUNT_NAME:
                return conn.getConfiguration().getAccountObjectClasses();
            case ObjectClass.ORGANIZATION_NAME:
                return conn.getConfiguration().getOrganizationObjectClasses();
            case ObjectClass.GROUP_NAME:
                return conn.getConfiguration().getGroupObjectClasses();
            default:
                if (ANY_OBJECT_CLASS.equals(oclass)) {
                    // An empty list makes getClassFilter produce (&(objectClass=*)), which matches
                    // any entry.
                    return new String[0];
                }
                throw new UnsupportedObjectOperationException("ad.object.operation.unsupported",
                        new String[] {oclass.getObjectClassValue()});
        }
    }

    /** The LDAP filter selecting the entries of the class. */
    public String getClassFilter(ObjectClass oclass) {
        // Starting with (objectClass=*) keeps the filter valid for an empty list. For example,
        // groups with {top, group} give (&(objectClass=*)(objectClass=top)(objectClass=group)).
        // The class names are appended as written.
        StringBuilder filter = new StringBuilder("(&(objectClass=*)");
        for (String ldapClass : getLdapClasses(oclass)) {
            filter.append("(objectClass=").append(ldapClass).append(')');
        }
        return filter.append(')').toString();
    }

    /** The LDAP attribute that holds a framework attribute (entryDN for __NAME__ in filters). */
    public String getLdapAttribute(String name) {
        if (Uid.NAME.equals(name)) {
            return conn.getConfiguration().getUidAttribute();
        }
        if (Name.NAME.equals(name)) {
            // entryDN is an operational attribute that holds an entry's own DN on servers that
            // provide it, so filters on __NAME__ compare against the DN.
            return "entryDN";
        }
        // Every other name passes through unchanged, so framework attributes must already use the
        // LDAP attribute names.
        return Password.NAME.equals(name) ? PASSWORD_ATTRIBUTE : name;
    }

    /** The LDAP attribute of a framework attribute, GuardedStrings in clear text. */
    public Attribute encode(com.ixvifen.icf.framework.common.objects.Attribute attr) {
        BasicAttribute ldapAttr = new BasicAttribute(getLdapAttribute(attr.getName()));
        for (Object value : attr.getValue()) {
            // The decrypted text is what the server receives.
            if (value instanceof GuardedString) {
                ldapAttr.add(SecurityUtil.decrypt((GuardedString) value));
            } else if (value != null) {
                // Byte arrays stay binary and everything else becomes its string form, so 42 is
                // written as "42". Null values are skipped, so an all-null attribute encodes with
                // no values.
                ldapAttr.add(value instanceof byte[] ? value : value.toString());
            }
        }
        return ldapAttr;
    }

    /** The object of an entry: Uid from the uid attribute, Name the DN, then the other attributes but the password. */
    public ConnectorObject createObject(ObjectClass oclass, String dn, Attributes attrs) throws NamingException {
        String uidAttribute = conn.getConfiguration().getUidAttribute();
        ConnectorObjectBuilder builder = new ConnectorObjectBuilder().setObjectClass(oclass).setName(dn);
        NamingEnumeration<? extends Attribute> all = attrs.getAll();
        while (all.hasMore()) {
            Attribute attr = all.next();
            // IDs are compared ignoring case because the server may return a different case than
            // the configured name. Only the first value of the uid attribute is used.
            if (attr.getID().equalsIgnoreCase(uidAttribute)) {
                builder.setUid(attr.get().toString());
            } else if (!attr.getID().equalsIgnoreCase(PASSWORD_ATTRIBUTE)) {
                // Values keep the Java types JNDI returned for them.
                builder.addAttribute(AttributeBuilder.build(attr.getID(), Collections.list(attr.getAll())));
            }
        }
        return builder.build();
    }

    /** The Uid of the entry at that DN, read from its uid attribute. */
    public Uid createUid(ObjectClass oclass, String dn) {
        String uidAttribute = conn.getConfiguration().getUidAttribute();
        try {
            // The entry is read back by DN after the write, so the Uid comes from the server even
            // when the server generated it.
            Attribute uid = conn.getContext().getAttributes(new LdapName(dn), new String[] {uidAttribute}).get(uidAttribute);
            if (uid == null) {
                throw new ConnectorException("ad.uid.missing", new String[] {uidAttribute, dn}, null);
            }
            return new Uid(uid.get().toString());
        } catch (NamingException e) {
            throw ADConnection.error(e);
        }
    }

    /**
     * The account, group and organization classes with the attributes the server's subschema gives
     * their LDAP object classes (and those they inherit), plus __NAME__ and, for accounts, __PASSWORD__.
     */
    public Schema schema() {
        if (schema == null) {
            // Built only on the first call. Later calls return the cached schema even if the
            // configured object classes change.
            SchemaBuilder builder = new SchemaBuilder(ADConnector.class);
            try {
                // The empty name asks for the root of the subschema tree. Its ClassDefinition/ and
                // AttributeDefinition/ entries are read below.
                DirContext ldapSchema = conn.getContext().getSchema("");
                for (ObjectClass oclass : new ObjectClass[] {ObjectClass.ACCOUNT, ObjectClass.GROUP, ObjectClass.ORGANIZATION}) {
                    ObjectClassInfoBuilder info = new ObjectClassInfoBuilder().setType(oclass.getObjectClassValue());
                    info.addAttributeInfo(new AttributeInfo(Name.NAME, String.class, true, false));
                    if (ObjectClass.ACCOUNT.equals(oclass)) {
                        info.addAttributeInfo(new AttributeInfo(Password.NAME, GuardedString.class, false, false));
                    }
                    Map<String, Boolean> attrs = new LinkedHashMap<>();
                    for (String ldapClass : getLdapClasses(oclass)) {
                        collect(ldapSchema, ldapClass, attrs);
                    }
                    // objectClass is driven by the configuration and userPassword is already
                    // exposed as __PASSWORD__, so neither is listed as a plain attribute.
                    attrs.remove("objectClass");
                    attrs.remove(PASSWORD_ATTRIBUTE);
                    for (Map.Entry<String, Boolean> attr : attrs.entrySet()) {
                        // Every LDAP attribute is advertised as a String. It is required when any
                        // contributing class lists it as MUST, and multi-valued unless its
                        // definition says SINGLE-VALUE.
                        info.addAttributeInfo(new AttributeInfo(attr.getKey(), String.class, attr.getValue(),
                                !isSingleValued(ldapSchema, attr.getKey())));
                    }
                    builder.defineObjectClass(info.build());
                }
            } catch (NamingException e) {
                throw ADConnection.error(e);
            }
            schema = builder.build();
        }
        return schema;
    }

    /** Adds the MUST (true) and MAY (false) attributes of the class and of its superiors. */
    private void collect(DirContext ldapSchema, String ldapClass, Map<String, Boolean> attrs) throws NamingException {
        // A class the server does not define makes this lookup throw, which turns into a
        // ConnectorException from schema().
        Attributes definition = ldapSchema.getAttributes("ClassDefinition/" + ldapClass);
        for (String kind : new String[] {"MUST", "MAY"}) {
            Attribute names = definition.get(kind);
            for (int i = 0; names != null && i < names.size(); i++) {
                // Merging with OR makes an attribute required if any class lists it as MUST, even
                // when another class lists it as MAY. The LinkedHashMap keeps first-seen order, so
                // a class's own attributes come before those of its superiors.
                attrs.merge(names.get(i).toString(), "MUST".equals(kind), Boolean::logicalOr);
            }
        }
        Attribute sup = definition.get("SUP");
        // Superior classes are read recursively. Reaching the same class twice merges the same
        // flags again, which leaves the map unchanged.
        for (int i = 0; sup != null && i < sup.size(); i++) {
            collect(ldapSchema, sup.get(i).toString(), attrs);
        }
    }

    /**
     * Reads the SINGLE-VALUE flag from the attribute's subschema definition. The result is true
     * only when that value reads "true" in any case.
     */
    private boolean isSingleValued(DirContext ldapSchema, String attr) throws NamingException {
        try {
            Attribute single = ldapSchema.getAttributes("AttributeDefinition/" + attr).get("SINGLE-VALUE");
            return single != null && "true".equalsIgnoreCase(single.get().toString());
        } catch (NameNotFoundException e) {
            return false;
        }
    }
}
