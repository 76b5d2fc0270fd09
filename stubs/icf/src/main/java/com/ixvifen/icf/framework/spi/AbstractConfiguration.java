// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.spi;

import com.ixvifen.icf.framework.common.objects.ConnectorMessages;

public abstract class AbstractConfiguration implements Configuration {
    private ConnectorMessages connectorMessages;

    @Override
    public ConnectorMessages getConnectorMessages() {
        return connectorMessages;
    }

    @Override
    public void setConnectorMessages(ConnectorMessages messages) {
        this.connectorMessages = messages;
    }
}
