/*
 * Linear search of a map for the first key that a Matcher accepts.
 */
package com.tencent.tcr.sdk.plugin.utils;

import java.util.Map;

public class CollectionUtil {

    public interface Matcher {
        boolean matches(Object key);
    }

    /**
     * The first entry whose key matches, or null.
     */
    public static <K, V> Map.Entry<K, V> findEntry(Map<K, V> map, Matcher matcher) {
        // Which entry counts as first follows the map's iteration order; a HashMap gives no fixed
        // order.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (matcher.matches(entry.getKey())) {
                return entry;
            }
        }
        return null;
    }
}
