// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.exceptions;

public class ConnectorUnKnownException extends ConnectorException {
    public ConnectorUnKnownException(Throwable cause) {
        super(cause.toString(), null, cause);
    }
}
