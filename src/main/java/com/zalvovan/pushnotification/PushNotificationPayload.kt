/*
 * Holds the text, URLs, type and extras of one push notification, plus bitmaps and notification
 * and group IDs that only code in this module can set. The companion defines the type codes, key
 * names and default group values. fromJSONObject builds a payload from a JSON object, reading the
 * text, URL and type fields and the extras but leaving the bitmaps, notification ID and group
 * fields at their defaults.
 */
package com.zalvovan.pushnotification

import android.graphics.Bitmap
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

data class PushNotificationPayload(
    var message: String = "",
    var title: String = "",
    var type: Int = TYPE_DEFAULT,
    var executeUrl: String = "",
    var fileUrl: String = "",
    var largeIconUrl: String = "",
    var bigTitle: String = "",
    var bigMessage: String = "",
    var extras: Map<String, Any>? = null
) {
    /**
     * Readable anywhere but writable only inside this module; stays null until module code assigns
     * it.
     */
    var imageBitmap: Bitmap? = null
        internal set
    var largeIconBitmap: Bitmap? = null
        internal set

    /**
     * Starts at 0 for every payload, including those built by fromJSONObject, until module code
     * assigns an ID.
     */
    var notificationID = 0
        internal set

    /**
     * Every payload starts in the default group; LOCAL_GROUP_ID and LOCAL_GROUP_KEY are the other
     * pair of values declared below.
     */
    var groupID = DEFAULT_GROUP_ID
        internal set
    var groupKey = DEFAULT_GROUP_KEY
        internal set

    companion object {
        const val TYPE_DEFAULT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_ANIMATION = 2
        const val TYPE_MOVIE = 3
        const val TYPE_EXPANDED = 10

        const val KEY_NOTIFICATION_ID = "notificationID"
        const val KEY_GROUP_ID = "groupID"
        const val KEY_GROUP_KEY = "groupKey"

        const val KEY_MESSAGE = "alert"
        const val KEY_TITLE = "title"
        const val KEY_TYPE = "type"

        const val KEY_FILE_URL = "fileUrl"
        const val KEY_CONTENT_DATA_URL = "url"
        const val KEY_EXECUTE_DATA_URL = "url"

        const val KEY_LARGE_ICON_URL = "large-icon"
        const val KEY_BIG_TITLE = "big-title"
        const val KEY_BIG_MESSAGE = "big-alert"

        const val KEY_EXTRAS_KEYS = "extraKeys"
        const val KEY_EXTRAS_PREFIX = "extras_"

        const val DEFAULT_GROUP_ID = 200000000
        const val LOCAL_GROUP_ID = 300000000
        const val DEFAULT_GROUP_KEY = "Default"
        const val LOCAL_GROUP_KEY = "Local"

        /**
         * Reads capitalised names such as "Title" and "BigContent" rather than the KEY_ constants
         * above; bigContent is stored in bigMessage.
         */
        @Throws(JSONException::class)
        fun fromJSONObject(jsonObject: JSONObject): PushNotificationPayload {
            val payload = PushNotificationPayload()

            // optString yields "" for a missing key, so absent text fields keep the same empty
            // values as the constructor defaults.
            payload.title = jsonObject.optString("Title")
            payload.message = jsonObject.optString("Message")
            // A missing or non-numeric "Type" falls back to TYPE_DEFAULT (0).
            payload.type = jsonObject.optInt("Type", TYPE_DEFAULT)
            payload.executeUrl = jsonObject.optString("ExecuteUrl")
            payload.fileUrl = jsonObject.optString("FileUrl")
            payload.largeIconUrl = jsonObject.optString("LargeIconUrl")
            payload.bigTitle = jsonObject.optString("BigTitle")
            payload.bigMessage = jsonObject.optString("BigContent")

            // extras is set only when "Extras" holds a JSON object; a missing key or any other
            // value leaves it null.
            jsonObject.optJSONObject("Extras")?.let { extras ->
                payload.extras = Utils.toMap(extras)
            }

            return payload
        }
    }
}
