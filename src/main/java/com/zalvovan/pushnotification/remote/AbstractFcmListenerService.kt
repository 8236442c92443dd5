package com.zalvovan.pushnotification.remote

import android.app.ActivityManager
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotification
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.NotificationExecuteService
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationHelper
import com.zalvovan.pushnotification.impl.PushNotificationLog
import org.json.JSONObject

/**
 * Receives the push server's messages. The message data holds the payload (the keys that
 * PushNotificationPayload.fromJSONObject reads), "gameCode", "pushId" and "abTest" for the logs, and
 * "pushType" ("notice" for a notice, a game push otherwise). In the background a message is shown as
 * a notification; in the foreground it goes to inGameNotification if that kind is enabled there.
 */
abstract class AbstractFcmListenerService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "FcmListenerService"
    }

    private val isForeground: Boolean
        get() = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
                .importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

    abstract fun getIntent(message: RemoteMessage): Intent?

    abstract fun inGameNotification(message: RemoteMessage)

    /** A new token: the device registers again. */
    override fun onNewToken(token: String) {
        Log.d(TAG, "onNewToken")
        if (PushNotification.checkRegisterPush(applicationContext)) {
            PushNotification.registerForRemoteNotificationInternal(applicationContext)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        Log.d(TAG, "onMessageReceived - data: $data")
        val gameCode = data["gameCode"]
        val pushId = data["pushId"] ?: "0"
        val abTest = data["abTest"]?.toIntOrNull()
        gameCode?.let { PushNotificationLog.receivePush(it, pushId, abTest) }

        PushNotificationHelper.INSTANCE.createDefaultChannel(applicationContext)
        if (PushNotificationHelper.INSTANCE.areDefaultChannelEnabled(applicationContext) == false) {
            gameCode?.let { PushNotificationLog.disable(it, pushId, abTest) }
            return
        }

        if (isForeground) {
            gameCode?.let { PushNotificationLog.foreground(it, pushId, abTest) }
            val dataManager = PushNotificationDataManager(applicationContext)
            val enabled = if (data["pushType"] == "notice") dataManager.enabledForegroundNoticeNotification()
                          else dataManager.enabledForegroundGameNotification()
            if (enabled) inGameNotification(message) else Log.d(TAG, "Foreground Notification Disabled")
            return
        }
        noticeNotification(message)
    }

    /** Shows the message as a notification; a tap or a dismiss goes through NotificationExecuteService. */
    fun noticeNotification(message: RemoteMessage) {
        val data = message.data
        val payload = PushNotificationPayload.fromJSONObject(JSONObject(data))
        payload.notificationID = PushNotificationHelper.INSTANCE.nextNotificationId(applicationContext)
        val gameCode = data["gameCode"]
        val pushId = data["pushId"] ?: "0"
        val abTest = data["abTest"]?.toIntOrNull()

        val style = PushNotificationHelper.INSTANCE.makeNotificationStyle(payload)
        val builder = PushNotificationHelper.INSTANCE.makeNotification(applicationContext, style, payload)
        builder.setContentIntent(NotificationExecuteService.getPendingIntent(applicationContext,
                NotificationExecuteService.TYPE_OPEN, payload.notificationID, gameCode, pushId, abTest, getIntent(message)))
        // The two pending intents differ only in their extras, so each needs a request code of its own.
        builder.setDeleteIntent(NotificationExecuteService.getPendingIntent(applicationContext,
                NotificationExecuteService.TYPE_DISMISS, -payload.notificationID, gameCode, pushId, abTest))
        NotificationManagerCompat.from(applicationContext).notify(payload.notificationID, builder.build())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val groupBuilder = PushNotificationHelper.INSTANCE.makeGroupNotification(applicationContext, payload)
            NotificationManagerCompat.from(applicationContext).notify(payload.groupID, groupBuilder.build())
        }
    }
}
