/*
 * Singleton that sends platform "app open" and "zone changed" log events. First access of the
 * object runs the configuration setup in init. sendAppOpenLog sends at most once per process,
 * guarded by isSentAppOpenLog, after the advertising-ID lookup calls back.
 * sendAppOpenLogWhenForeground defers that call on the main thread and makes it only if the
 * process is in the foreground when the delay ends. Both paths end in sendPlatformLogToRealZone,
 * which counts the log, wraps the ids and extra data into an origin log, and posts it to a
 * meta-data URL or to a default chosen by SDK type.
 */
package com.zalvovan.log.impl

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalvovan.Configuration
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.util.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Manager for the app open log
 */
object AppOpenLogManager {
    private val TAG = AppOpenLogManager::class.java.name

    private const val LOG_ID_APP_OPEN = 4 // App Open
    private const val LOG_DETAIL_ID_APP_OPEN = 6
    private const val LOG_DETAIL_ID_CHANGED_ZONE = 7

    private const val META_APP_START_LOG_URL = "com.zalvovan.log.AppStartLogUrl"

    private const val REAL_LOG_URL: String = "https://netmarbleslog.zalvovan.com"
    private const val REAL_LOG_URL_NCHINA: String = "https://nmslog.galaxymx.com"

    /**
     * Created lazily on the main looper, so delayed foreground checks run on the main thread.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Public var, so other code can read or reset it. While it is true, sendAppOpenLog returns
     * early.
     */
    var isSentAppOpenLog: Boolean = false

    /**
     * Runs once, on first access of the object, before any of its log methods execute.
     */
    init {
        initConfiguration()
    }

    private fun initConfiguration() {
        Log.v("AOLManager", "initConfiguration")
        val configuration = ConfigurationImpl.getInstance()
        configuration.initWithXml()
        configuration.disableUseLogIfRealZone()
        configuration.disableUsePushIfNChina()
        configuration.setDefaultLanguage()
        configuration.checkDynamicConfiguration()
    }

    /**
     * Finds this process by pid in the running-process list and returns true only if its
     * importance is IMPORTANCE_FOREGROUND. A missing ActivityManager or an empty list gives false.
     */
    internal fun isForeground(context: Context): Boolean {
        val pid = android.os.Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        for (runningAppProcess in manager?.runningAppProcesses ?: emptyList()) {
            if (   runningAppProcess.pid == pid
                && runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            ) {
                return true
            }
        }
        return false
    }

    internal fun sendPlatformLogToRealZone(logId: Int, logDetailId: Int, additionalData: Map<String, Any?>? = null) {
        val applicationContext = com.zalvovan.core.ActivityManager.getInstance().applicationContext
        // The platform log count is raised before the payload is built, even if building it later
        // fails.
        LogDataManager.addPlatformLogCount(applicationContext)

        val logData = JSONObject()
        // JSON errors are only printed, so a partly filled logData is still wrapped and sent.
        try {
            logData.put("I_LogId", logId)
            logData.put("I_LogDetailId", logDetailId)
            logData.put("I_PCSeq", "0")
            // A null additionalData becomes an empty map, so I_LogDes is always present.
            logData.put("I_LogDes", Utils.toJSON(additionalData ?: emptyMap<String, Any?>()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val originLog: JSONObject? = LogManager.getInstance().makeOriginLog(1, logData)

        val logList = JSONArray()
        logList.put(originLog)
        // A meta-data value overrides both defaults. Without one, the NChina SDK type selects the
        // NChina URL and every other type selects the other default.
        val appStartLogUrl = Utils.getMetaDataString(applicationContext, META_APP_START_LOG_URL)
            ?: if (Configuration.getSDKType() == Configuration.SDKType.NChina) {
                REAL_LOG_URL_NCHINA
            } else {
                REAL_LOG_URL
            }
        LogManager.getInstance().sendLogListToServer("origin", logList, appStartLogUrl)
    }

    fun sendAppOpenLog() {
        com.zalvovan.Log.d(TAG, "sendAppOpenLog")

        val applicationContext = com.zalvovan.core.ActivityManager.getInstance().applicationContext
        if (applicationContext == null) {
            com.zalvovan.Log.w(TAG, "ActivityManager.getInstance().applicationContext is null")
            return
        }

        if (isSentAppOpenLog) {
            com.zalvovan.Log.d(TAG, "isSentAppOpenLog")
            return
        }

        // Set before the asynchronous advertising-ID lookup, so a second call made while the
        // lookup is pending is skipped.
        isSentAppOpenLog = true

        // Zone, SDK type and game code are read inside the callback, so they reflect configuration
        // at callback time.
        Utils.getAdvertisingId(applicationContext) {
            com.zalvovan.Log.d(TAG, "sendAppOpenLog complete")
            val additionalData = HashMap<String, Any?>()
            additionalData["zone"] = Configuration.getZone()
            additionalData["SDKType"] = Configuration.getSDKType().toString()
            additionalData["GameCode"] = Configuration.getGameCode()
            sendPlatformLogToRealZone(LOG_ID_APP_OPEN, LOG_DETAIL_ID_APP_OPEN, additionalData)
        }
    }

    fun sendAppOpenLogWhenForeground(delay: Long) {
        com.zalvovan.Log.d(TAG, "sendAppOpenLogWhenForeground")

        val applicationContext = com.zalvovan.core.ActivityManager.getInstance().applicationContext
        if (applicationContext == null) {
            com.zalvovan.Log.w(TAG, "ActivityManager.getInstance().applicationContext is null")
            return
        }

        // Foreground is checked when the delay ends, not when this is called. A backgrounded
        // process sends nothing, and nothing is retried.
        handler.postDelayed({
            if (isForeground(applicationContext)) {
                sendAppOpenLog()
            } else {
                com.zalvovan.Log.d(TAG, "is not foreground")
            }
        }, delay)
    }

    fun sendZoneChangedLog() {
        val zone = Configuration.getZone()
        com.zalvovan.Log.d(TAG, "sendZoneChangedLog : $zone")

        // Only the exact zone "real" is skipped; a null zone is still logged.
        if (zone != null && zone == "real") {
            com.zalvovan.Log.d(TAG, "SKIP: real zone")
            return
        }

        val additionalData = hashMapOf(
            "zone" to zone,
            "SDKType" to Configuration.getSDKType().toString(),
            "GameCode" to Configuration.getGameCode()
        )
        // Uses the same log id as app open and tells the two apart only by the detail id.
        sendPlatformLogToRealZone(LOG_ID_APP_OPEN, LOG_DETAIL_ID_CHANGED_ZONE, additionalData)
    }
}
