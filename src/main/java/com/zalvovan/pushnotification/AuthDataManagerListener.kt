/*
 * Reacts to auth data changes by re-running push registration. A gameToken change may first send a
 * new-version log, while a worldID change either re-registers or, when the world was removed,
 * sends a registration with "D" and the previous world ID. Both branches stop silently when no
 * application context is available or checkRegisterPush returns false.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.impl.PushNotificationLogger

/**
 * Listener for AuthDataManager
 */
internal object AuthDataManagerListener : (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit {

    override fun invoke(keys: Set<String>,
                        changedMap: Map<String, Any?>,
                        previousMap: Map<String, Any?>) {
        // Only one branch runs per call, so when gameToken and worldID change together, the
        // worldID handling is skipped.
        if (keys.contains("gameToken")) {
            // gameToken 갱신 처리
            PushNotificationLogger.INSTANCE.d("GAME_TOKEN Changed")

            val context = ActivityManager.getInstance().applicationContext ?: return

            // send log for new version
            if (PushNotification.isNewVersion(context)) {
                ConfigurationImpl.getInstance().gameCode?.let {
                    PushNotificationLog.sendNewVersion("PushNotification", "4.7.0.2.2", it)
                }
            }

            if (PushNotification.checkRegisterPush(context).not()) return

            PushNotification.registerForRemoteNotificationInternal(context)
        } else if (keys.contains("worldID")) {
            // worldID 갱신 처리
            PushNotificationLogger.INSTANCE.d("WORLD_ID Changed")

            val context = ActivityManager.getInstance().applicationContext ?: return

            if (PushNotification.checkRegisterPush(context).not()) return

            val updatedWorldID = changedMap["worldID"] as? String
            if (updatedWorldID == null) {
                PushNotificationLogger.INSTANCE.d("WORLD REMOVED")
                val previousWorldID = previousMap["worldID"] as? String
                if (previousWorldID != null) {
                    PushNotification.registerForRemoteNotificationInternal(context, "D", previousWorldID)
                }
                return
            }

            PushNotificationLogger.INSTANCE.d("WORLD CHANGED")
            PushNotification.registerForRemoteNotificationInternal(context)
        }
    }
}
