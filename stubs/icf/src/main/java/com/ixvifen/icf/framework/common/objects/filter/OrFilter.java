// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects.filter;

public final class OrFilter extends CompositeFilter {
    public OrFilter(Filter left, Filter right) {
        super(left, right);
    }
}
