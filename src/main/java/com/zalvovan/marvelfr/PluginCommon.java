/*
 * Shared helpers for the plugin classes. Debug logging uses the "Monster" tag and stays silent
 * until SetUseLog(true) is called. One lazily created Handler on GameActivity's main looper lets
 * callers post work to the main thread.
 */
package com.zalvovan.marvelfr;

import android.os.Handler;
import android.util.Log;

import com.evrivel.ue4.GameActivity;

public class PluginCommon {
    private static String commonTag = "Monster";
    private static boolean UseLog = false;

    public static void SetLog(String message) {
        if(UseLog == false)
            return;
        Log.d(commonTag, message);
    }

    public static void SetUseLog(boolean usage) {
        UseLog = usage;
    }

    private static Handler handler_ = null;

    public static Handler getHandler() {
        if(handler_ == null){
            handler_ = new Handler(GameActivity.Get().getMainLooper());
        }

        return handler_;
    }
}
