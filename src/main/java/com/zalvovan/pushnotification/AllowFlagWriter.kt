/*
 * Writes an allow type into a JSON object under the given key: ON stores true, OFF stores false,
 * and any other value leaves the object unchanged.
 */
package com.zalvovan.pushnotification

import org.json.JSONObject

internal object AllowFlagWriter : (JSONObject, String, PushNotification.AllowType) -> Unit {
    override fun invoke(params: JSONObject, key: String, allowType: PushNotification.AllowType) {
        when (allowType) {
            PushNotification.AllowType.ON -> params.put(key, true)
            PushNotification.AllowType.OFF -> params.put(key, false)
            else -> {}
        }
    }
}
