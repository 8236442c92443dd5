/*
 * Base background job that turns WorkManager input data into a notification payload and passes it
 * to a subclass to post. doWork stops early with success when the app process is in the foreground
 * and the stored setting disables foreground local notifications. Otherwise it reads each input
 * key and falls back to defaults where keys are missing. It decodes any referenced images
 * downscaled, collects the listed extras, and calls localNotification. getIntent is the subclass
 * hook for the tap action.
 */
package com.zalvovan.pushnotification.local

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Process
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationHelper

abstract class AbstractLocalNotificationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    companion object {
        private const val TAG = "LocalNotificationWorker"
    }

    /**
     * True only when this process's entry in the running process list has foreground importance; a
     * null list or no matching pid yields false, so the notification is then shown.
     */
    private val isForeground: Boolean
        get() {
            val pid = Process.myPid()
            val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningAppProcesses = activityManager.runningAppProcesses
            if (runningAppProcesses != null) {
                for (info in runningAppProcesses) {
                    if (info.pid == pid) {
                        // foreground
                        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    }
                }
            }
            return false
        }

    override fun doWork(): Result {
        // Runs before the foreground check, so it happens even when no notification ends up being
        // posted.
        PushNotificationHelper.INSTANCE.createDefaultChannel(applicationContext)

        val foreground = isForeground
        val ndm = PushNotificationDataManager(applicationContext)
        val enabledForegroundLocalNotification = ndm.enabledForegroundLocalNotification()
        if ((foreground) && !enabledForegroundLocalNotification) {
            Log.d(TAG, "Foreground Local Notification Disabled")
            return Result.success()
        }

        val payload = PushNotificationPayload()
        // Missing keys fall back to these defaults, so notifications sent without an ID all use ID
        // 0 and replace one another when posted.
        payload.notificationID = inputData.getInt("notificationID", 0)
        payload.groupID = inputData.getInt("groupID", 300000000)
        payload.groupKey = inputData.getString("groupKey") ?: "Local"

        var title = inputData.getString("title")
        // A null or blank title is replaced by the app's label from the package manager.
        if (title == null || title.isBlank()) {
            title = applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString()
        }
        payload.title = title

        payload.message = inputData.getString("alert") ?: ""
        payload.type = inputData.getInt("type", 0)
        payload.executeUrl = inputData.getString("url") ?: ""

        val type = payload.type
        // Types 1 and 2 carry an image read from fileUrl as a local file path and downsampled
        // toward 1000 by 400. Type 10 instead fills the expanded title and text, each falling back
        // to the normal title or message when blank.
        if (type == 1 || type == 2) {
            payload.fileUrl = inputData.getString("fileUrl") ?: ""
            if (!payload.fileUrl.isBlank()) {
                payload.imageBitmap = loadBitmap(payload.fileUrl, 1000, 400)
            }
        } else if (type == 10) {
            var bigTitle = inputData.getString("big-title")
            if (bigTitle == null || bigTitle.isBlank()) {
                bigTitle = payload.title
            }
            payload.bigTitle = bigTitle

            var bigAlert = inputData.getString("big-alert")
            if (bigAlert == null || bigAlert.isBlank()) {
                bigAlert = payload.message
            }
            payload.bigMessage = bigAlert
        }

        // The large icon is decoded toward 256 by 256 the same way; if decoding fails, the bitmap
        // stays null.
        payload.largeIconUrl = inputData.getString("large-icon") ?: ""
        if (!payload.largeIconUrl.isBlank()) {
            payload.largeIconBitmap = loadBitmap(payload.largeIconUrl, 256, 256)
        }

        // Only keys named in extraKeys are copied, and named keys absent from the input are
        // skipped. Every "extras_" in a name is removed, so "extras_id" becomes "id".
        inputData.getStringArray("extraKeys")?.let { extraKeys ->
            val inputDataMap = inputData.keyValueMap
            val notiExtras = HashMap<String, Any>()
            extraKeys.forEach { key ->
                inputDataMap[key]?.let { value ->
                    notiExtras[key.replace("extras_", "")] = value
                }
            }
            payload.extras = notiExtras
        }

        Log.d(TAG, "doWork - PayLoad: $payload")
        localNotification(payload)
        return Result.success()
    }

    /**
     * Two passes are used. The first reads only the image dimensions into options, and the second
     * decodes the pixels with the computed sample size, so a large file is never decoded at full
     * size.
     */
    private fun loadBitmap(imagePath: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        Log.d(TAG, "loadBitmap - imagePath: $imagePath")
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(imagePath, options)

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(imagePath, options)
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still reach the
     * request. Example: 4000x1600 with a request of 1000x400 gives halves of 2000x800. Size 1
     * passes, size 2 passes (1000 and 400), and size 4 fails (500), so the result is 4 and the
     * image decodes to about 1000x400. An image already within the request keeps 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Subclasses return the tap action, or null for none.
     */
    abstract fun getIntent(payload: PushNotificationPayload): Intent?

    abstract fun localNotification(payload: PushNotificationPayload)
}
