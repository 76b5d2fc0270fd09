// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.exceptions;

/**
 * Carries a message key of the connector's Messages.properties and its arguments; the host turns
 * them into text.
 */
public class ConnectorException extends RuntimeException {
    private final String key;
    private final String[] args;

    public ConnectorException(String key, String[] args, Throwable cause) {
        super(key, cause);
        this.key = key;
        this.args = args == null ? new String[0] : args;
    }

    public String getKey() {
        return key;
    }

    public String[] getArgs() {
        return args;
    }
}
