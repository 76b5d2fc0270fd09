// Stand-in for the connector framework's common library (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** A mutable map holding the one entry. */
    public static <K, V> Map<K, V> newMap(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
