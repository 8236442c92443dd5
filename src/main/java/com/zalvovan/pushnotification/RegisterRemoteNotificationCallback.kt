/*
 * Decorates a registration callback: each result is passed to Log.APICallback with the method info
 * and logged at debug level, then forwarded unchanged to the wrapped listener.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLogger

/**
 * Wrapper of RegisterRemoteNotificationListener for debug
 */
internal class RegisterRemoteNotificationCallback(private val methodInfo: String,
                                                  private val listener: (Result) -> Unit)
    : (Result) -> Unit {

    override fun invoke(it: Result) {
        Log.APICallback("$methodInfo", it.toString())
        PushNotificationLogger.INSTANCE.d("registerForRemoteNotification callback result : $it")
        listener(it)
    }
}
