/*
 * Holds the connector's settings as bean properties in two groups. The basic group covers how to
 * reach and bind to the server: host, port, SSL, principal, password and base contexts. The schema
 * group covers how framework classes map to LDAP object classes and attributes. The getter
 * annotations set each property's display order, message keys and group. ADConnection calls
 * validate before it keeps the configuration, and the schema mapping and operations read the
 * properties through the getters when they need them.
 */
package com.ixvifen.icf.connector.downstream.ad;

import com.ixvifen.icf.common.StringUtil;
import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.framework.common.exceptions.ConfigurationException;
import com.ixvifen.icf.framework.spi.AbstractConfiguration;
import com.ixvifen.icf.framework.spi.ConfigurationProperty;

public class ADConfiguration extends AbstractConfiguration {

    private String host;

    /**
     * 389 is the standard plain LDAP port. Turning on ssl only changes the URL scheme in
     * ADConnection.url, so an LDAPS server on another port needs the port set as well.
     */
    private int port = 389;

    private boolean ssl;

    /**
     * Bind DN for the shared context. When it is empty, ADConnection.bind sets no security
     * properties and the bind is anonymous.
     */
    private String principal;

    private GuardedString credentials;

    /**
     * validate checks only the first element, so later elements may be blank.
     */
    private String[] baseContexts;

    private String accountDNPrefix;

    /**
     * Each list is written as the objectClass values of new entries of that type. Each list is
     * also ANDed into that type's search filter, so an entry must carry every listed class to be
     * found.
     */
    private String[] accountObjectClasses = {"top", "person", "organizationalPerson", "inetOrgPerson"};

    private String[] organizationObjectClasses = {"top", "organizationalUnit"};

    private String[] groupObjectClasses = {"top", "group"};

    /**
     * Attribute on group entries that holds member DNs. Membership changes add or remove one DN in
     * it, and an account's current groups are found by an equality search on it.
     */
    private String groupMemberAttribute = "member";

    /**
     * Its first value becomes the framework Uid. LdapSchemaMapping.createUid reads it back after
     * every create and update, and an entry without it fails with ad.uid.missing.
     */
    private String uidAttribute = "entryUUID";

    /**
     * Each name is one alternative in ADAuthenticate's lookup filter, so the same user name may
     * match through any of them.
     */
    private String[] accountUserNameAttributes = {"uid"};

    /**
     * Only host and the first base context are required. The port keeps its default, and a missing
     * principal is accepted and leads to an anonymous bind. Each failure passes the property's
     * display message key as the argument.
     */
    @Override
    public void validate() {
        if (StringUtil.isBlank(host)) {
            throw new ConfigurationException("ad.configuration.property.empty", new String[] {"ad.host.display"});
        }
        // A null array, an empty array and a blank first element all fail with the same message.
        if (baseContexts == null || baseContexts.length == 0 || StringUtil.isBlank(baseContexts[0])) {
            throw new ConfigurationException("ad.configuration.property.empty", new String[] {"ad.baseContexts.display"});
        }
    }

    @ConfigurationProperty(order = 1, required = true, displayMessageKey = "ad.host.display",
            helpMessageKey = "ad.host.help", groupMessageKey = "ad.basic.group")
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @ConfigurationProperty(order = 2, displayMessageKey = "ad.port.display",
            helpMessageKey = "ad.port.help", groupMessageKey = "ad.basic.group")
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @ConfigurationProperty(order = 3, displayMessageKey = "ad.ssl.display",
            helpMessageKey = "ad.ssl.help", groupMessageKey = "ad.basic.group")
    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    @ConfigurationProperty(order = 4, displayMessageKey = "ad.principal.display",
            helpMessageKey = "ad.principal.help", groupMessageKey = "ad.basic.group")
    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    /**
     * The password stays a GuardedString in this object. ADConnection.getContext decrypts it only
     * when it binds.
     */
    @ConfigurationProperty(order = 5, confidential = true, sensitiveInfo = true, displayMessageKey = "ad.credentials.display",
            helpMessageKey = "ad.credentials.help", groupMessageKey = "ad.basic.group")
    public GuardedString getCredentials() {
        return credentials;
    }

    public void setCredentials(GuardedString credentials) {
        this.credentials = credentials;
    }

    /**
     * required = true in the annotation matches the check in validate, which rejects a blank first
     * element.
     */
    @ConfigurationProperty(order = 6, required = true, displayMessageKey = "ad.baseContexts.display",
            helpMessageKey = "ad.baseContexts.help", groupMessageKey = "ad.basic.group")
    public String[] getBaseContexts() {
        return baseContexts;
    }

    public void setBaseContexts(String[] baseContexts) {
        this.baseContexts = baseContexts;
    }

    @ConfigurationProperty(order = 10, displayMessageKey = "ad.accountDNPrefix.display",
            helpMessageKey = "ad.accountDNPrefix.help", groupMessageKey = "ad.schema.group")
    public String getAccountDNPrefix() {
        return accountDNPrefix;
    }

    public void setAccountDNPrefix(String accountDNPrefix) {
        this.accountDNPrefix = accountDNPrefix;
    }

    @ConfigurationProperty(order = 11, displayMessageKey = "ad.accountObjectClasses.display",
            helpMessageKey = "ad.accountObjectClasses.help", groupMessageKey = "ad.schema.group")
    public String[] getAccountObjectClasses() {
        return accountObjectClasses;
    }

    public void setAccountObjectClasses(String[] accountObjectClasses) {
        this.accountObjectClasses = accountObjectClasses;
    }

    @ConfigurationProperty(order = 12, displayMessageKey = "ad.organizationObjectClasses.display",
            helpMessageKey = "ad.organizationObjectClasses.help", groupMessageKey = "ad.schema.group")
    public String[] getOrganizationObjectClasses() {
        return organizationObjectClasses;
    }

    public void setOrganizationObjectClasses(String[] organizationObjectClasses) {
        this.organizationObjectClasses = organizationObjectClasses;
    }

    @ConfigurationProperty(order = 13, displayMessageKey = "ad.groupObjectClasses.display",
            helpMessageKey = "ad.groupObjectClasses.help", groupMessageKey = "ad.schema.group")
    public String[] getGroupObjectClasses() {
        return groupObjectClasses;
    }

    public void setGroupObjectClasses(String[] groupObjectClasses) {
        this.groupObjectClasses = groupObjectClasses;
    }

    @ConfigurationProperty(order = 14, displayMessageKey = "ad.groupMemberAttribute.display",
            helpMessageKey = "ad.groupMemberAttribute.help", groupMessageKey = "ad.schema.group")
    public String getGroupMemberAttribute() {
        return groupMemberAttribute;
    }

    public void setGroupMemberAttribute(String groupMemberAttribute) {
        this.groupMemberAttribute = groupMemberAttribute;
    }

    @ConfigurationProperty(order = 15, displayMessageKey = "ad.uidAttribute.display",
            helpMessageKey = "ad.uidAttribute.help", groupMessageKey = "ad.schema.group")
    public String getUidAttribute() {
        return uidAttribute;
    }

    public void setUidAttribute(String uidAttribute) {
        this.uidAttribute = uidAttribute;
    }

    @ConfigurationProperty(order = 16, displayMessageKey = "ad.accountUserNameAttributes.display",
            helpMessageKey = "ad.accountUserNameAttributes.help", groupMessageKey = "ad.schema.group")
    public String[] getAccountUserNameAttributes() {
        return accountUserNameAttributes;
    }

    public void setAccountUserNameAttributes(String[] accountUserNameAttributes) {
        this.accountUserNameAttributes = accountUserNameAttributes;
    }
}
