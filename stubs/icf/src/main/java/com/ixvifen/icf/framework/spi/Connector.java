// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.spi;

public interface Connector {
    Configuration getConfiguration();

    void init(Configuration configuration);

    void dispose();
}
