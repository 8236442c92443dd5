/*
 * Writes log entries to logcat and to encrypted JSON files under the app's files directory, and
 * queues WorkManager jobs that run SendLogWorker with the url, authentication value and validation
 * day as input. The companion holds process-wide state shared by every Logger instance: config,
 * common parameters, the authentication value, the url, the line buffer and a single-thread
 * executor. init must run first, because it sets the lateinit application context and file
 * formatter and registers the lifecycle observer. A call such as e() goes through log(), which
 * prints a titled line, then addBuffer(). There, low-level entries wait in a bounded buffer, while
 * entries at writeLogLevel or above are merged with context data and written to one file with the
 * buffered lines appended. Sends are queued after writes at sendLogLevel and each time the process
 * returns to the foreground.
 */
package com.zalvovan.logger

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalvovan.logger.LogConst.ERRORCODE
import com.zalvovan.logger.LogConst.KEY_AUTHENTICATE
import com.zalvovan.logger.LogConst.KEY_URL
import com.zalvovan.logger.LogConst.KEY_VALIDATEDAY
import com.zalvovan.logger.LogConst.LEVEL
import com.zalvovan.logger.LogConst.LOGTIME
import com.zalvovan.logger.LogConst.LOG_TAG_DEBUG
import com.zalvovan.logger.LogConst.LOG_TAG_ERROR
import com.zalvovan.logger.LogConst.LOG_TAG_VERBOSE
import com.zalvovan.logger.LogConst.LOG_TAG_WARNING
import com.zalvovan.logger.LogConst.MESSAGE
import com.zalvovan.logger.LogConst.PREF_KEY_LASTTIME
import com.zalvovan.logger.LogConst.PREF_NAME
import com.zalvovan.logger.LogConst.TAG_INFORMATION
import com.zalvovan.logger.LogConst.TEMP_NEWLINE
import com.zalvovan.logger.LogConst.TIMESTAMP
import com.zalvovan.logger.LogConst.contextKey
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Each instance carries an optional tag and a LogContext whose kitName() supplies the logcat tag
 * and a title segment; all instances share the companion's buffer, executor and configuration.
 */
open class Logger(
        val tag: String?,
        var context: LogContext
) {

    constructor(context: LogContext) : this(null, context)

    companion object {

        // Used as the first title segment of every console line and as the WorkManager tag and
        // unique work name for send jobs; only Logger can change it.
        var logTag = "NML"
            private set

        /**
         * Logger Config
         */
        @JvmStatic
        val config = LoggerConfig()

        /**
         * common data added to every log
         */
        @JvmStatic
        val commonParams = HashMap<String, Any?>()

        /**
         * Authenticate Value on server
         */
        @JvmStatic
        var authenticateValue: String? = null
            set(value) {
                // The prefix test ignores case, so "basic abc" is kept as is while "abc" becomes
                // "BASIC abc"; a null value yields just the prefix.
                val result = if (value == null || !value.startsWith("BASIC ", true)) {
                    "BASIC ${value ?: ""}"
                } else {
                    value
                }

                field = result
                // The prefixed value, not the raw one, is handed to AES256.setSecretKey, so every
                // assignment to this property also resets that key.
                AES256.setSecretKey(result)
            }

        /**
         * Last Context
         */
        var lastContext: LogContext? = null

        // Created once by init and registered with the process lifecycle; the isInitialized check
        // there keeps repeated init calls from adding a second observer.
        internal lateinit var lifeCycleObserver: LoggerLifeCycleObserver

        /**
         * Logger Url
         */
        var url: URL? = null
            internal set

        // Set by init; any logging, network or send path that reads it before then throws, since
        // it is lateinit.
        private lateinit var applicationContext: Context

        /**
         * Log Formatter For File
         */
        private lateinit var logFormatter: SimpleDateFormat

        /**
         * Get Server Date formatter
         */
        private fun getServerFormatter(): SimpleDateFormat {
            // A new formatter per call means no SimpleDateFormat instance is shared between caller
            // threads and the executor thread.
            val serverFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
            serverFormatter.timeZone = TimeZone.getTimeZone("UTC")
            return serverFormatter
        }

        // Holds low-level lines between writes; it is read and changed only inside tasks on
        // addBufferExecutor, so all access happens on one thread in submission order.
        private val logBuffer: ArrayList<String> = ArrayList()

        // One worker thread runs every addBuffer task in the order submitted, across all Logger
        // instances.
        private val addBufferExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Save Send LogTime
         */
        private var sendLogTime: Long = 0

        /**
         * send Log Request
         */
        private fun sendLog(force: Boolean) {
            // skip if the last send was less than an hour ago
            if (force && System.currentTimeMillis() - sendLogTime < 3600000) return

            val tag = logTag
            val workManager = WorkManager.getInstance(applicationContext).apply {
                // A forced send cancels any pending send for this tag first; otherwise a pending
                // send is kept, so at most one send job is queued. The new job carries the current
                // url, authentication value and validation day.
                if (force) cancelAllWorkByTag(tag)
            }
            val data = Data.Builder()
                    .putString(KEY_URL, url?.toString())
                    .putString(KEY_AUTHENTICATE, authenticateValue)
                    .putInt(KEY_VALIDATEDAY, config.validationDay)
                    .build()

            val networkCondition = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            // The job waits periodSeconds after enqueueing and then runs only once a connected
            // network is available; the Data built above is its input.
            val oneTimeRequest = OneTimeWorkRequest.Builder(SendLogWorker::class.java)
                    .addTag(tag)
                    .setConstraints(networkCondition)
                    .setInitialDelay(config.periodSeconds, TimeUnit.SECONDS)
                    .setInputData(data)
                    .build()

            // The unique name is the tag, so with KEEP a pending job of that name stays and this
            // new request is dropped.
            workManager.enqueueUniqueWork(
                    tag,
                    if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                    oneTimeRequest
            )
        }

        @JvmStatic
        fun init(context: Context, url: URL) {
            // Calling init again replaces the context, url and file formatter but keeps the first
            // observer.
            applicationContext = context
            this.url = url

            if (!::lifeCycleObserver.isInitialized) {
                lifeCycleObserver = LoggerLifeCycleObserver()
                ProcessLifecycleOwner.get().lifecycle.addObserver(lifeCycleObserver)
            }

            // This formatter stamps buffered lines, and it is only used on the executor thread.
            logFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
        }

        // Sets the reference time for the one-hour check in sendLog.
        fun updateSendLogTime(logTime: Long) {
            sendLogTime = logTime
        }
    }

    /**
     * Subclasses can return extra fields; addBuffer merges them after commonParams and before the
     * per-call extras, so per-call extras win on equal keys, and null adds nothing.
     */
    open fun makeDefaultContext(): HashMap<String, Any?>? {
        return null
    }

    /**
     * Retrieve Current Network
     */
    private fun currentNetwork(): String {
        val manager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns "none" when there is no active network info or capabilities, or when the
        // transport is neither of the two checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and above
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            if (capabilities != null) {
                return when {
                    // Wi-Fi is tested first, so a network reporting both transports counts as
                    // wifi.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "celluar"
                    else -> "none"
                }
            }
        } else {
            // below API 23
            val activeNetwork = manager.activeNetworkInfo
            if (activeNetwork != null) {
                return when (activeNetwork.type) {
                    NetworkCapabilities.TRANSPORT_WIFI -> "wifi"
                    NetworkCapabilities.TRANSPORT_CELLULAR -> "celluar"
                    else -> "none"
                }
            }
        }

        return "none"
    }

    /**
     * Retrieve App Version
     */
    private fun getAppVersion(): String {
        return try {
            // The return inside let leaves the function with the version name, so the trailing
            // empty result applies only when packageManager is null; any exception also yields an
            // empty result.
            applicationContext.packageManager?.let { manager ->
                val packageInfo = manager.getPackageInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
                return packageInfo?.versionName ?: ""
            }
            ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Observes the process lifecycle
     */
    class LoggerLifeCycleObserver : Application(), LifecycleObserver {
        /**
         * Going to the background only writes a logcat line.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun enterBackground() {
            Log.i("Logger", "logger into background!")
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun enterForeground() {
            Log.i("Logger", "logger into foreground!")
            // On each return to the foreground the last send time is reloaded from shared
            // preferences (0 if never stored), then a forced send is attempted, which sendLog
            // skips when that time is under an hour old.
            sendLogTime = Logger.applicationContext
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getLong(PREF_KEY_LASTTIME, 0)
            sendLog(true)
        }
    }

    /**
     * get method info
     */
    private fun getMethodInfo(): String {
        val t = Thread.currentThread()
        val traceInfo = t.stackTrace

        var isSkip = false
        for (st in traceInfo) {
            if (isSkip || st.methodName == "getMethodInfo") {
                isSkip = true
                if (st.className != Logger::class.qualifiedName) {
                    // first frame outside Logger => (ClassName.methodName, lineNumber)
                    return "(${st.className.split(".").last()}.${st.methodName}, ${st.lineNumber})"
                }
            }
        }
        return ""
    }

    /**
     * make log json string
     */
    private fun makeLogStringWithContext(
        message: String?,
        level: LogLevel,
        logTime: Long,
        param: HashMap<String, Any?>?,
    ): String {
        // Fixed context fields go in first and param last, so a param entry with the same key
        // replaces the fixed one.
        return HashMap<String, Any?>().apply {
            put(contextKey("bundleId"), applicationContext.packageName)
            put(contextKey("modelName"), LoggerUtil.INSTANCE.deviceName())
            put(contextKey("appVersion"), applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName)
            // TODO: version hardcoding
            put(contextKey("loggerVersion"), "1.0.2")
            put(contextKey("os"), "AOS")
            put(contextKey("osVersion"), Build.VERSION.RELEASE)
            put(contextKey("networkType"), currentNetwork())
            put(LEVEL, LoggerUtil.INSTANCE.convertLogLevel(level))
            put(MESSAGE, message)
            put(LOGTIME, logTime)
            // LOGTIME keeps the raw milliseconds while TIMESTAMP holds the same instant formatted
            // in UTC.
            put(TIMESTAMP, getServerFormatter().format(Date(logTime)))

            param?.let { it1 ->
                putAll(it1)
            }

        }.let {
            // Each remove(null) deletes one matching entry, so the loop repeats until no null
            // value is left and the JSON carries no null fields.
            while (it.values.remove(null)) {}  // remove entries that have null values
            JSONObject(it).toString()
        }
    }

    /**
     * get tag for level
     */
    private fun makeTypeString(level: LogLevel): String {
        // The chosen constant becomes the level segment of the console title built in log.
        return when (level) {
            LogLevel.Error -> LOG_TAG_ERROR
            LogLevel.Warning -> LOG_TAG_WARNING
            LogLevel.Info -> TAG_INFORMATION
            LogLevel.Debug -> LOG_TAG_DEBUG
            LogLevel.Verbose -> LOG_TAG_VERBOSE
        }
    }

    private fun printLog(
            level: LogLevel,
            text: String
    ) {
        // In debug mode every level prints; otherwise only levels at or above consoleLogLevel by
        // the enum's ordering.
        if (config.debug || level >= config.consoleLogLevel) {
            when (level) {
                LogLevel.Error -> Log.e(context.kitName(), text)
                LogLevel.Warning -> Log.w(context.kitName(), text)
                LogLevel.Info -> Log.i(context.kitName(), text)
                LogLevel.Debug -> Log.d(context.kitName(), text)
                LogLevel.Verbose -> Log.v(context.kitName(), text)
                else -> {}
            }
        }
    }

    private fun writeLogFile(
        text: String?,
        level: LogLevel,
        param: HashMap<String, Any?>?,
        forceWrite: Boolean
    ): Boolean {
        // Log files live in _monitoringLog under the app's files directory, which is created on
        // first write.
        val root = File(applicationContext.filesDir, "_monitoringLog")
        if (!root.exists()) {
            root.mkdir()
        }

        val time = System.currentTimeMillis()

        /**
         * The file name is the log time in milliseconds.
         * Unless forceWrite is set, an existing file is not overwritten.
         */
        var fileTime = time
        // Example: with forceWrite set and 1000.nmlog present, 1001.nmlog is tried next, and so on
        // until a free name turns up; the time inside the entry still uses the original value.
        var logFile = File(root, fileTime.toString() + ".nmlog")
        // The file name is the current time in milliseconds. With forceWrite set, a name already
        // in use is moved forward one millisecond at a time, so logs written in the same
        // millisecond get separate files.
        if (forceWrite) {
            while (logFile.exists()) {
                fileTime++
                logFile = File(root, fileTime.toString() + ".nmlog")
            }
        }
        // Without forceWrite, an existing file leads to false and nothing is written; addBuffer
        // always passes true.
        if (forceWrite || !logFile.exists()) {

            // The file holds the JSON from makeLogStringWithContext passed through AES256.encode.
            val encryptedData = AES256.encode(makeLogStringWithContext(text, level, time, param))
            logFile.writeText(encryptedData)

            return true
        }

        return false
    }

    /**
     * Buffers logs below the write level; otherwise writes them with the buffer to a log file
     */
    fun addBuffer(message: String?, functionName: String, type: LogLevel, errorCode: String?, extra: HashMap<String, Any?>?) {
        // The body runs later on the executor thread, so log returns before the file is written.
        addBufferExecutor.submit(Runnable {
            // Entries at or above writeLogLevel produce a file; lower ones only join the buffer.
            if (type >= config.writeLogLevel) {
                // write log message
                val extraData = context.p.toMutableMap() as HashMap<String, Any?>
                // Merge order is context.p, commonParams, makeDefaultContext, extra, then
                // errorCode, so later sources overwrite earlier ones on the same key.
                extraData.putAll(commonParams)
                makeDefaultContext()?.also {
                    extraData.putAll(it)
                }
                extra?.also {
                    extraData.putAll(it)
                }
                errorCode?.also {
                    extraData[ERRORCODE] = it
                }
                // Null values are dropped before measuring, so they do not count toward logSize.
                while (extraData.values.remove(null)) {}

                // get log size
                val logSize = JSONObject(extraData).toString().length

                val messages = arrayListOf<String>()
                message?.also { messages.add(it) }
                // The code is read back from the merged map, so an ERRORCODE supplied in extra
                // also lands in the message when no errorCode argument is given.
                extraData[ERRORCODE]?.also { messages.add(it as String) }

                var bufferText = logBuffer.joinToString(TEMP_NEWLINE)
                if (bufferText.isNotEmpty()) {
                    // Example: loggerTotalSize 10 and logSize 240 give remainSize 10000; a
                    // 10050-character buffer then loses its first line once, and the rest is
                    // appended as is.
                    val remainSize = config.loggerTotalSize * 1024 - logSize
                    // When the extras alone reach the limit, the buffer is left out of the file
                    // but is still cleared below.
                    if (remainSize > 0) {
                        if (bufferText.length > remainSize) {
                            // drop the first buffered line
                            Regex(TEMP_NEWLINE).find(bufferText)?.also {
                                bufferText = bufferText.substring(it.range.last + 1)
                            }
                        }
                        messages.add(bufferText)
                    }
                }

                // write log file
                writeLogFile(messages.joinToString(TEMP_NEWLINE), type, extraData, true)

                // clear buffer
                logBuffer.clear()

                // send log via level
                if (type >= config.sendLogLevel) {
                    // A non-forced send uses KEEP and skips the one-hour check, so it only queues
                    // a job when none is pending.
                    sendLog(false)
                }
            } else {
                // Keeps at most bufferCount lines by dropping the oldest; with bufferCount 3 and
                // three lines held, a fourth removes the first.
                if (logBuffer.size >= config.bufferCount) {
                    logBuffer.removeAt(0)
                }
                val text = message ?: ""
                // functionName is the caller string from getMethodInfo, so each line reads as
                // time, message and caller.
                logBuffer.add("[${logFormatter.format(Date())}] $text $functionName")
            }
        })
    }

    /**
     * Log function
     */
    fun log(message: String, category: String?, level: LogLevel, errorCode: String?, attachment: HashMap<String, Any?>?) {
        // print log
        val list = arrayListOf<String>().apply {
            add(logTag)
            tag?.let { add(it) }
            add(context.kitName())
            add(makeTypeString(level))
            category?.let { add(it) }
        }
        // Example: logTag "NML", tag "Net", kitName "Kit" and category "MethodCall" give
        // "[NML|Net|Kit|<level tag>|MethodCall]"; a null tag or category leaves its segment out.
        var title = "[${list.joinToString("|")}]"

        val methodInfo = getMethodInfo()
        // Outside debug mode, levels at or above writeLogLevel print the error code, or
        // ERROR_UNKNOWN when none, in place of the message.
        val text= if (config.debug) "$title $message $methodInfo"
        else "$title ${if (level >= config.writeLogLevel) (errorCode ?: "ERROR_UNKNOWN") else message}"
        printLog(level, text)

        // add log
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) return
        // Printing happens on every API level, but on KitKat and below nothing is buffered or
        // written, and config.enable gates both.
        if (config.enable) addBuffer(message, methodInfo, level, errorCode, attachment)
    }

    /**
     * Callback if Method start
     */
    fun methodCall(message: String?) {
        // A null message is logged as an empty string at Debug level, with the category as a title
        // segment.
        log(message ?: "", "MethodCall", LogLevel.Debug, null, null)
    }

    /**
     * Callback if Method finish
     */
    fun methodFinish(message: String?) {
        log(message ?: "", "MethodFinish", LogLevel.Debug, null, null)
    }

    /**
     * Error Log Api
     */
    fun e(message: String, errorCode: String) {
        // The error code becomes the ERRORCODE field of the written entry and, outside debug mode,
        // the console text when Error is at or above writeLogLevel.
        log(message, null, LogLevel.Error, errorCode, null)
    }

    /**
     * Error Attachment Log
     */
    fun e(message: String, errorCode: String, attachment: HashMap<String, Any?>?) {
        log(message, null, LogLevel.Error, errorCode, attachment)
    }

    /**
     * Warning Log Api
     */
    fun w(message: String, errorCode: String) {
        log(message, null, LogLevel.Warning, errorCode, null)
    }

    /**
     * Warning Attachment Log
     */
    fun w(message: String, errorCode: String, attachment: HashMap<String, Any?>?) {
        log(message, null, LogLevel.Warning, errorCode, attachment)
    }

    /**
     * Information Log
     */
    fun i(message: String) {
        log(message, null, LogLevel.Info, null, null)
    }

    /**
     * Debug Log
     */
    fun d(message: String) {
        log(message, null, LogLevel.Debug, null, null)
    }
}
