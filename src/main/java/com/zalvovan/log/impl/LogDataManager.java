package com.zalvovan.log.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The log part's stored data: the count of platform logs this install has sent to the real zone.
 */
public class LogDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.Log";
    private static final String KEY_PLATFORM_LOG_COUNT = "platformLogCount";

    public static void addPlatformLogCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        preferences.edit().putLong(KEY_PLATFORM_LOG_COUNT, preferences.getLong(KEY_PLATFORM_LOG_COUNT, 0) + 1).apply();
    }
}
