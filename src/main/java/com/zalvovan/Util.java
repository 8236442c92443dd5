package com.zalvovan;

import android.content.Context;

import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ActivityManager;

public class Util {
    /** The device key the SDK made for this install, or null before the session makes it. */
    public static String getNMDeviceKey() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return context == null ? null : AuthDataManager.INSTANCE.getDeviceKey(context);
    }
}
