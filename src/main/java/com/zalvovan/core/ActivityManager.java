package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the game's activity and the application context for the SDK's parts. The session sets
 * them when it is created; a service started without the game sets the context itself.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();

    private Activity activity;
    private Context applicationContext;

    public static ActivityManager getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null) applicationContext = activity.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context context) {
        applicationContext = context == null ? null : context.getApplicationContext();
    }

    /** A deep link of the game's own scheme, started by the SDK: the session hands it on. */
    public void onNewIntent(Intent intent) {
        SessionImpl.getInstance().onNewIntent(intent);
    }
}
