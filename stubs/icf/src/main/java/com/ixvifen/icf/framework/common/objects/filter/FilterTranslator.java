// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects.filter;

import java.util.List;

public interface FilterTranslator<T> {
    /** The native queries that together select what the filter selects; empty for no filter. */
    List<T> translate(Filter filter);
}
