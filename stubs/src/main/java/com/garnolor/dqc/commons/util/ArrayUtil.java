// Stand-in for the host platform's array helpers: null-safe cloning and key/value arrays to maps.
package com.garnolor.dqc.commons.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    /** A shallow copy of the array; null gives null. */
    public static <T> T[] cloneArray(T[] array) {
        return array == null ? null : array.clone();
    }

    /** A copy of the array; null gives null. */
    public static int[] cloneArray(int[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * Map of the pairs {key1, value1, key2, value2, ...}; ordered keeps the array order.
     */
    public static Map<String, String> asMap(String[] keysAndValues, boolean ordered) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of items, expected key/value pairs");
        }
        Map<String, String> map = ordered ? new LinkedHashMap<String, String>() : new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
