/*
 * Supplies the app's own launch intent for a received Firebase message, or null when the package
 * has no launcher activity, and passes in-game messages straight to noticeNotification.
 */
package com.zalvovan.pushnotification.remote;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

public class NMFcmListenerService extends AbstractFcmListenerService {

    public Intent getIntent(RemoteMessage message) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.setFlags(805306368);
        }
        return intent;
    }

    public void inGameNotification(RemoteMessage message) {
        noticeNotification(message);
    }
}
