/*
 * Forwards each broadcast it receives, with its intent unchanged, to NotificationExecuteService as
 * JobIntentService work. When the context or the intent is null, it only logs a warning.
 */
package com.zalvovan.pushnotification.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

public final class NotificationExecuteReceiver extends BroadcastReceiver {

    private static final String TAG = "BroadcastReceiver";
    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        if (context != null) {
            if (intent != null) {
                // JobIntentService requires one job id for all work enqueued to the same service
                // class, so anything else enqueueing to NotificationExecuteService must pass this
                // same number.
                JobIntentService.enqueueWork(context, NotificationExecuteService.class, 920725, intent);
            } else {
                Log.w(TAG, "intent is null");
            }
        } else {
            Log.w(TAG, "context is null");
        }
    }

    /**
     * An empty holder with a private constructor. Its only instance is the static Companion field.
     */
    public static final class Companion {

        private Companion() {
        }
    }
}
