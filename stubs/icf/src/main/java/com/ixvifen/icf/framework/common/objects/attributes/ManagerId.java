// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects.attributes;

public final class ManagerId {
    public static final String NAME = "__MANAGER_ID__";

    private ManagerId() {
    }
}
