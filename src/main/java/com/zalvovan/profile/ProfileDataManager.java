/*
 * Stores a single profile version string in a private SharedPreferences file, opened lazily on the
 * first call and then reused by all later calls through the static field. Reads fall back to
 * "1.0.0" when nothing is stored.
 */
package com.zalvovan.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ProfileDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Profile";
    public static final String KEY_VERSION = "ZalvovanS.ProfileVersion";

    private static SharedPreferences preferences;

    static void createPreference(Context context) {
        // Only the first non-null context opens the file; later contexts are not used to reopen
        // it.
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // A null or empty version removes the key, so the next getVersion returns the default
        // "1.0.0" again.
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }

        // commit writes synchronously before returning.
        editor.commit();
    }
}
