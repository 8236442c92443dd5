package com.zalvovan.base

import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

/**
 * The gateway's constants request. The callback gets the result, the server's errorCode (10002:
 * the constants are unchanged since the given checksum), its message and the answer's resultData
 * (geoIp, geolocation, clientIp, checksum, constants).
 */
internal object GMC2Network {
    fun getConstants(gateWayUrl: String, configuration: PlatformDetails.Configuration, checksum: String?,
                     callback: (Result, Int, String?, JSONObject) -> Unit) {
        val params = hashMapOf(
            "gameCode" to configuration.gameCode,
            "zone" to configuration.zone,
            "version" to configuration.version,
            "serviceCode" to configuration.serviceCode,
            "localeCode" to configuration.localeCode
        )
        checksum?.let { params["checksum"] = it }
        NetworkHelper("$gateWayUrl/gmc2/v2/constants", NetworkHelper.GET, NetworkHelper.CONVERTER_JSON_OBJECT)
            .execute(params) { result, json ->
                val errorCode = json.optInt("errorCode", 0)
                val errorMessage = json.optString("errorMessage", null)
                val data = json.optJSONObject("resultData") ?: JSONObject()
                if (result.isSuccess && errorCode != 0 && errorCode != 10002) {
                    callback(Result(65538, errorCode, errorMessage), errorCode, errorMessage, data)
                } else {
                    callback(result, errorCode, errorMessage, data)
                }
            }
    }
}
