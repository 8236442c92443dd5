/*
 * Wraps a result listener so each result is first written to the API callback log and the push
 * debug log, then forwarded unchanged to the wrapped listener.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLogger

internal class ApiCallbackLogger(
    private val methodInfo: String,
    private val listener: (Result) -> Unit
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        Log.APICallback(methodInfo, result.toString())
        PushNotificationLogger.INSTANCE.d("setAllowPushNotification callback result : $result")
        listener(result)
    }
}
