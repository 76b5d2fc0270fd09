// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects.filter;

import com.ixvifen.icf.framework.common.objects.Attribute;

public final class EqualsFilter extends AttributeFilter {
    public EqualsFilter(Attribute attribute) {
        super(attribute);
    }
}
