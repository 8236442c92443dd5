/*
 * Posts the payload's notification through PushNotificationHelper, adding a tap action and, on
 * Android N and later, a group notification. localNotification asks getIntent for the action,
 * which either opens the app's launch activity or views executeUrl. Payload extras are copied into
 * that intent through getExtrasBundle. When no intent can be made, the notification is posted
 * without a content intent.
 */
package com.zalvovan.pushnotification.local

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkerParameters
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationHelper
import java.io.Serializable

open class NMLocalNotificationWorker(context: Context, workerParams: WorkerParameters) : AbstractLocalNotificationWorker(context, workerParams) {
    companion object {
        const val TAG = "NMLocalNotificationWorker"
    }

    /**
     * Branch order matters: String and the boxed numbers are also Serializable, so the typed puts
     * above that branch catch them first.
     */
    private fun getExtrasBundle(notiExtras: Map<String, Any>): Bundle {
        val extraBundle = Bundle()
        for ((key, value) in notiExtras) {
            when (value) {
                is String -> extraBundle.putString(key, value)
                is Int -> extraBundle.putInt(key, value)
                is Long -> extraBundle.putLong(key, value)
                is Float -> extraBundle.putFloat(key, value)
                is Double -> extraBundle.putDouble(key, value)
                is Boolean -> extraBundle.putBoolean(key, value)
                is Parcelable -> extraBundle.putParcelable(key, value)
                is Serializable -> extraBundle.putSerializable(key, value)
                else ->
                    extraBundle.putString(key, value as String)
            }
        }
        return extraBundle
    }

    override fun getIntent(payload: PushNotificationPayload): Intent? {
        var intent: Intent? = null
        if (payload.executeUrl.isBlank()) {
            // With no URL, the app's own launch activity is used; if the package has no launcher
            // activity, no tap action is set. SINGLE_TOP reuses the activity when it is already on
            // top instead of stacking a new one.
            val launchIntent = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName) ?: return null
            launchIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            val extras = payload.extras
            if (extras != null) {
                launchIntent.putExtras(getExtrasBundle(extras))
            }
            intent = launchIntent
        } else {
            val executeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(payload.executeUrl))
            executeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val extras = payload.extras
            if (extras != null) {
                executeIntent.putExtras(getExtrasBundle(extras))
            }
            // A URL that no installed activity can handle yields null, so the notification gets no
            // tap action.
            if (executeIntent.resolveActivity(applicationContext.packageManager) == null) {
                intent = null
            } else {
                intent = executeIntent
            }
        }
        return intent
    }

    override fun localNotification(payload: PushNotificationPayload) {
        Log.d(TAG, "localNotification - payload: $payload")

        val style = PushNotificationHelper.INSTANCE.makeNotificationStyle(payload)
        val builder = PushNotificationHelper.INSTANCE.makeNotification(applicationContext, style, payload)

        getIntent(payload)?.let {
            // The notification ID doubles as the request code, keeping the pending intents of
            // different notifications apart. FLAG_UPDATE_CURRENT replaces the extras of an
            // existing one with the same ID, and FLAG_IMMUTABLE is added only from Android M.
            builder.setContentIntent(
                    PendingIntent.getActivity(applicationContext, payload.notificationID, it,
                            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))
            )
        }

        Log.d(TAG, "localNotification - notify")
        NotificationManagerCompat.from(applicationContext).notify(payload.notificationID, builder.build())

        // A second notification from makeGroupNotification is posted under groupID, after the
        // individual one. Payloads sharing a groupID overwrite that single entry rather than
        // adding more.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "localNotification - notify group")
            val groupBuilder = PushNotificationHelper.INSTANCE.makeGroupNotification(applicationContext, payload)
            NotificationManagerCompat.from(applicationContext).notify(payload.groupID, groupBuilder.build())
        }
    }
}
