package com.zalvovan.pushnotification

import android.content.Context
import android.os.Build
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalvovan.Log
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationHelper
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.local.NMLocalNotificationWorker
import com.zalvovan.util.Utils
import java.util.concurrent.TimeUnit

/**
 * Local notification API.
 */

object LocalPushNotification {

  private const val TAG = "LocalPushNotification"
  private const val KEY_LOCAL_NOTIFICATION_WORKER = "com.zalvovan.pushnotification.Worker"

  /**
   * This is the default worker, replaced by setLocalNotificationWorker or by the manifest
   * meta-data when a notification is scheduled.
   */
  private var workerClass: Class<out ListenableWorker> =
    NMLocalNotificationWorker::class.java

  /**
   * Sets a custom worker.
   * If you want to handle custom logic when a notification is displayed, implement the worker yourself.
   * @param workerClass A class that inherits from [ListenableWorker].
   */
  fun setLocalNotificationWorker(workerClass: Class<out ListenableWorker>) {
    PushNotificationLog.printAPICalledLog("void", workerClass)
    Log.d(TAG, "setNotificationWorker - workerClass: ${workerClass.name}")
    LocalPushNotification.workerClass = workerClass
  }

  /**
   * Adds a local push notification.
   * @param context Context
   * @param seconds Time in seconds from now until the notification is displayed.
   * @param groupID Only local push notifications with the same group identifier are included in the same group.
   * @param payload Data to be included in the notification message.
   * @return notificationID value corresponding to the notification. (Greater than 0: Success / -1: Failure (seconds is 0 or less) / -2: Failure (negative groupID is invalid) / -4: Failure (payload message is empty))
   */
  fun setLocalNotification(
    context: Context,
    seconds: Int,
    groupID: Int,
    payload: PushNotificationPayload
  ): Int {
    PushNotificationLog.printAPICalledLog("Int", context, "seconds" to seconds, "groupID" to groupID, payload)
    Log.d(TAG, "setNotification - seconds: $seconds, groupID: $groupID, payload: $payload")

    // The checks run in a fixed order, so the first failing one decides the code (-1, -2, then
    // -4).
    if (seconds <= 0) {
      Log.d(TAG, "seconds must be greater than 0.")
      return -1
    }

    if (groupID < 0) {
      Log.d(TAG, "groupID must be equal to or greater than 0.")
      return -2
    }

    if (payload.message.isEmpty()) {
      Log.d(TAG, "payload.content is empty.")
      return -4
    }

    // The ID is allocated only after validation passes, so rejected calls consume no ID.
    val notificationID = PushNotificationHelper.INSTANCE.nextNotificationId(context)
    setNotification(context, seconds, groupID, payload, notificationID)

    Log.d(TAG, "setNotification - notificationID: $notificationID")
    return notificationID
  }

  /**
   * Removes all local push notifications.
   * @param context Context
   * @return true: Success / false: Failure
   */
  fun cancelAllLocalNotifications(context: Context): Boolean {
    PushNotificationLog.printAPICalledLog("void", context)
    Log.d(TAG, "cancelAllNotification")
    WorkManager.getInstance(context).cancelAllWorkByTag("NSP-Local-Notification")
    return true
  }

  /**
   * Cancels a local push notification.
   * @param context Context
   * @param notificationID notificationID to be canceled.
   * @return true: Success / false: Failure
   */
  fun cancelLocalNotification(context: Context, notificationID: Int): Boolean {
    PushNotificationLog.printAPICalledLog("Boolean", context, notificationID)
    Log.d(TAG, "cancelNotification - notificationID: $notificationID")

    // Successful scheduling only returns IDs greater than 0, so anything else cannot name a
    // scheduled request.
    if (notificationID <= 0) {
      Log.d(TAG, "notificationID must be greater than 0.")
      return false
    }

    val workManager = WorkManager.getInstance(context)
    // This must match the unique work name built in setNotification.
    workManager.cancelUniqueWork("NSP-Local-$notificationID")

    return true
  }

  /**
   * Sets whether to display push notifications while the app is in foreground.
   * @param context Context
   * @param enable Whether to display push notifications while the app is in foreground.
   */
  fun setEnabledForegroundLocalNotification(context: Context, enable: Boolean) {
    PushNotificationLog.printAPICalledLog("void", context, enable)
    Log.d(TAG, "setEnabledForegroundNotification - enable: $enable")

    PushNotificationDataManager(context).setEnabledForegroundLocalNotification(enable)
  }

  /**
   * Returns whether to display push notifications while the app is in foreground.
   * @param context Context
   * @return Whether to display push notifications while the app is in foreground.
   */
  fun enabledForegroundLocalNotification(context: Context): Boolean {
    PushNotificationLog.printAPICalledLog("Boolean", context)

    val enable = PushNotificationDataManager(context).enabledForegroundLocalNotification()

    Log.d(TAG, "enabledForegroundNotification - enable: $enable")
    return enable
  }

  private fun setNotification(
    context: Context,
    seconds: Int,
    groupId: Int,
    payload: PushNotificationPayload,
    notificationId: Int
  ) {
    // A worker class named in the manifest meta-data takes priority over
    // setLocalNotificationWorker. It is re-read on every call.
    var localNotificationWorker: Class<out ListenableWorker> = NMLocalNotificationWorker::class.java
    val localNotificationWorkerClassName =
      Utils.getMetaDataString(context, KEY_LOCAL_NOTIFICATION_WORKER)
    if (!localNotificationWorkerClassName.isNullOrBlank()) {
      Log.d(TAG, "setNotification - customWorker: $localNotificationWorkerClassName")
      try {
        localNotificationWorker =
          Class.forName(localNotificationWorkerClassName)
            .asSubclass(ListenableWorker::class.java)
      } catch (e: ClassCastException) {
        e.printStackTrace()
      } catch (e: ClassNotFoundException) {
        e.printStackTrace()
      }
      // If the named class is missing or is not a ListenableWorker, NMLocalNotificationWorker
      // replaces any worker set earlier through the setter.
      LocalPushNotification.workerClass = localNotificationWorker
    }

    // The offset keeps local group IDs in their own range; groupID 5 becomes 300000005, which the
    // worker receives as both groupID and the "NSP-Local-300000005" group key. The tag keeps the
    // raw groupId.
    val localGroupId = 300_000_000 + groupId
    // Below API 24 notifications of a group share the group's ID
    val localNotificationId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      notificationId
    } else {
      localGroupId
    }
    val builder = OneTimeWorkRequest.Builder(workerClass)
    builder.setInputData(payloadToWorkData(localNotificationId, localGroupId, payload))
    // The delay counts from the moment of enqueueing.
    builder.setInitialDelay(seconds.toLong(), TimeUnit.SECONDS)
    // This shared tag is what cancelAllLocalNotifications cancels.
    builder.addTag("NSP-Local-Notification")
    builder.addTag("NSP-Local-Group-$groupId")

    val request = builder.build()

    // The unique name uses the per-request notificationId on every API level, so
    // cancelLocalNotification can still target one request below API 24. APPEND chains a request
    // after existing work of the same name.
    WorkManager
      .getInstance(context)
      .enqueueUniqueWork(
        "NSP-Local-$notificationId",
        ExistingWorkPolicy.APPEND,
        request
      )
  }

  private fun payloadToWorkData(
    notificationId: Int,
    groupId: Int,
    payload: PushNotificationPayload
  ): Data {
    val builder = Data.Builder()
    builder.putInt("notificationID", notificationId)
    builder.putInt("groupID", groupId)
    builder.putString("groupKey", "NSP-Local-$groupId")
    builder.putString("title", payload.title)
    builder.putString("alert", payload.message)
    builder.putInt("type", payload.type)
    builder.putString("url", payload.executeUrl)
    builder.putString("fileUrl", payload.fileUrl)
    builder.putString("large-icon", payload.largeIconUrl)
    builder.putString("big-title", payload.bigTitle)
    builder.putString("big-alert", payload.bigMessage)

    val payloadExtras = payload.extras
    if (payloadExtras != null) {
      // The "extras_" prefix keeps extra keys from overwriting the fixed keys above. "extraKeys"
      // lists the prefixed names so the worker can find them again.
      val extras = payloadExtras.mapKeys { "extras_${it.key}" }
      builder.putStringArray("extraKeys", extras.keys.toTypedArray())
      builder.putAll(extras)
    }

    return builder.build()
  }
}
