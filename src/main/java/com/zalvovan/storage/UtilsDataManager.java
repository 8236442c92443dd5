/*
 * Stores advertising identifiers and the limit-ad-tracking flag, using a static cache separate
 * from SessionDataManager's. String values go through getString and put, which treat empty as
 * absent: reads never return null, and writing an empty value deletes the key.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Static accessors over a separate preferences file, "ZalvovanS.Utils", cached from the first
 * context passed in.
 */
public class UtilsDataManager {
    public static final String KEY_ADVERTISING_ID = "ZalvovanS.AdvertisingId";
    public static final String KEY_OAID = "ZalvovanS.OAID";
    public static final String KEY_IS_LIMIT_ADTRAKING_ENABLED = "ZalvovanS.isLimitAdTrackingEnabled";

    public static final String SETTING_FILENAME = "ZalvovanS.Utils";
    private static SharedPreferences preferences = null;

    /**
     * The first call wins. A null context while the cache is empty would throw, but every caller
     * in this class checks for null first.
     */
    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static String getAdvertisingId(Context context) {
        return getString(context, KEY_ADVERTISING_ID);
    }

    /**
     * A null context and an unset flag both read as false.
     */
    public static boolean getIsLimitAdTrackingEnabled(Context context) {
        if (context == null) {
            return false;
        }

        createPreference(context);
        return preferences.getBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, false);
    }

    public static String getOaid(Context context) {
        return getString(context, KEY_OAID);
    }

    /**
     * A null context, a missing key and a stored empty value all come back as "", so callers
     * cannot tell them apart.
     */
    private static String getString(Context context, String key) {
        if(context == null) {
            return "";
        }

        createPreference(context);
        if(!preferences.contains(key)) {
            return "";
        }

        return preferences.getString(key, "");
    }

    private static void put(Context context, String key, String value) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        if(TextUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following getString already sees the new value.
        editor.apply();
    }

    public static void setAdvertisingId(Context context, String advertisingId) {
        put(context, KEY_ADVERTISING_ID, advertisingId);
    }

    public static void setIsLimitAdTrackingEnabled(Context context, boolean isLimitAdTrackingEnabled) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, isLimitAdTrackingEnabled);
        // Unlike the string setters, this write uses commit and blocks until the value is on disk.
        editor.commit();
    }

    public static void setOaid(Context context, String oaid) {
        put(context, KEY_OAID, oaid);
    }
}
