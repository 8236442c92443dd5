/*
 * Connects notification actions to logging and app launch. getPendingIntent wraps a broadcast to
 * NotificationExecuteReceiver carrying the action type, push ID, optional game code, A/B test
 * value and target intent. onHandleWork reads those same extra keys back, so the two must stay in
 * step. An open action logs a click and starts the target activity, or the app's launch intent if
 * none was given. A dismiss action only logs.
 */
package com.zalvovan.pushnotification.impl

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.JobIntentService
import com.zalvovan.core.ActivityManager

class NotificationExecuteService : JobIntentService() {

    companion object {
        private const val TAG = "JobIntentService"

        const val JOB_ID = 920725

        const val TYPE_OPEN = 1
        const val TYPE_DISMISS = 2

        /**
         * requestCode keeps PendingIntents apart, because intents that differ only in extras count
         * as the same PendingIntent. For example, two open actions with the same requestCode share
         * one PendingIntent whose extras are replaced by the newer call.
         */
        fun getPendingIntent(
            context: Context,
            type: Int,
            requestCode: Int,
            gameCode: String?,
            pushId: String,
            abTest: Int?,
            intent: Intent? = null
        ): PendingIntent {
            val receiverIntent = Intent(context, NotificationExecuteReceiver::class.java)
            receiverIntent.putExtra("type", type)
            receiverIntent.putExtra("pushId", pushId)
            gameCode?.let { receiverIntent.putExtra("gameCode", it) }
            abTest?.let { receiverIntent.putExtra("abTest", it) }
            intent?.let {
                receiverIntent.putExtra("executeIntent", it)
            }
            // An open action updates an existing matching PendingIntent in place, while any other
            // type cancels it and creates a new one. FLAG_IMMUTABLE is added only on API 23 and
            // above, where that flag exists.
            return PendingIntent.getBroadcast(context, requestCode, receiverIntent, (if (type == TYPE_OPEN) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_CANCEL_CURRENT)
                    or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))
        }
    }

    /**
     * Nothing is logged without a game code. A missing push ID is sent as "0".
     */
    private fun sendClickLog(extras: Bundle) {
        extras.getString("gameCode", null)?.let { gameCode ->
            val pushId = extras.getString("pushId", "0")
            // Uses containsKey because getInt returns 0 for a missing key, and a real 0 must stay
            // distinct from "no A/B test".
            val abTest = if (extras.containsKey("abTest")) extras.getInt("abTest") else null
            PushNotificationLog.clickNotification(gameCode, pushId, abTest)
        }
    }

    /**
     * Follows the same rules as sendClickLog for game code, push ID and abTest, but records a
     * dismissal.
     */
    private fun sendDismissLog(extras: Bundle) {
        extras.getString("gameCode", null)?.let { gameCode ->
            val pushId = extras.getString("pushId", "0")
            val abTest = if (extras.containsKey("abTest")) extras.getInt("abTest") else null
            PushNotificationLog.dismissNotification(gameCode, pushId, abTest)
        }
    }

    override fun onHandleWork(intent: Intent) {
        Log.d(TAG, "onHandleWork $intent")

        val activityManager = ActivityManager.getInstance()
        // The application context is handed to the shared ActivityManager before any logging or
        // launching in this job.
        activityManager.setApplicationContext(applicationContext)

        // -1 marks an intent without a type and falls through to the unknown branch.
        val type = intent.getIntExtra("type", -1)
        when (type) {
            TYPE_OPEN -> {
                Log.d(TAG, "INTENT_TYPE_OPEN")
                // If the intent carries no extras, nothing is logged or launched.
                intent.extras?.let { bundle ->
                    sendClickLog(bundle)

                    var executeIntent = intent.getParcelableExtra<Intent>("executeIntent")
                    if (null == executeIntent) {
                        // The `?: return` leaves onHandleWork without starting anything when the
                        // package has no launch intent.
                        executeIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return
                    }

                    startActivity(executeIntent)
                }
            }
            TYPE_DISMISS -> {
                Log.d(TAG, "INTENT_TYPE_DISMISS")
                intent.extras?.let { sendDismissLog(it) }
            }
            else -> {
                Log.d(TAG, "INTENT_TYPE_UNKNOWN")
            }
        }
    }
}
