/*
 * Decorates an allow-state callback: each call records the method info and result through
 * Log.APICallback, writes a debug line that includes the allow types, and then hands both values
 * unchanged to the wrapped listener.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.PushNotification.AllowTypes
import com.zalvovan.pushnotification.impl.PushNotificationLogger

/**
 * Wrapper of AllowListener for debug
 */
internal class AllowListenerWrapper(private val methodInfo: String,
                                    private val listener: (Result, AllowTypes) -> Unit)
    : (Result, AllowTypes) -> Unit {

    override fun invoke(result: Result, allowTypes: AllowTypes) {
        Log.APICallback("$methodInfo", result.toString())
        PushNotificationLogger.INSTANCE.d("getAllowPushNotification callback result : $result, allowTypes : $allowTypes")
        listener(result, allowTypes)
    }
}
