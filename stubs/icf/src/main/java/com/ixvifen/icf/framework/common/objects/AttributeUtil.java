// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import java.util.Set;

public final class AttributeUtil {
    private AttributeUtil() {
    }

    /** The attribute of that name, the case of the name aside, or null. */
    public static Attribute find(String name, Set<Attribute> attrs) {
        for (Attribute attr : attrs) {
            if (attr != null && attr.getName().equalsIgnoreCase(name)) {
                return attr;
            }
        }
        return null;
    }

    public static Object getSingleValue(Attribute attr) {
        return attr == null ? null : attr.getSingleValue();
    }

    public static String getStringValue(Attribute attr) {
        return (String) getSingleValue(attr);
    }

    public static String getAsStringValue(Attribute attr) {
        Object value = getSingleValue(attr);
        return value == null ? null : value.toString();
    }
}
