/*
 * Stand-in for the platform's process-wide singleton registry: one value per key for the whole JVM.
 */
package com.mileren.internal.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Singletons {
    private static final ConcurrentMap<String, Object> values = new ConcurrentHashMap<>();

    /**
     * Stores the value unless the key holds one already, and returns the value stored under the key.
     */
    public static Object putIfAbsent(String key, Object value) {
        Object previous = values.putIfAbsent(key, value);
        return previous != null ? previous : value;
    }
}
