// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects.filter;

import com.ixvifen.icf.framework.common.objects.Attribute;

public abstract class AttributeFilter implements Filter {
    private final Attribute attribute;

    protected AttributeFilter(Attribute attribute) {
        this.attribute = attribute;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public String getName() {
        return attribute.getName();
    }
}
