// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.exceptions;

public class AlreadyExistsException extends ConnectorException {
    public AlreadyExistsException(String key, String[] args) {
        super(key, args, null);
    }
}
