// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public final class AttributeBuilder {
    private AttributeBuilder() {
    }

    public static Attribute build(String name, Object... values) {
        return new Attribute(name, Arrays.asList(values));
    }

    public static Attribute build(String name, Collection<?> values) {
        return new Attribute(name, new ArrayList<>(values));
    }
}
