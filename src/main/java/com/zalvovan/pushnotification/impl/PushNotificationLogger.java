/*
 * Shares one untagged logger and hands out a cached BasePushNotificationLogger per tag, so
 * repeated calls with the same tag reuse one instance.
 */
package com.zalvovan.pushnotification.impl;

import java.util.Hashtable;

public final class PushNotificationLogger extends BasePushNotificationLogger {
    public static final PushNotificationLogger INSTANCE;
    private static final Hashtable<String, BasePushNotificationLogger> tagLoggerMap;

    public static final String ERROR_CODE_GET_TOKEN_ERROR = "PUSH_GET_TOKEN_ERROR";

    private PushNotificationLogger() {
        super((String) null);
    }

    public final BasePushNotificationLogger tag(String tag) {
        BasePushNotificationLogger pushNotificationLogger;
        Hashtable loggerMap = tagLoggerMap;
        // Hashtable rejects null keys, so a null tag throws NullPointerException here instead of
        // yielding a logger.
        Object cachedLogger = loggerMap.get(tag);
        if (cachedLogger == null) {
            pushNotificationLogger = new BasePushNotificationLogger(tag);
            loggerMap.put(tag, pushNotificationLogger);
        } else {
            pushNotificationLogger = (BasePushNotificationLogger) cachedLogger;
        }
        return pushNotificationLogger;
    }

    static {
        // The singleton carries a null tag and is not stored in the map.
        PushNotificationLogger pushNotificationLogger = new PushNotificationLogger();
        INSTANCE = pushNotificationLogger;
        tagLoggerMap = new Hashtable();
    }
}
