// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.spi;

import com.ixvifen.icf.framework.common.objects.ConnectorMessages;

public interface Configuration {
    /** Throws a ConfigurationException when a property is missing or wrong. */
    void validate();

    ConnectorMessages getConnectorMessages();

    void setConnectorMessages(ConnectorMessages messages);
}
