/*
 * Builds platform log payloads for the terms-of-service screens and hands them to the shared log
 * sender. send stamps the configured game code onto the caller's map and then forwards it.
 * sendPlatformLog builds a map for a fixed service name and routes it through send under one log
 * id. sendNewVersionLog skips send, so its map gets no "GameCode" key.
 */
package com.zalvovan.uiview.tos

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

/**
 * 약관 관련 로그전송기
 */
object TosLog {

    private const val LOG_ID_SDK_VERSION = 6
    private const val LOG_ID_PLATFORM = 401

    @JvmStatic
    fun send(logId:Int, logDetailId:Int, logDesc:MutableMap<String, Any?>) {
        val gameCode = Configuration.getGameCode()
        // The caller's map is changed in place, so any existing "GameCode" entry is overwritten
        // and the key stays in the map after the call.
        logDesc["GameCode"] = gameCode

        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, logDesc)
    }

    @JvmStatic
    fun sendNewVersionLog(kitName: String, version: String, gameCode: String) {
        val map = HashMap<String, Any>()
        map["kitName"] = kitName
        map["version"] = version
        map["gameCode"] = gameCode
        LogImpl.getInstance().sendPlatformLog(LOG_ID_SDK_VERSION, 1, map)
    }

    /**
     * @param eventType   : eventType 구분
     * @param value       : 값 (선택)
     * @param extraValue  : 값 (선택)
     */
    @JvmStatic
    @JvmOverloads
    fun sendPlatformLog(serviceGroupCode:String, eventType: String,
                        value:Int? = null, extraValue: String? = null) {
        val map = HashMap<String, Any?>()
        map["serviceCode"] = "TermsOfServiceKit"
        map["serviceGroupCode"] = serviceGroupCode
        map["eventType"] = eventType
        // Null arguments are left out instead of stored, so the map holds only supplied keys;
        // value is sent as text, so 3 becomes "3".
        if(value != null) map["value"] = value.toString()
        if(extraValue != null) map["extraValue"] = extraValue
        send(LOG_ID_PLATFORM, 1, map)
    }
}
