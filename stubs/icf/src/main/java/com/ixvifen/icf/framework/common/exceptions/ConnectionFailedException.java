// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.exceptions;

public class ConnectionFailedException extends ConnectorException {
    public ConnectionFailedException(String key, String[] args, Throwable cause) {
        super(key, args, cause);
    }
}
