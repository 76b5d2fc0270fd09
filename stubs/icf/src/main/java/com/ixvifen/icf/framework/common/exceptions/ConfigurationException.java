// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.exceptions;

public class ConfigurationException extends ConnectorException {
    public ConfigurationException(String key) {
        super(key, null, null);
    }

    public ConfigurationException(String key, String[] args) {
        super(key, args, null);
    }

    public ConfigurationException(String key, Throwable cause) {
        super(key, null, cause);
    }
}
