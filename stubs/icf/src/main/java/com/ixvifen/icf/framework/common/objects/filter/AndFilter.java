// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects.filter;

public final class AndFilter extends CompositeFilter {
    public AndFilter(Filter left, Filter right) {
        super(left, right);
    }
}
