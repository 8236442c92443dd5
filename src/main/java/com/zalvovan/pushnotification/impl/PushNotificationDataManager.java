/*
 * Typed getters and setters over three SharedPreferences files. The first holds the registration
 * id, the consent flag, the foreground-display flags and push info. The second holds a version
 * string, and the third a notification id counter. Each setter writes with apply, so the new value
 * can be read from memory at once while the disk write finishes later. Moving the counter forward
 * takes a getNotificationID read followed by a setNextNotificationID write.
 */
package com.zalvovan.pushnotification.impl;

import android.content.Context;
import android.content.SharedPreferences;

public final class PushNotificationDataManager {
    private final SharedPreferences preference;
    private final SharedPreferences versionPreference;
    private final SharedPreferences notificationPreference;

    public PushNotificationDataManager(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE);
        this.preference = preferences;

        preferences =
                context.getSharedPreferences("ZalvovanS.PN", Context.MODE_PRIVATE);
        this.versionPreference = preferences;

        this.notificationPreference =
                context.getSharedPreferences("NotificationID", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored version, or the built-in default when none is stored, so the result is
     * never null.
     */
    public String getVersion() {
        final String version = versionPreference.getString("ZalvovanS.PNVersion", "1.0.0.4000");
        return version != null ? version : "1.0.0.4000";
    }

    public void setVersion(String version) {
        this.versionPreference.edit().putString("ZalvovanS.PNVersion", version).apply();
    }

    public boolean callRegister() {
        return preference.getBoolean("callRegister", false);
    }

    public void setCallRegister(boolean callRegister) {
        preference.edit().putBoolean("callRegister", callRegister).apply();
    }

    /**
     * Returns null when no registration id has been saved.
     */
    public String loadRegistrationId() {
        return preference.getString("gcmRegistrationId", null);
    }

    public void saveRegistrationId(String regId) {
        preference.edit().putString("gcmRegistrationId", regId).apply();
    }

    /**
     * -1 marks a missing value, so a stored -1 also counts as missing. When the shared key is
     * missing, a value under the per-player key is copied to the shared key and used. For example,
     * with nothing under pushAllowFlag and 1 under pushAllowFlag_P7, a call with playerID P7
     * stores and returns 1. The per-player entry stays in place. If both are missing, defaultFlag
     * is returned and nothing is written.
     */
    public int loadPushAllowFlag(String playerID, int defaultFlag) {
        int allow = this.preference.getInt("pushAllowFlag", -1);
        if (allow == -1) {
            int allowLocal = this.preference.getInt("pushAllowFlag_" + playerID, -1); // try migrate old data
            if(allowLocal != -1) {
                this.preference.edit().putInt("pushAllowFlag", allowLocal).apply();
                allow = allowLocal;
            }
        }

        return allow != -1 ? allow : defaultFlag;
    }

    public void savePushAllowFlag(int allow) {
        this.preference.edit().putInt("pushAllowFlag", allow).apply();
    }

    /**
     * Starts at 1 when nothing is stored. This call only reads; the next value must be stored
     * separately with setNextNotificationID.
     */
    public int getNotificationID() {
        int notificationID = notificationPreference.getInt("notificationId", 1);
        return notificationID;
    }

    public void setNextNotificationID(int nextNotificationID) {
        notificationPreference.edit().putInt("notificationId", nextNotificationID).apply();
    }

    /**
     * All three foreground flags default to false; autoEnabled defaults to true.
     */
    public boolean enabledForegroundLocalNotification() {
        boolean enabled = preference.getBoolean("enabledForegroundLocalNotification", false);
        return enabled;
    }

    public void setEnabledForegroundLocalNotification(boolean enabled) {
        preference.edit().putBoolean("enabledForegroundLocalNotification", enabled).apply();
    }

    public boolean enabledForegroundGameNotification() {
        boolean enabled = preference.getBoolean("enabledForegroundGameNotification", false);
        return enabled;
    }

    public void setEnabledForegroundGameNotification(boolean enabled) {
        preference.edit().putBoolean("enabledForegroundGameNotification", enabled).apply();
    }

    public boolean enabledForegroundNoticeNotification() {
        boolean enabled = preference.getBoolean("enabledForegroundNoticeNotification", false);
        return enabled;
    }

    public void setEnabledForegroundNoticeNotification(boolean enabled) {
        preference.edit().putBoolean("enabledForegroundNoticeNotification", enabled).apply();
    }

    public boolean autoEnabled() {
        boolean enabled = preference.getBoolean("autoEnabled", true);
        return enabled;
    }

    public void setAutoEnabled(boolean enabled) {
        preference.edit().putBoolean("autoEnabled", enabled).apply();
    }

    /**
     * Returns null when no push info has been saved.
     */
    public String loadPushInfo() {
        return this.preference.getString("pushInfo", null);
    }

    public void savePushInfo(String pushInfo) {
        this.preference.edit().putString("pushInfo", pushInfo).apply();
    }
}
