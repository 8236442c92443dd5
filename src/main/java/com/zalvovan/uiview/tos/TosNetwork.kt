package com.zalvovan.uiview.tos

import com.zalvovan.network.HttpAsyncTask

/**
 * The COPPA and buy-limit servers: a player's COPPA status ({coppaUrl}/status) and buy-limit level
 * ({buyLimitUrl}/level). Each answers {"resultCode": 200, "resultData": {...}}, or 1000 when the
 * player has none.
 */
object TosNetwork {
    @JvmStatic
    fun requestCoppaStatus(coppaUrl: String?, playerId: String?, gameCode: String?, listener: HttpAsyncTask.HttpAsyncTaskListener) =
        request(coppaUrl, "status", playerId, gameCode, listener)

    @JvmStatic
    fun requestBuyLimitLevel(buyLimitUrl: String?, playerId: String?, gameCode: String?, listener: HttpAsyncTask.HttpAsyncTaskListener) =
        request(buyLimitUrl, "level", playerId, gameCode, listener)

    private fun request(baseUrl: String?, path: String, playerId: String?, gameCode: String?, listener: HttpAsyncTask.HttpAsyncTaskListener) {
        // An empty URL fails in HttpAsyncTask with the network's "url is null or empty".
        val url = if (baseUrl.isNullOrEmpty()) "" else "$baseUrl/$path"
        HttpAsyncTask(url, "GET").execute(mapOf("playerId" to playerId, "gameCode" to gameCode), listener)
    }
}
