/*
 * Connects the identity framework to an LDAP directory through one ADConnection, which init
 * creates and dispose closes. Search, authentication, delete, adding or removing attribute values,
 * and sync pass straight to helper objects built around that connection on each call. Create and
 * update first reshape the caller's attributes in convertAttr. It maps framework attribute names
 * to LDAP ones, resolves organization and group uids to DNs, and builds the entry DN as Name.
 * Update also takes the organization and the RDN value from the stored entry when the caller
 * leaves them out. Only the account and organization classes can be created or updated.
 */
package com.ixvifen.icf.connector.downstream.ad;

import com.ixvifen.icf.common.CollectionUtil;
import com.ixvifen.icf.common.StringUtil;
import com.ixvifen.icf.common.logging.Log;
import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.connector.downstream.ad.modify.LdapCreate;
import com.ixvifen.icf.connector.downstream.ad.modify.LdapDelete;
import com.ixvifen.icf.connector.downstream.ad.modify.LdapUpdate;
import com.ixvifen.icf.connector.downstream.ad.schema.LdapSchemaMapping;
import com.ixvifen.icf.connector.downstream.ad.search.LdapFilter;
import com.ixvifen.icf.connector.downstream.ad.search.LdapFilterTranslator;
import com.ixvifen.icf.connector.downstream.ad.search.LdapSearch;
import com.ixvifen.icf.connector.downstream.ad.search.LdapSearches;
import com.ixvifen.icf.connector.downstream.ad.sync.sunds.SunDSChangeLogSyncStrategy;
import com.ixvifen.icf.framework.common.exceptions.ConfigurationException;
import com.ixvifen.icf.framework.common.exceptions.ObjectNotExistsException;
import com.ixvifen.icf.framework.common.exceptions.UnsupportedObjectOperationException;
import com.ixvifen.icf.framework.common.objects.Attribute;
import com.ixvifen.icf.framework.common.objects.AttributeBuilder;
import com.ixvifen.icf.framework.common.objects.AttributeInfo;
import com.ixvifen.icf.framework.common.objects.AttributeUtil;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.ObjectClassInfo;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.ResultsHandler;
import com.ixvifen.icf.framework.common.objects.Schema;
import com.ixvifen.icf.framework.common.objects.SyncResultsHandler;
import com.ixvifen.icf.framework.common.objects.SyncToken;
import com.ixvifen.icf.framework.common.objects.attributes.Code;
import com.ixvifen.icf.framework.common.objects.attributes.Fullname;
import com.ixvifen.icf.framework.common.objects.attributes.GroupMemberOf;
import com.ixvifen.icf.framework.common.objects.attributes.Id;
import com.ixvifen.icf.framework.common.objects.attributes.Lockout;
import com.ixvifen.icf.framework.common.objects.attributes.Name;
import com.ixvifen.icf.framework.common.objects.attributes.Organization;
import com.ixvifen.icf.framework.common.objects.attributes.Parent;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;
import com.ixvifen.icf.framework.common.objects.filter.FilterTranslator;
import com.ixvifen.icf.framework.spi.Configuration;
import com.ixvifen.icf.framework.spi.ConnectorClass;
import com.ixvifen.icf.framework.spi.PoolableConnector;
import com.ixvifen.icf.framework.spi.operations.AuthenticateOp;
import com.ixvifen.icf.framework.spi.operations.CreateOp;
import com.ixvifen.icf.framework.spi.operations.DeleteOp;
import com.ixvifen.icf.framework.spi.operations.ResolveUsernameOp;
import com.ixvifen.icf.framework.spi.operations.SchemaOp;
import com.ixvifen.icf.framework.spi.operations.SearchOp;
import com.ixvifen.icf.framework.spi.operations.SyncOp;
import com.ixvifen.icf.framework.spi.operations.TestOp;
import com.ixvifen.icf.framework.spi.operations.UpdateAttributeValuesOp;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The connector class, which holds one configuration and one connection per instance. Every
 * operation except getConfiguration dereferences conn, so init must run before any of them.
 */
@ConnectorClass(displayNameKey = "ADConnector", configurationClass = ADConfiguration.class, ErrorMessageHandler = ConnectorClass.ErrorMessageHandlerEnum.NEW_ERROR_HANDLER)
public class ADConnector
        implements TestOp, PoolableConnector, SchemaOp, SearchOp<LdapFilter>,
        AuthenticateOp, ResolveUsernameOp, CreateOp, DeleteOp,
        UpdateAttributeValuesOp, SyncOp {

    public static final String SAM_ACCOUNT_NAME = "sAMAccountName";

    /**
     * Set only by init, which casts the configuration, so any other Configuration type fails there
     * with a ClassCastException. Create, update and delete pass it on to the LDAP modify helpers.
     */
    private ADConfiguration config;
    /**
     * The single connection behind every operation, including schema lookups, DN resolution and
     * the server-type check.
     */
    private ADConnection conn;
    private static final Log LOG = Log.getLog(ADConnector.class);

    @Override
    public Configuration getConfiguration() {
        return config;
    }

    @Override
    public void init(Configuration cfg) {
        config = (ADConfiguration) cfg;
        // Builds the connection from the configuration, so each call to init replaces the earlier
        // connection without closing it.
        conn = new ADConnection(config);
    }

    @Override
    public void dispose() {
        conn.close();
    }

    @Override
    public void test() {
        conn.test();
    }

    @Override
    public void checkAlive() {
        conn.checkAlive();
    }

    @Override
    public Schema schema() {
        // The schema comes from the connection's schema mapping, which the filter translator and
        // update's Uid creation also use.
        return conn.getSchemaMapping().schema();
    }

    @Override
    public Uid authenticate(ObjectClass objectClass, String username, GuardedString password,
                            OperationOptions options) {
        // A new ADAuthenticate is built on each call. It is given the class, username and options,
        // and the password goes only to authenticate.
        return new ADAuthenticate(conn, objectClass, username, options)
                .authenticate(password);
    }

    @Override
    public Uid resolveUsername(ObjectClass objectClass, String username, OperationOptions options) {
        return new ADAuthenticate(conn, objectClass, username, options).resolveUsername();
    }

    @Override
    public FilterTranslator<LdapFilter> createFilterTranslator(ObjectClass oclass, OperationOptions options) {
        // The translator works from the connection's schema mapping for this object class and
        // produces the LdapFilter type that executeQuery accepts.
        return new LdapFilterTranslator(conn.getSchemaMapping(), oclass);
    }

    @Override
    public void executeQuery(ObjectClass oclass, LdapFilter query, ResultsHandler handler, OperationOptions options) {
        // A new LdapSearch is built for each query and sends its results to the given handler.
        new LdapSearch(conn, oclass, query, handler, options).execute();
    }

    @Override
    public Uid create(ObjectClass oclass, Set<Attribute> attrs,
                      OperationOptions options) {
        // Works on a copy, so the caller's set is never changed.
        Set<Attribute> newAttributes= new HashSet<>(attrs);
        // Only accounts get defaults here. When cn or uid is missing, it is set from Name, e.g.
        // Name "jdoe" adds cn=["jdoe"] and uid=["jdoe"], so that convertAttr can build the RDN
        // whether the prefix is cn or uid.
        if(ObjectClass.ACCOUNT_NAME.equals(oclass.getObjectClassValue())){
            Attribute cnAttribute = AttributeUtil.find("cn",newAttributes);
            if(null == cnAttribute){
                 newAttributes.add(AttributeBuilder.build("cn",
                    new Object[]{AttributeUtil.getAsStringValue(AttributeUtil.find(Name.NAME, attrs))}));
            }

            // Looks in attrs rather than newAttributes. At this point both hold the caller's
            // attributes plus at most the cn that was just added, so the result is the same.
            Attribute uidAttribute = AttributeUtil.find("uid",attrs);
            if(null == uidAttribute){
                newAttributes.add(AttributeBuilder.build("uid",
                        new Object[]{AttributeUtil.getAsStringValue(AttributeUtil.find(Name.NAME, attrs))}));
            }
        }
        // Maps names and builds the DN before LdapCreate writes the entry.
        Set<Attribute> attributes = convertAttr(oclass, newAttributes);
        return new LdapCreate(conn, oclass, attributes, options).execute(config);
    }

    /**
     * Returns a new set and only reads attrs. For accounts it renames Fullname to sn and replaces
     * GroupMemberOf with ldapGroups. It drops the framework-only names and adds a Name DN, plus
     * userPrincipalName and sAMAccountName on AD servers. For organizations it builds an ou DN and
     * renames Code to description. Any other class throws UnsupportedObjectOperationException.
     */
    public Set<Attribute> convertAttr(ObjectClass oclass, Set<Attribute> attrs) {
        Set<Attribute> newAttrs = new HashSet<>();
        if (ObjectClass.ACCOUNT_NAME.equals(oclass.getObjectClassValue())) {
            attrs.forEach((attr) -> {
                if (Fullname.NAME.equals(attr.getName())) {
                    newAttrs.add(AttributeBuilder.build("sn", attr.getValue()));
                } else if (GroupMemberOf.NAME.equals(attr.getName())) {
                    // Holds the DNs for ldapGroups. When GroupMemberOf is empty or no uid
                    // resolves, the list stays empty and ldapGroups is still emitted with no
                    // values.
                    List<String> groupDNList = new LinkedList<>();
                    List<Object> groupUidList = attr.getValue();

                    if (!CollectionUtil.isEmpty(groupUidList)) {
                        for (Object groupUid : groupUidList) {
                            // Null and empty uids are skipped, and so are uids that resolve to no
                            // DN. The remaining uids keep their order.
                            if(groupUid != null && !groupUid.equals("")){
                                String groupDN = LdapSearches.findEntryDN(conn,
                                        ObjectClass.GROUP, new Uid(groupUid.toString()));

                                if(StringUtil.isNotEmpty(groupDN)){
                                    groupDNList.add(groupDN);
                                }
                            }
                        }
                    }

                    newAttrs.add(AttributeBuilder.build("ldapGroups",groupDNList));
                } else if (!Uid.NAME.equals(attr.getName())
                        && !Id.NAME.equals(attr.getName())
                        && !Organization.NAME.equals(attr.getName())
                        && !Parent.NAME.equals(attr.getName())
                        && !Lockout.NAME.equals(attr.getName())
                        && !Code.NAME.equals(attr.getName())
                        && !Name.NAME.equals(attr.getName())
                        && !"userPrincipalName".equals(attr.getName())
                        && !"sAMAccountName".equals(attr.getName())) {
                    newAttrs.add(attr);
                }
            });

            // The parent DN is the entry whose uid is in Organization, looked up across any object
            // class. When Organization is missing, empty or blank, the first configured base
            // context is used instead.
            Attribute orgAttr = AttributeUtil.find(Organization.NAME, attrs);
            String orgEntryDN;
            if (orgAttr != null && !CollectionUtil.isEmpty(orgAttr.getValue()) &&
                    StringUtils.isNotBlank((String) orgAttr.getValue().get(0))) {
                String orgEntryUUID = AttributeUtil.getStringValue(orgAttr);
                orgEntryDN = LdapSearches.findEntryDN(conn, LdapSchemaMapping.ANY_OBJECT_CLASS, new Uid(orgEntryUUID));
            } else {
                orgEntryDN = conn.getConfiguration().getBaseContexts()[0];
            }

            // A blank configured prefix falls back to "cn". Any value other than cn or uid, in any
            // case, throws a ConfigurationException after the attribute mapping is done.
            String dnPrefix = StringUtils.isNotBlank(conn.getConfiguration().getAccountDNPrefix()) ? conn.getConfiguration().getAccountDNPrefix() : "cn";

            if(dnPrefix.equalsIgnoreCase("cn")){
                // The RDN value is escaped. For example, cn "Smith, Ann" under
                // "ou=Sales,dc=example,dc=com" gives "cn=Smith\, Ann,ou=Sales,dc=example,dc=com".
                // The prefix keeps its configured case.
                String dnValue = dnPrefix + "=" + Rdn.escapeValue(AttributeUtil.getAsStringValue(AttributeUtil.find("cn", newAttrs))) + "," + orgEntryDN;
                newAttrs.add(new Name(dnValue));
            }else if (dnPrefix.equalsIgnoreCase("uid")){
                String dnValue = dnPrefix + "=" + Rdn.escapeValue(AttributeUtil.getAsStringValue(AttributeUtil.find("uid", newAttrs))) + "," + orgEntryDN;
                newAttrs.add(new Name(dnValue));
            }else {
                throw new ConfigurationException("ad.accountDNPrefix.legalValue");
            }

            // Only when isADServer says so are both logon names set. Each one uses the caller's
            // value when its first value is not blank, and is otherwise derived from Name.
            if (isADServer()) {
                Attribute upnAttr = AttributeUtil.find("userPrincipalName", attrs);
                if (upnAttr != null && ObjectUtils.isNotEmpty(upnAttr.getValue()) &&
                        StringUtils.isNotBlank((String) upnAttr.getValue().get(0))) {
                    newAttrs.add(AttributeBuilder.build("userPrincipalName",
                            new Object[]{AttributeUtil.getSingleValue(upnAttr)}));
                } else {
                    newAttrs.add(AttributeBuilder.build("userPrincipalName",
                            new Object[]{AttributeUtil.getSingleValue(AttributeUtil.find(Name.NAME, attrs)) +"@"+getDomain()}));
                }

                Attribute samAttr = AttributeUtil.find("sAMAccountName", attrs);
                if (samAttr != null && ObjectUtils.isNotEmpty(samAttr.getValue()) &&
                        StringUtils.isNotBlank((String) samAttr.getValue().get(0))) {
                    newAttrs.add(AttributeBuilder.build("sAMAccountName",
                            new Object[]{AttributeUtil.getSingleValue(samAttr)}));
                } else {
                    // Falls back to Name unchanged, e.g. "jdoe".
                    newAttrs.add(AttributeBuilder.build("sAMAccountName",
                            new Object[]{AttributeUtil.getSingleValue(AttributeUtil.find(Name.NAME, attrs))}));
                }

            }

        } else if (ObjectClass.ORGANIZATION_NAME.equals(oclass.getObjectClassValue())) {
            attrs.forEach((attr) -> {
                String nameValue;
                if (Name.NAME.equals(attr.getName())) {
                    // Organization DN: "ou=" plus the escaped name, followed by the parent's DN
                    // when Parent is set. Otherwise the first configured base context is appended,
                    // as for accounts, e.g. "ou=Sales,dc=example,dc=com".
                    nameValue = "ou=" + Rdn.escapeValue(AttributeUtil.getAsStringValue(attr));

                    Attribute orgParentAttr = AttributeUtil.find(Parent.NAME, attrs);
                    if (orgParentAttr != null && AttributeUtil.getStringValue(orgParentAttr) != null &&
                            StringUtils.isNotBlank(AttributeUtil.getStringValue(orgParentAttr))) {
                        String orgParentEntryUUID = AttributeUtil.getStringValue(orgParentAttr);
                        // The parent organization uid is resolved within this same object class.
                        String orgParentEntryDN = LdapSearches.findEntryDN(conn, oclass, new Uid(orgParentEntryUUID));
                        nameValue += ("," + orgParentEntryDN);
                    } else {
                        String[] baseContexts = conn.getConfiguration().getBaseContexts();
                        // With no base contexts, the DN is just the ou RDN.
                        if (baseContexts != null) {
                            nameValue +=  ("," + baseContexts[0]);
                        }
                    }
                    newAttrs.add( new Name(nameValue));

                }  else if (Code.NAME.equals(attr.getName())) {
                    // Code is stored as description, and every value is kept.
                    newAttrs.add(AttributeBuilder.build("description", attr.getValue()));
                }
                else if (!Uid.NAME.equals(attr.getName())
                        && !Id.NAME.equals(attr.getName())
                        && !Parent.NAME.equals(attr.getName())
                        && !Fullname.NAME.equals(attr.getName())) {
                    newAttrs.add(attr);
                }
            });
        } else {
            throw new UnsupportedObjectOperationException("ad.object.operation.unsupported",
                    new String[]{oclass.getObjectClassValue()});
        }

        return newAttrs;
    }

    /** The DN as an LdapName, so that an escaped comma stays inside its RDN. */
    private static LdapName dn(String dn) {
        try {
            return new LdapName(dn);
        } catch (InvalidNameException e) {
            throw ADConnection.error(e);
        }
    }

    /**
     * Builds a dotted domain from the first base context, starting at its first "DC" in any case.
     * Example: "OU=Users,DC=example,DC=com" becomes "DC=example,DC=com". Splitting on "DC=" (any
     * case) gives "", "example,", "com", joined as "example,com", then "example.com". Returns ""
     * when there are no base contexts or the first one has no "DC=" in any case.
     */
    private String getDomain() {
        String[] baseContexts = conn.getConfiguration().getBaseContexts();
        String domainContext ;
        String domain = "";
        if (baseContexts != null) {
              domainContext = baseContexts[0];
            if(StringUtils.containsIgnoreCase(domainContext, "DC=")){
                domainContext = domainContext.substring(StringUtils.indexOfIgnoreCase(domainContext, "DC"),domainContext.length());
                String[] domainContextArray = domainContext.split("(?i)DC=");

                for(String s:domainContextArray){
                    domain = domain + s;
                }
               domain = domain.replace(",",".");
            }
        }
        return domain;
    }

    @Override
    public void delete(ObjectClass oclass, Uid uid, Set<Attribute> attributes,
                       OperationOptions options) {
        // Only the class and uid identify the entry. The attributes and options passed in are not
        // used.
        new LdapDelete(conn, oclass, uid).execute(config);
    }

    @Override
    public Uid update(ObjectClass oclass, Uid uid, Set<Attribute> replaceAttributes,
                      OperationOptions options) {

        // A copy of the caller's set. It is filled in below and then given to convertAttr.
        Set<Attribute> newReplaceAttributes= new HashSet<>(replaceAttributes);
        if(ObjectClass.ACCOUNT_NAME.equals(oclass.getObjectClassValue())){
            //查看是否传组织id，如果没传则从原用户中取出组织id
            Attribute orgAttr = AttributeUtil.find(Organization.NAME, newReplaceAttributes);
            // The parent DN is the current DN less its first RDN. For example,
            // "cn=Smith\, Ann,ou=Sales,dc=example,dc=com" gives "ou=Sales,dc=example,dc=com".
            // That DN is turned back into a Uid for convertAttr to resolve.
            if(orgAttr == null || CollectionUtil.isEmpty(orgAttr.getValue()) || StringUtils.isBlank((String) orgAttr.getValue().get(0)))
            {
                // Looks up the entry's current DN by uid so that it can keep the account in its
                // present organization.
                LdapName existedDN = dn(LdapSearches.findEntryDN(conn, oclass, uid));
                String existedOrgDN = existedDN.getPrefix(existedDN.size() - 1).toString();
                Uid orgUid = conn.getSchemaMapping().createUid(oclass,existedOrgDN);
                newReplaceAttributes.remove(orgAttr);
                // The org DN is turned into a Uid value so that convertAttr can resolve it back to
                // the same DN through its Organization lookup.
                newReplaceAttributes.add(AttributeBuilder.build(Organization.NAME, new Object[]{orgUid.getSingleValue()}));
            }

            //查看是否传dnPrefix，如果没传则从原用户中取出dnPrefix，并设置到新的set里面
            String dnPrefix = StringUtils.isNotBlank(conn.getConfiguration().getAccountDNPrefix()) ? conn.getConfiguration().getAccountDNPrefix() : "cn";
            Attribute dnPrefixAttribute = AttributeUtil.find(dnPrefix, replaceAttributes);
            // convertAttr builds the new DN from this attribute. When the caller sent none or a
            // blank value, the current RDN value is reused so that the DN does not change.
            if(null == dnPrefixAttribute || dnPrefixAttribute.getValue() == null || StringUtils.isBlank((String) dnPrefixAttribute.getValue().get(0))){
                newReplaceAttributes.remove(dnPrefixAttribute);
                String accOldDN = LdapSearches.getEntryDN(conn,oclass,uid);
                if(StringUtils.isNotBlank(accOldDN)){
                    LdapName accOldName = dn(accOldDN);
                    // In an LdapName, index size-1 is the leftmost RDN. For
                    // "cn=jdoe,ou=Sales,dc=example,dc=com" the unescaped value "jdoe" is stored
                    // under the configured prefix.
                    newReplaceAttributes.add(
                            AttributeBuilder.build(dnPrefix, new Object[]{accOldName.getRdn(accOldName.size() - 1).getValue().toString()})
                    );
                }else{
                    // When no DN is found for the uid, the update stops with
                    // ObjectNotExistsException before anything is changed.
                    LOG.error("Failed in find account from LDAP by " + accOldDN);
                    throw new ObjectNotExistsException("ad.account.not.exist", new String[]{accOldDN});
                }

            }
        }

        Set<Attribute> attributes = convertAttr(oclass, newReplaceAttributes);
        // On AD servers convertAttr always emits sAMAccountName and userPrincipalName, defaulting
        // to Name. When the caller did not send one, that derived value is dropped so the stored
        // one is not overwritten.
        Attribute sAMAccountNameAttr = AttributeUtil.find("sAMAccountName", newReplaceAttributes);
        if(sAMAccountNameAttr == null){
            Attribute sAMAccountName = AttributeUtil.find("sAMAccountName", attributes);
            if (sAMAccountName != null) {
                attributes.remove(sAMAccountName);
            }
        }
        if (AttributeUtil.find("userPrincipalName", newReplaceAttributes) == null) {
            attributes.remove(AttributeUtil.find("userPrincipalName", attributes));
        }
        // Sends the reshaped set, Name DN included, to LdapUpdate along with the configuration.
        return new LdapUpdate(conn, oclass, uid).update(attributes, config);
    }

    @Override
    public Uid addAttributeValues(ObjectClass oclass, Uid uid,
                                  Set<Attribute> valuesToAdd, OperationOptions options) {
        // The values are passed through without convertAttr, so framework attribute names are not
        // mapped here.
        return new LdapUpdate(conn, oclass, uid).addAttributeValues(valuesToAdd);
    }

    @Override
    public Uid removeAttributeValues(ObjectClass oclass, Uid uid,
                                     Set<Attribute> valuesToRemove, OperationOptions options) {
        // The same as addAttributeValues: no mapping and no DN building.
        return new LdapUpdate(conn, oclass, uid).removeAttributeValues(valuesToRemove);
    }

    @Override
    public SyncToken getLatestSyncToken(ObjectClass oclass) {
        // A new change-log sync strategy is built per call, for this object class.
        return new SunDSChangeLogSyncStrategy(conn, oclass).getLatestSyncToken();
    }

    @Override
    public void sync(ObjectClass oclass, SyncToken token,
                     SyncResultsHandler handler, OperationOptions options) {
        // Each call builds its own strategy, so no sync state is kept between calls. The token
        // carries the position.
        new SunDSChangeLogSyncStrategy(conn, oclass).sync(token, handler, options);
    }

    /**
     * Returns true only while the connection reports ServerType.UNKNOWN and the account class in
     * schema() has a userPrincipalName or sAMAccountName attribute. For any other server type it
     * returns false, and convertAttr then sets neither logon name.
     */
    private boolean isADServer() {
        if (conn.getServerType() == ADConnection.ServerType.UNKNOWN) {
            for (ObjectClassInfo objectClassInfo : this.schema().getObjectClassInfo()) {
                if (ObjectClass.ACCOUNT_NAME.equals(objectClassInfo.getType())) {
                    for (AttributeInfo attributeInfo : objectClassInfo.getAttributeInfo()) {
                        if (attributeInfo.getName().equals("userPrincipalName") || attributeInfo.getName().equals("sAMAccountName")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
