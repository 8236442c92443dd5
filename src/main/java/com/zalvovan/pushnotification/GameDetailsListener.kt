/*
 * Re-runs push registration when the game language changes and checkRegisterPush says registration
 * is needed; changes to any other key are ignored, and the old and new values are not read.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.pushnotification.impl.PushNotificationLogger

/**
 * Listener for GameDetails
 */
internal object GameDetailsListener : (Context, String, String?, String?) -> Unit {

    override fun invoke(context: Context,
                        key: String, oldValue: String?, newValue: String?) {
        when (key) {
            "language" -> {
                // language 갱신 처리
                PushNotificationLogger.INSTANCE.d("LANGUAGE CHANGED")

                if (PushNotification.checkRegisterPush(context)) {
                    PushNotification.registerForRemoteNotificationInternal(context)
                }
            }
        }
    }
}
