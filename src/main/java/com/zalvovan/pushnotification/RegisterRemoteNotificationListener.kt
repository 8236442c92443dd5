/*
 * Handles the outcome of a registration-ID request, given as a message and an optional ID. With no
 * ID it posts a failure carrying the message to the optional listener and stops. Otherwise it
 * saves the ID in the push data store and passes it, with the stored update type and world, to
 * PushNotification.updatePushToServer, which then owns reporting to the listener.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result

internal class RegisterRemoteNotificationListener(
    private val listener: ((Result) -> Unit)?,
    private val context: Context,
    private val updateType: String,
    private val savedWorld: String?
) : (Pair<String, String?>) -> Unit {
    override fun invoke(resultPair: Pair<String, String?>) {
        val registIDStr = resultPair.second
        if (registIDStr == null) {
            PushNotification.handler.post { listener?.invoke(Result("GOOGLE_DOMAIN", 1048578, -1, resultPair.first)) }
            return
        }

        PushNotification.getPushDM(context).saveRegistrationId(registIDStr)
        PushNotification.updatePushToServer(
            context = context,
            registrationId = registIDStr,
            operateType = updateType,
            worldId = savedWorld,
            listener = listener ?: {}
        )
    }
}
