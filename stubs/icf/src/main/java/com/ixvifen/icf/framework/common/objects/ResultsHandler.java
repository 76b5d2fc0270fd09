// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

public interface ResultsHandler {
    /** Returns false to stop the search. */
    boolean handle(ConnectorObject object);
}
