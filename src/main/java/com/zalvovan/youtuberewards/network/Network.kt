/*
 * Sends one POST to ask whether a reward exists and reports the answer through a callback. The
 * request body is a JSON object of player, Play Games, and optional character and world ids, and
 * the game code goes in a header. On success the response's resultCode is mapped to a
 * YoutubeRewardsResult. That result and a reward flag are then posted through a Handler to the
 * listener.
 */
package com.zalvovan.youtuberewards.network

import android.os.Handler
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.youtuberewards.YoutubeRewardsResult
import org.json.JSONException
import org.json.JSONObject

class Network {
    companion object {
        /**
         * Appended to RewardRequestData.url, so url must hold only the base with no trailing path.
         */
        private const val API_PATH = "/youtube-reward/v1/reward"

        private const val PARAM_PLAYER_ID = "playerId"
        private const val PARAM_GOOGLE_PLAY_GAMES_ID = "googlePlayGamesId"
        private const val PARAM_CHARACTER_ID = "characterId"
        private const val PARAM_WORLD_ID = "worldId"
        private const val PARAM_GAME_CODE = "GameCode"
    }

    /**
     * An empty characterId or worldId is left out of the request, while gpgPlayerId is sent even
     * when empty.
     */
    data class RewardRequestData(
        val url : String,
        val gameCode: String,
        val pid: String,
        var characterId: String = "",
        var worldId: String = "",
        var gpgPlayerId: String = ""
    )

    /**
     * A null body, one that is not JSON, or one with no resultCode gives -1, which is then reported
     * as a JSON parsing failure.
     */
    internal fun parseResultCode(jsonString: String?): Int {
        return jsonString?.let {
            try { JSONObject(it).optInt("resultCode", -1) } catch (e: JSONException) { -1 }
        } ?: -1
    }

    fun requestCheckReward(requestData: RewardRequestData, listener: (Result, Boolean) -> Unit) {
        // Despite its name, this map becomes the JSON request body at execute; GameCode is the
        // only real header added.
        val headers = hashMapOf<String, String>().apply {
            put(PARAM_PLAYER_ID, requestData.pid)
            put(PARAM_GOOGLE_PLAY_GAMES_ID, requestData.gpgPlayerId)
            if (requestData.characterId.isNotEmpty())
                put(PARAM_CHARACTER_ID, requestData.characterId)
            if (requestData.worldId.isNotEmpty())
                put(PARAM_WORLD_ID, requestData.worldId)
        }

        val url = requestData.url.plus(API_PATH)
        with (HttpAsyncTask(url, "POST")) {
            addHeader(PARAM_GAME_CODE, requestData.gameCode)
            execute(JSONObject(headers as Map<*, *>), object : HttpAsyncTask.HttpAsyncTaskListener {
                override fun onReceive(result: Result, jsonData: String?) {
                    // When the transport fails, the listener gets the original result and false,
                    // and the body is not parsed.
                    var isRewardExist = false
                    var returnResult = result

                    if (result.isSuccess) {
                        val resultCode = parseResultCode(jsonData)
                        isRewardExist = resultCode == 0

                        // A code of 0 means a reward exists, -1 means parsing failed, and any
                        // other code means no reward, carried as the detail code. Example:
                        // resultCode 3 gives RESPONSE_OK_REWARD_NOT_EXIST with detail 3.
                        returnResult = when {
                            resultCode == -1
                                -> { YoutubeRewardsResult(YoutubeRewardsResult.Response.JSON_PARSING_FAIL) }
                            isRewardExist ->
                                { YoutubeRewardsResult(YoutubeRewardsResult.Response.RESPONSE_OK_REWARD_EXIST) }
                            else ->
                                { YoutubeRewardsResult(
                                    YoutubeRewardsResult.Response.RESPONSE_OK_REWARD_NOT_EXIST.apply {
                                        setDetailCode(resultCode)
                                    }
                                ) }
                        }.result
                    }

                    // Handler() binds to the Looper of the thread running onReceive, so the
                    // listener runs later on that thread's queue, not inline. That thread needs a
                    // Looper.
                    Handler().post {
                        listener(returnResult, isRewardExist)
                    }
                }
            })
        }
    }
}
