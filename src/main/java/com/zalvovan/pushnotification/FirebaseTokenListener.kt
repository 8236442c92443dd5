/*
 * Adapts a Firebase instance-id task to a callback that takes a pair of message and token.
 * Failures and a null token give an error message with a null token, while success gives an empty
 * message and the token.
 */
package com.zalvovan.pushnotification

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult
import com.zalvovan.pushnotification.impl.PushNotificationLogger

/**
 * Listener for OnCompleteListener<InstanceIdResult>.
 * Passes the Firebase instance id token, or an error message, to the listener.
 */
internal class FirebaseTokenListener<TResult>(private val listener: (Pair<String, String?>) -> Unit) : OnCompleteListener<InstanceIdResult> {

    override fun onComplete(task: Task<InstanceIdResult>) {
        if (task.isSuccessful.not()) {
            PushNotificationLogger.INSTANCE.e("getInstanceId failed  : ${task.exception}", "PUSH_GET_TOKEN_ERROR")
            // A failure without an exception message still passes a null token, with an empty
            // message.
            val msg = task.exception?.message ?: ""
            listener(Pair(msg, null))
            return
        }

        val token = task.result?.token
        if (token == null) {
            PushNotificationLogger.INSTANCE.e("token is null", "PUSH_GET_TOKEN_ERROR")
            listener(Pair("token is null", null))
        } else {
            PushNotificationLogger.INSTANCE.d("token : $token")
            listener(Pair("", token))
        }
    }
}
