package com.zalvovan.cache;

import java.util.concurrent.ConcurrentHashMap;

/** Values that the SDK's network requests carry besides their own, e.g. the character id. */
public class NetworkExtensionCache {
    private static final NetworkExtensionCache instance = new NetworkExtensionCache();

    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public static NetworkExtensionCache getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
