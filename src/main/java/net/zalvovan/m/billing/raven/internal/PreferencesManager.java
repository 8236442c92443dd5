package net.zalvovan.m.billing.raven.internal;

import android.content.Context;

/** One string value of a preferences file, by file and key. */
public class PreferencesManager {
    /** The value, or null when it was never written. */
    public static String read(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void update(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
