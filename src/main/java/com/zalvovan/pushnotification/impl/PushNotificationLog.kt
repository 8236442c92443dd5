/*
 * Sends push-notification analytics through LogImpl.sendPlatformLog. The event methods (update,
 * disable, receive, foreground, click, dismiss) share LOG_ID and LOG_DETAIL_ID and differ only in
 * the eventType that makeLogDesc writes into a common map. sendNewVersion reports a kit name and
 * version under separate IDs and its own keys. printAPICalledLog is unrelated to these events: it
 * formats a method name taken from the call stack, together with the given arguments, and passes
 * them to com.zalvovan.Log.APICalled.
 */
package com.zalvovan.pushnotification.impl

import android.util.Log
import com.zalvovan.core.LogImpl

internal object PushNotificationLog {

    private const val tag: String = "PushNotificationLog"
    private const val LOG_ID = 401
    private const val LOG_DETAIL_ID = 1

    private const val SDK_VERSION = 6

    /**
     * Null instanceId or abTest values are left out of the map rather than stored as null. For
     * example, ("G", "CLICK", "42", null) gives {GameCode=G, serviceGroupCode=Push,
     * serviceCode=PushKit, eventType=CLICK, instanceId=42}.
     */
    private fun makeLogDesc(
        gameCode: String,
        eventType: String,
        instanceId: String? = null,
        abTest: Int? = null
    ): HashMap<String, Any> {
        val map = hashMapOf<String, Any>()
        map["GameCode"] = gameCode
        map["serviceGroupCode"] = "Push"
        map["serviceCode"] = "PushKit"
        map["eventType"] = eventType
        instanceId?.let {
            map["instanceId"] = it
        }
        abTest?.let {
            // The A/B test value is stored under the generic key "value".
            map["value"] = it
        }

        return map
    }

    /**
     * Uses SDK_VERSION (6) and 1 as the log IDs instead of LOG_ID and LOG_DETAIL_ID, and writes
     * "gameCode" in lower case, unlike the "GameCode" key in makeLogDesc.
     */
    fun sendNewVersion(kitName: String, version: String, gameCode: String) {
        val map = hashMapOf<String, Any>()
        map["kitName"] = kitName
        map["version"] = version
        map["gameCode"] = gameCode
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, map)
    }

    fun updatePush(gameCode: String) {
        // Carries no push ID or A/B test value, so the map has only the four fixed fields.
        val map = makeLogDesc(gameCode, "UPDATE_DEVICE")
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, map)
    }

    fun disable(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "disable")
        val map = makeLogDesc(gameCode, "PUSH_OFF", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, map)
    }

    fun receivePush(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "receivePush")
        val map = makeLogDesc(gameCode, "RECEIVED", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, map)
    }

    fun foreground(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "foreground")
        val map = makeLogDesc(gameCode, "RECEIVED_RUN", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, map)
    }

    fun clickNotification(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "clickNotification")
        val map = makeLogDesc(gameCode, "CLICK", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, map)
    }

    fun dismissNotification(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "dismissNotification")
        val map = makeLogDesc(gameCode, "DISMISS", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, map)
    }

    /**
     * Returns only the signature part, for example "void foo". The argument text is sent to
     * APICalled and not returned.
     */
    fun printAPICalledLog(returnType: String, vararg params: Any?): String {
        var methodName = "unknownMethod"
        val thread = Thread.currentThread()
        val elements = thread.stackTrace

        // Takes the method name from stack frame index 3. A stack with fewer than four frames
        // leaves "unknownMethod".
        if ((elements?.size ?: 0) >= 4) {
            methodName = elements[3].methodName
        }

        val signatureLog = "$returnType $methodName"
        var argsLog: String? = null

        // With no params, argsLog stays null. For example, ("void", "level" to 3, 5) yields
        // "Parameters\nlevel : 3\nInteger : 5", because a boxed Int reports Integer. A null
        // argument prints as "null : null".
        if (params.isNotEmpty()) {
            val sb = StringBuilder("Parameters")
            params.forEach { arg ->
                val argStr = if (arg is Pair<*, *> && arg.first is String) {
                    "\n${arg.first} : ${arg.second}"
                } else {
                    "\n${arg?.javaClass?.simpleName} : $arg"
                }

                sb.append(argStr)
            }

            argsLog = sb.toString()
        }

        com.zalvovan.Log.APICalled(signatureLog, argsLog)
        return signatureLog
    }
}
