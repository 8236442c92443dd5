/*
 * Reads the stored user name and removes old crash-report settings from a private
 * shared-preferences file, through a single instance created on first request.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;

@Deprecated
public class LegacyCrashPrefs {
    private SharedPreferences prefs;

    private static class InstanceHolder {
        private static LegacyCrashPrefs instance;
    }

    public static LegacyCrashPrefs getInstance() {
        if(InstanceHolder.instance == null) {
            InstanceHolder.instance = new LegacyCrashPrefs();
        }

        return InstanceHolder.instance;
    }

    @Deprecated
    public String getUserName() {
        // Until clearLegacyPrefs has opened the preferences, this always returns an empty name.
        if(prefs != null) {
            return prefs.getString("CrashReport.UserName", "");
        }
        return "";
    }

    @Deprecated
    public void clearLegacyPrefs(Context context) {
        if(context == null) {
            return;
        }

        // Only the first call with a non-null context opens the file and removes the three old
        // keys with a synchronous commit; later calls find prefs already set and do nothing.
        if(prefs == null) {
            prefs = context.getSharedPreferences("ZalvovanS.CrashReport", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.remove("CrashReport.LastCrashPopup");
            prefEditor.remove("CrashReport.Logging");
            prefEditor.remove("CrashReport.Immediately");
            prefEditor.commit();
        }
    }
}
