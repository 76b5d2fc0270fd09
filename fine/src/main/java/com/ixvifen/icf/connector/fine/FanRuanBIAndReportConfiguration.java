/*
 * Holds the settings the connector needs to reach the server: its base URL, a client ID and secret
 * kept as GuardedString values, a parent organization ID and an optional default department. The
 * getters carry ConfigurationProperty annotations that order the fields one to five in a single
 * basic group, and only the default department is marked as not required. validate checks the
 * settings in a fixed order and throws ConfigurationException at the first failure.
 */
package com.ixvifen.icf.connector.fine;

import com.ixvifen.icf.common.IPV4Util;
import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.framework.common.exceptions.ConfigurationException;
import com.ixvifen.icf.framework.spi.AbstractConfiguration;
import com.ixvifen.icf.framework.spi.ConfigurationProperty;

/**
 * Connector configuration information for FineBI
 * 帆软BI与报表
 */
public class FanRuanBIAndReportConfiguration extends AbstractConfiguration {

    /**
     * server address
     */
    private String serverUrl;
    /**
     * An encrypted ID consists of a password
     */
    private GuardedString clientId;
    /**
     * An encrypted internet key consists of a password
     */
    private GuardedString secret;

    /**
     * group
     */
    private String parentOrgId;

    private String defaultDpt;

    public FanRuanBIAndReportConfiguration() {
    }

    /**
     * Required; validate rejects a null value here, and also any URL for which
     * IPV4Util.includePrivateIp returns true.
     */
    @ConfigurationProperty(order = 1, displayMessageKey = "fine.serverUrl.display", groupMessageKey = "fine.basic.group", helpMessageKey = "fine.serverUrl.help", required = true, confidential = false)
    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @ConfigurationProperty(order = 2, displayMessageKey = "fine.clientId.display", groupMessageKey = "fine.basic.group", helpMessageKey = "fine.clientId.help", required = true, confidential = false)
    public GuardedString getClientId() {
        return clientId;
    }

    public void setClientId(GuardedString clientId) {
        this.clientId = clientId;
    }

    @ConfigurationProperty(order = 3, displayMessageKey = "fine.secret.display", groupMessageKey = "fine.basic.group", helpMessageKey = "fine.secret.help", required = true, confidential = false)
    public GuardedString getSecret() {
        return secret;
    }

    public void setSecret(GuardedString secret) {
        this.secret = secret;
    }

    @ConfigurationProperty(order = 4, displayMessageKey = "fine.rootOrgId.display", groupMessageKey = "fine.basic.group", helpMessageKey = "fine.rootOrgId.help", required = true, confidential = false)
    public String getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(String parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    @ConfigurationProperty(order = 5, displayMessageKey = "fine.defaultDpt.display", groupMessageKey = "fine.basic.group", helpMessageKey = "fine.defaultDpt.help", required = false, confidential = false)
    public String getDefaultDpt() {
        return defaultDpt;
    }

    public void setDefaultDpt(String defaultDpt) {
        this.defaultDpt = defaultDpt;
    }

    /**
     * The checks run in the order URL null, URL private, secret null, client ID null, and each
     * branch throws, so only the first problem found is reported. For example, with a null URL and
     * a null secret, only the URL failure is raised and the secret is never looked at.
     */
    public void validate() {
        if (this.serverUrl == null) {
            // Three of the four failures share the localized fine.parameters.are.missing message,
            // so the text alone does not say which setting is absent.
            throw new ConfigurationException(this.getConnectorMessages().format("fine.parameters.are.missing", null));
        } else if (IPV4Util.includePrivateIp(this.serverUrl)) {
            throw new ConfigurationException("fine.baseUrl.public.error");
        } else if (this.secret == null) {
            throw new ConfigurationException(this.getConnectorMessages().format("fine.parameters.are.missing", null));
        } else if (this.clientId == null) {
            throw new ConfigurationException(this.getConnectorMessages().format("fine.parameters.are.missing", null));
        }
    }

}
