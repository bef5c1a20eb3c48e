package com.zalvovan.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Extra key-value pairs that the SDK adds to what it sends. */
public class ExtensionCache {
    /**
     * ConcurrentHashMap takes no null keys or values. That is why put turns a null value into a
     * removal; a null key throws.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    /** A null value removes the key. */
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Set<String> keySet() {
        // A live view: it shows later puts and removals.
        return values.keySet();
    }
}
