// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects.attributes;

public final class Parent {
    public static final String NAME = "__PARENT__";

    private Parent() {
    }
}
