// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

public interface SyncResultsHandler {
    /** Returns false to stop the sync. */
    boolean handle(SyncDelta delta);
}
