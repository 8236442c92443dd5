package com.zalvovan.auth

import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

/** The auth server's channel requests. Each answer's JSON (error bodies too) reaches the callback. */
object ChannelNetwork {
    /** The player that a channel's user is linked to: resultData {playerId, gameRegion, joinedCountryCode}, or errorCode 404. */
    fun getChannel(gateWayUrl: String, gameCode: String, playerId: String, gameToken: String, channelCode: Int,
                   userId: String, callback: (Result, JSONObject) -> Unit) {
        val helper = NetworkHelper("$gateWayUrl/mobileauth/v2/channels/$channelCode/channelKeys/$userId",
            NetworkHelper.GET, NetworkHelper.CONVERTER_JSON_OBJECT)
        addHeaders(helper, gameCode, playerId, gameToken)
        helper.execute(callback)
    }

    /**
     * Links a channel's user to linkPlayerId, on behalf of the signed-in player serverPlayerId. The
     * auth parameters are the channel's sign-in proof (its user id and token).
     */
    fun setChannel(gateWayUrl: String, gameCode: String, serverPlayerId: String, deviceKey: String, gameToken: String,
                   channelCode: Int, linkPlayerId: String, androidId: String?, authParams: Map<String, String>,
                   callback: (Result, JSONObject) -> Unit) {
        val helper = NetworkHelper("$gateWayUrl/mobileauth/v2/players/$linkPlayerId/channels/$channelCode",
            NetworkHelper.POST, NetworkHelper.CONVERTER_JSON_OBJECT)
        addHeaders(helper, gameCode, serverPlayerId, gameToken)
        val body = JSONObject(authParams).put("deviceKey", deviceKey).put("androidId", androidId)
        helper.execute(body, callback)
    }

    /** Unlinks the player's user of the channel. */
    fun deleteChannel(gateWayUrl: String, gameCode: String, playerId: String, gameToken: String, channelCode: Int,
                      callback: (Result, JSONObject) -> Unit) {
        val helper = NetworkHelper("$gateWayUrl/mobileauth/v2/players/$playerId/channels/$channelCode",
            NetworkHelper.DELETE, NetworkHelper.CONVERTER_JSON_OBJECT)
        addHeaders(helper, gameCode, playerId, gameToken)
        helper.execute(callback)
    }

    private fun addHeaders(helper: NetworkHelper<JSONObject>, gameCode: String, playerId: String, gameToken: String) {
        helper.addHeader("GameCode", gameCode)
        helper.addHeader("PlayerId", playerId)
        helper.addHeader("AccessToken", gameToken)
    }
}
