package com.zalvovan.cache;

import java.util.concurrent.ConcurrentHashMap;

/** Values that the SDK's logs carry besides their own, e.g. the character id. */
public class LogExtensionCache {
    private static final LogExtensionCache instance = new LogExtensionCache();

    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public static LogExtensionCache getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
