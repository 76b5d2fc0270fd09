// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

public final class OperationOptionInfo {
    private final String name;

    public OperationOptionInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
