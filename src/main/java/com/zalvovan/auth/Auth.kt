/*
 * Implements the credential flows that link a channel account to the signed-in player or switch
 * the session to the player that already owns it. fetchLinkedState combines a channel lookup on
 * the server with the locally stored connected channels and reduces them to a LinkedState and a
 * Player. The three public credential methods validate the credential and the stored session in a
 * fixed order and then call fetchLinkedState. Depending on the state, they chain link and signIn
 * network calls. Session values are read from AuthDataManager and, after a successful load,
 * written back to it. Every public listener call goes through apiCallback, while the private
 * helpers pass raw results straight to their lambdas.
 */
package com.zalvovan.auth

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionNetwork
import com.zalvovan.util.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Auth is a class that receives user authentication result or
 * provides access to the authentication information of the logged in user.
 */
class Auth {

    /**
     * Logs the public API name with its formatted parameter text, both to the API call record and
     * to debug output tagged with this class's canonical name; each public method calls it before
     * any check.
     */
    private fun apiCall(apiName: String, parameters: String) {
        Log.APICalled(apiName, parameters)
        Log.d(Auth::class.java.canonicalName, "$apiName $parameters")
    }

    /**
     * Records the result and then posts callback to the main looper instead of running it inline.
     * Listeners therefore run on the main thread, and when a public method is called on the main
     * thread its callback runs only after that method has returned, even for synchronous
     * validation failures.
     */
    private fun apiCallback(apiName: String, result: Result, callback: () -> Unit) {
        Log.APICallback(apiName, result.toString())
        Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
        Handler(Looper.getMainLooper()).post { callback() }
    }

    /**
     * Used by getCurrentPlayer, the public method that returns a value directly, to log what it
     * returns.
     */
    private fun apiReturn(apiName: String, valueString: String) {
        Log.APIReturn(apiName, valueString)
        Log.d(Auth::class.java.canonicalName, valueString)
    }

    /**
     * Defines an interface which handles the callback after link.
     */
    interface LinkListener {
        /**
         * Returns the result of the API through [Result] class.
         *
         * @param result Result of the API.
         */
        fun onLink(result: Result)
    }

    /**
     * Defines an interface which handles the callback after load.
     */
    interface LoadListener {
        /**
         * Returns the result of the API through [Result] class.
         *
         * @param result Result of the API.
         */
        fun onLoad(result: Result)
    }

    /**
     * Defines an interface which handles the callback after fetch.
     */
    interface FetchLinkedStateListener {
        /**
         * Returns the result of the API through [Result] class.
         *
         * @param result Result of the API.
         * @param linkedState Linked state for the given credential
         * @param player Information of a player.
         *               If it is null, it means that the linked state does not indicate a player.
         */
        fun onFetch(result: Result, linkedState: LinkedState, player: Player?)
    }

    /**
     * Reports how a credential relates to the current player as a LinkedState with a Player. A
     * stored match short-circuits without any network call. Otherwise the server errorCode decides
     * the state: 0 with the session's playerId gives PRESERVE_CURRENT_PLAYER, and 0 with another
     * id gives LOAD_EXIST_PLAYER. 404 gives LINK_CURRENT_PLAYER when no user id is stored for
     * channelKey, and LOAD_NEW_PLAYER otherwise. Each failure reports LinkedState.NONE with a null
     * player, and each success uses code 0.
     */
    private fun fetchLinkedState(
        context: Context, gameCode: String, playerId: String, gameToken: String, channelCode: Int, channelKey: String, userId: String,
        listener: (result: Result, linkedState: LinkedState, player: Player?) -> Unit
    ) {
        // Looks up the user id stored under this channel key in the connected-channel map; the
        // result is null when the key is absent.
        val linkedUserID: String? = getLinkedChannelID(context, channelKey)
        val region: String? = AuthDataManager.getRegion(context)
        val joinedCountryCode: String? = AuthDataManager.getJoinedCountryCode(context)
        // userId is non-blank after the public checks, so a null lookup cannot match. Example:
        // with {channelKey: "u1"} stored, userId "u1" is answered locally as
        // PRESERVE_CURRENT_PLAYER, while "u2" falls through to the server.
        if (linkedUserID == userId) {
            val result = Result(0, "Success")
            val linkedState = LinkedState.PRESERVE_CURRENT_PLAYER
            // Built entirely from the current session, with region and joined country code read
            // once before branching.
            val player = Player(
                playerId, gameToken, region, joinedCountryCode,
                AuthDataManager.getConnectedChannelsByAuthServer(context)
            )
            listener(result, linkedState, player)
            return
        }
        // Only appended to error messages, so a failure names the request it came from.
        val endPoint = "mobileauth/v2/channels/{channels}/channelKeys/{channelKeys}"
        ChannelNetwork.getChannel(
            PlatformDetails.gateWayUrl, gameCode, playerId, gameToken, channelCode, userId
        ) { networkResult: Result, resultObject: JSONObject ->
            if (!networkResult.isSuccess && networkResult.code != 65538) {
                // A failed network result is reported with code 1048580 and the network's own
                // detail code, except when its code is 65538. In that one case, control falls
                // through and the response body's errorCode is parsed instead.
                val result = Result(
                    1048580,
                    networkResult.detailCode,
                    "${networkResult.message} : ${networkResult.httpStatusCode} ($endPoint)"
                )
                listener(result, LinkedState.NONE, null)
                return@getChannel
            }
            try {
                var isSuccess = false
                var shouldLink = false
                var channelData: Triple<String, String?, String?>? = null
                // A missing errorCode defaults to -1, which is reported with the network's detail
                // code rather than as a server error.
                when (val errorCode = resultObject.optInt("errorCode", -1)) {
                    0 -> {
                        isSuccess = true
                        // parseChannelData throws JSONException when resultData, playerId or
                        // gameRegion is missing; the catch below turns that into detail code -201.
                        channelData = parseChannelData(resultObject)
                        // The channel already has an owner, and it is the current player only when
                        // the server's playerId equals the session's playerId.
                        shouldLink = channelData.first == playerId
                    }
                    // 404 is not reported as an error; it falls through to the no-owner branch
                    // below, where the stored lookup picks the state.
                    404 -> {
                        isSuccess = false
                    }
                    -1 -> {
                        val result = Result(
                            1048579,
                            networkResult.detailCode,
                            "${networkResult.message} : ${networkResult.httpStatusCode} ($endPoint)"
                        )
                        listener(result, LinkedState.NONE, null)
                        return@getChannel
                    }
                    else -> {
                        // Any other server code becomes the detail code, with the server's
                        // errorMessage in the text; for example, errorCode 500 is reported as
                        // detail code 500.
                        val errorMessage = resultObject.optString("errorMessage")
                        val result = Result(
                            1048579,
                            errorCode,
                            "errorCode : $errorCode, errorMessage : $errorMessage ($endPoint)"
                        )
                        listener(result, LinkedState.NONE, null)
                        return@getChannel
                    }
                }
                if (isSuccess) {
                    if (shouldLink) {
                        // The server confirms the channel is on the current player, so the session
                        // player is returned unchanged.
                        val result = Result(0, "Success")
                        val linkedState = LinkedState.PRESERVE_CURRENT_PLAYER
                        val player = Player(
                            playerId, gameToken, region, joinedCountryCode,
                            AuthDataManager.getConnectedChannelsByAuthServer(context)
                        )
                        listener(result, linkedState, player)
                    } else {
                        val result = Result(0, "Success")
                        val linkedState = LinkedState.LOAD_EXIST_PLAYER
                        // Carries the owning player's id, region and joined country code from the
                        // server, with no game token or connected channels. loadWithCredential
                        // later links to this id and signs in as it. channelData is set here
                        // because isSuccess is only set next to parseChannelData.
                        val player = Player(channelData?.first, null, channelData?.second, channelData?.third, null)
                        listener(result, linkedState, player)
                    }
                } else {
                    if (linkedUserID == null) {
                        // The server reports no owner and nothing is stored for this channel key,
                        // so the channel can be attached to the current player.
                        val result = Result(0, "Success")
                        val linkedState = LinkedState.LINK_CURRENT_PLAYER
                        val player = Player(
                            playerId, gameToken, region, joinedCountryCode,
                            AuthDataManager.getConnectedChannelsByAuthServer(context)
                        )
                        listener(result, linkedState, player)
                    } else {
                        // The server reports no owner, but a different user id is stored locally
                        // under this channel key, since an equal one returned early. The state
                        // therefore asks for a new player, and the returned Player has every field
                        // null.
                        val result = Result(0, "Success")
                        val linkedState = LinkedState.LOAD_NEW_PLAYER
                        val player = Player(null, null, null, null, null)
                        listener(result, linkedState, player)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                // Parse failures use detail code -201, which each public caller rewrites into its
                // own method-specific code while keeping the message.
                val result = Result(
                    1048579,
                    -201,
                    "${e.message} ($endPoint)"
                )
                listener(result, LinkedState.NONE, null)
            }
        }
    }

    /**
     * Returns a Android ID of device.
     *
     * @param context The context.
     * @return Android Id of device.
     */
    @SuppressLint("HardwareIds")
    internal fun getAndroidID(context: Context): String? {
        // Reads Settings.Secure.ANDROID_ID through the application context. The nullable result is
        // passed as is to the sign-in and link requests.
        return Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Returns the user id linked to the given channel key from [AuthDataManager.getConnectedChannelsByAuthServer]
     *
     * @param context The context.
     * @param channelAndUserId Channel key to look up.
     * @return User id, or null if none is stored.
     */
    private fun getLinkedChannelID(context: Context, channelAndUserId: String): String? {
        // An absent key, a key mapped to null and a null map all return null.
        val connectedChannelsMap = AuthDataManager.getConnectedChannelsByAuthServer(context)
        return if (connectedChannelsMap != null && connectedChannelsMap.containsKey(channelAndUserId)) {
            connectedChannelsMap[channelAndUserId]
        } else {
            null
        }
    }

    /**
     * Links a channel account to a player.
     *
     * @param gameCode GameCode which an app have.
     * @param serverPlayerId Player id of the session that requests the link.
     * @param playerId Device key of the session that requests the link.
     * @param gameToken Game token of the session that requests the link.
     * @param linkPlayerId Player id to link the channel account to.
     * @param channelCode Channel code about provider of account.
     * @param authParams Auth parameters about account.
     * @param androidId Android id which android device has.
     * @param listener Listener for link. Returns a result of link.
     */
    fun link(
        gameCode: String, serverPlayerId: String, playerId: String, gameToken: String, linkPlayerId: String,
        channelCode: Int, authParams: Map<String, Any>, androidId: String?,
        listener: (result: Result) -> Unit
    ) {
        // The network layer takes String values, so each auth parameter is converted with
        // toString: 42 becomes "42" and true becomes "true".
        val convertedAuthParams: MutableMap<String, String> = HashMap()
        for ((key, value) in authParams) {
            convertedAuthParams[key] = value.toString()
        }
        val endPoint = "mobileauth/v2/players/{playerID}/channels/{channels}"
        // serverPlayerId, playerId and gameToken identify the requesting session, and linkPlayerId
        // is the player the channel is attached to. Callers pass the session's own id for a plain
        // link and the owner's id in the LOAD_EXIST_PLAYER path.
        ChannelNetwork.setChannel(
            PlatformDetails.gateWayUrl, gameCode, serverPlayerId, playerId, gameToken, channelCode, linkPlayerId, androidId, convertedAuthParams
        ) { networkResult: Result, resultObject: JSONObject ->
            if (!networkResult.isSuccess && networkResult.code != 65538) {
                // Same failure rule as fetchLinkedState: a failed network result other than code
                // 65538 is reported with code 1048580.
                val result = Result(
                    1048580,
                    networkResult.detailCode,
                    "${networkResult.message} : ${networkResult.httpStatusCode} ($endPoint)"
                )
                listener(result)
                return@setChannel
            }
            try {
                // A missing errorCode defaults to -1, as in signIn and fetchLinkedState, and is
                // reported through the -1 branch.
                when (val errorCode = resultObject.optInt("errorCode", -1)) {
                    0 -> {
                        // Success only reports code 0; nothing is stored here, and callers update
                        // AuthDataManager themselves.
                        val result = Result(0, "Success")
                        listener(result)
                    }
                    -1 -> {
                        val result = Result(
                            1048579,
                            networkResult.detailCode,
                            "${networkResult.message} : ${networkResult.httpStatusCode} ($endPoint)"
                        )
                        listener(result)
                    }
                    else -> {
                        // The server's errorCode becomes the detail code and its errorMessage the
                        // text.
                        val errorMessage = resultObject.optString("errorMessage")
                        val result = Result(
                            1048579,
                            errorCode,
                            "errorCode : $errorCode, errorMessage : $errorMessage ($endPoint)"
                        )
                        listener(result)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                val result = Result(
                    1048579,
                    -201,
                    "${e.message} ($endPoint)"
                )
                listener(result)
            }
        }
    }

    /**
     * Collects connected channels from a player JSON object. It keeps every key that contains the
     * case-sensitive substring "Key", except deviceKey, whose string value is non-blank. Example:
     * {"deviceKey":"D1","aKey":"x","bKey":" ","gameRegion":"r"} yields {"aKey":"x"}. The map is
     * mutable so loadWithCredential can add the channel it just linked.
     */
    fun makeConnectedChannelsFromPlayer(player: JSONObject): MutableMap<String, String> {
        val connectedChannels: MutableMap<String, String> = HashMap()
        for (key in player.keys()) {
            if (key != null && !key.isBlank() && key.contains("Key")) {
                if (key != "deviceKey") {
                    // Read outside the try below, so a JSONException from getString leaves this
                    // method.
                    val value = player.getString(key)
                    if (value != null && !value.isBlank()) {
                        try {
                            connectedChannels[key] = value
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        return connectedChannels
    }

    /**
     * Parses JSONObject and returns [Triple] with its values.
     *
     * @param resultObject Result object from the channel API.
     * @return [Triple] with its values in order as below.
     *   - [String] player id.
     *   - [String] region in JSONObject.
     *   - [String] joined country code in JSONObject.
     */
    private fun parseChannelData(resultObject: JSONObject): Triple<String, String?, String?> {
        // getJSONObject and getString throw JSONException when resultData, playerId or gameRegion
        // is absent. joinedCountryCode falls back to an empty string, so the third element is not
        // null even though its type allows it.
        val resultData = resultObject.getJSONObject("resultData")
        val playerId = resultData.getString("playerId")
        val region = resultData.getString("gameRegion")
        val joinedCountryCode = resultData.optString("joinedCountryCode", "")
        return Triple(playerId, region, joinedCountryCode)
    }

    /**
     * Signs in to the game server.
     *
     * @param gameCode GameCode which an app have.
     * @param playerId Player id which every user has.
     * @param deviceKey DeviceKey of the player.
     * @param androidId Android id which android device has.
     * @param countryCode Country code of the device.
     * @param advertisingId Google advertising ID
     * @param listener Listener for signIn. Returns a result of signIn.
     */
    fun signIn(
        gameCode: String, playerId: String, deviceKey: String, androidId: String?, countryCode: String?, advertisingId: String?,
        listener: (result: Result, gameToken: String, player: JSONObject, cipherKeyList: JSONArray?) -> Unit
    ) {
        // Only used to tag error messages.
        val endPoint = "/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken"
        // playerId and deviceKey identify the session to sign in. loadWithCredential calls this
        // both with freshly generated ids and with an existing owner's id.
        SessionNetwork.signIn(
            PlatformDetails.gateWayUrl,
            playerId, deviceKey, gameCode, androidId, countryCode, advertisingId
        ) { networkResult: Result, resultObject: JSONObject ->
            if (!networkResult.isSuccess && networkResult.code != 65538) {
                val result = Result(
                    1048580,
                    networkResult.detailCode,
                    "${networkResult.message} : ${networkResult.httpStatusCode} ($endPoint)"
                )
                // Each failure hands back an empty token and an empty JSONObject so the lambda's
                // non-null parameters are filled; callers must check the Result before using them.
                listener(result, "", JSONObject(), null)
                return@signIn
            }
            try {
                val errorCode = resultObject.optInt("errorCode", -1)
                when (errorCode) {
                    0 -> {
                        // A successful response must contain resultData.player and
                        // resultData.accessToken, and a missing one is reported as -201.
                        // cipherKeyList is optional and arrives as null when absent.
                        val resultData = resultObject.getJSONObject("resultData")
                        val player = resultData.getJSONObject("player")
                        val gameToken = resultData.getString("accessToken")
                        val cipherKeyList = resultData.optJSONArray("cipherKeyList")
                        val result = Result(0, "Success")
                        listener(result, gameToken, player, cipherKeyList)
                    }
                    403 -> {
                        val errorCause = resultObject.optString("errorCause")
                        // 403 is reported with detail code -206, and the message is only the
                        // server's errorCause.
                        val result = Result(1048577, -206, errorCause)
                        listener(result, "", JSONObject(), null)
                    }
                    410 -> {
                        val errorMessage = resultObject.optString("errorMessage")
                        // 410 maps to detail code -205. Both 403 and 410 use code 1048577 rather
                        // than 1048579, and loadWithCredential keeps that code when it remaps
                        // them.
                        val result = Result(
                            1048577,
                            -205,
                            "errorCode : $errorCode, errorMessage : $errorMessage ($endPoint)"
                        )
                        listener(result, "", JSONObject(), null)
                    }
                    -1 -> {
                        val result = Result(
                            1048579,
                            networkResult.detailCode,
                            "${networkResult.message} : ${networkResult.httpStatusCode} ($endPoint)"
                        )
                        listener(result, "", JSONObject(), null)
                    }
                    else -> {
                        val errorMessage = resultObject.optString("errorMessage")
                        // Any other server code passes through as the detail code.
                        val result = Result(
                            1048579,
                            errorCode,
                            "resultCode : $errorCode, errorMessage : $errorMessage ($endPoint)"
                        )
                        listener(result, "", JSONObject(), null)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                val result = Result(
                    1048579, -201,
                    "${e.message} ($endPoint)"
                )
                listener(result, "", JSONObject(), null)
            }
        }
    }

    /* Public Methods */
    /**
     * Fetch a linked state with credential. You can fetch a linked state with this API.
     *
     * @param context The context
     * @param credential [Credential] Credential value to be linked. The role of credential is to identify a player when using ZalvoVan services.
     * @param listener [FetchLinkedStateListener] [Auth.FetchLinkedStateListener] Callback listener of the API {@link FetchLinkedStateListener}.
     */
    fun fetchLinkedStateWithCredential(context: Context, credential: Credential, listener: FetchLinkedStateListener) {
        // Checks run in a fixed order: channelCode, channelKey, userID, then gameCode, playerID,
        // deviceKey and gameToken. Only the first failure is reported, with code 1048578, its own
        // detail code in the -2001xxx range and LinkedState.NONE.
        val apiName = "Auth.fetchLinkedStateWithCredential"
        apiCall(apiName, "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener")

        val channelCode = credential.channelCode
        // channelCode 0 is accepted; only negative values are rejected.
        if (channelCode < 0) {
            val result = Result(
                1048578, -2001101,
                "credential.channelCode must be greater than or equal to 0."
            )
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }
        val channelKey = credential.channelKey
        // isNullOrBlank rejects null, empty and whitespace-only keys such as "  ".
        if (channelKey.isNullOrBlank()) {
            val result = Result(
                1048578, -2001102,
                "credential.channelKey is null or empty."
            )
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }
        val userID = credential.userID
        if (userID.isNullOrBlank()) {
            val result = Result(
                1048578, -2001103,
                "credential.userID is null or empty."
            )
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }

        // gameCode and playerID come from session creation, and deviceKey and gameToken from
        // sign-in; these checks stop before any network request.
        val gameCode: String? = Configuration.getGameCode()
        if (gameCode.isNullOrBlank()) {
            val result = Result(
                1048578, -2001004,
                "gameCode is null or empty. try again after createSession."
            )
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }
        val playerID: String? = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val result = Result(
                1048578, -2001001,
                "playerID is null or empty. try again after createSession."
            )
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }
        // deviceKey is required even though fetchLinkedState does not take it, so fetch needs a
        // signed-in session just like link and load.
        val deviceKey: String? = AuthDataManager.getDeviceKey(context)
        if (deviceKey.isNullOrBlank()) {
            val result = Result(
                1048578, -2001002,
                "deviceKey is null or empty. try again after signIn."
            )
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }
        val gameToken: String? = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val result = Result(
                1048578, -2001003,
                "gameToken is null or empty. try again after signIn."
            )
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }

        // Smart casts from the checks above let the non-null values pass straight to
        // fetchLinkedState.
        fetchLinkedState(context, gameCode, playerID, gameToken, channelCode, channelKey, userID) {
                result: Result, linkedState: LinkedState, player: Player? ->
            Log.d("Auth.loadWithCredential", "fetchResult: $result, linkedState: $linkedState, player: $player")
            // Only parse failures are remapped, to 1048579 with -2001201, keeping the message.
            // Every other result, success or failure, reaches the listener unchanged along with
            // its state and player.
            if (result.detailCode == -201) {
                val result1 = Result(
                    1048579, -2001201, result.message
                )
                apiCallback(apiName, result1) {
                    listener.onFetch(result1, linkedState, player)
                }
            } else {
                apiCallback(apiName, result) {
                    listener.onFetch(result, linkedState, player)
                }
            }
        }
    }

    /**
     * Returns current user information.
     *
     * @param context The context
     * @return Current player's information.
     */
    fun getCurrentPlayer(context: Context): Player {
        // Reads the stored session values without any checks and rebuilds the Player on every
        // call.
        val apiName = "Auth.getCurrentPlayer"
        apiCall(apiName, "Parameters\ncontext : $context")

        val player = Player(
            AuthDataManager.getPlayerID(context), AuthDataManager.getGameToken(context), AuthDataManager.getRegion(context),
            AuthDataManager.getJoinedCountryCode(context),
            AuthDataManager.getConnectedChannelsByAuthServer(context)
        )
        apiReturn(apiName, player.toString())

        return player
    }

    /**
     * Link with credential. You can allow that a user links with another credential.
     *
     * @param context The context
     * @param credential Credential value to be linked. The role of credential is to identify a player when using ZalvoVan services.
     * @param listener Callback listener of the API {@link LinkListener}.
     */
    fun linkWithCredential(context: Context, credential: Credential, listener: LinkListener) {
        // Same check order as fetchLinkedStateWithCredential, with detail codes in the -2002xxx
        // range.
        val apiName = "Auth.linkWithCredential"
        apiCall(apiName, "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener")

        val channelCode = credential.channelCode
        if (channelCode < 0) {
            val result = Result(
                1048578, -2002101,
                "credential.channelCode must be greater than or equal to 0."
            )
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }
        val channelKey = credential.channelKey
        if (channelKey.isNullOrBlank()) {
            val result = Result(
                1048578, -2002102,
                "credential.channelKey is null or empty."
            )
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }
        val userID = credential.userID
        if (userID.isNullOrBlank()) {
            val result = Result(
                1048578, -2002103,
                "credential.userID is null or empty."
            )
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }
        // The auth parameters are copied with toMap before the asynchronous requests start.
        val authParams: Map<String, Any> = credential.authParams.toMap()

        val gameCode: String? = Configuration.getGameCode()
        if (gameCode.isNullOrBlank()) {
            val result = Result(
                1048578, -2002004,
                "gameCode is null or empty. try again after createSession."
            )
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }
        val playerID: String? = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val result = Result(
                1048578, -2002001,
                "playerID is null or empty. try again after createSession."
            )
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }
        val deviceKey: String? = AuthDataManager.getDeviceKey(context)
        if (deviceKey.isNullOrBlank()) {
            val result = Result(
                1048578, -2002002,
                "deviceKey is null or empty. try again after signIn."
            )
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }
        val gameToken: String? = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val result = Result(
                1048578, -2002003,
                "gameToken is null or empty. try again after signIn."
            )
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }

        // A link request is sent only after fetchLinkedState shows the channel can go to the
        // current player.
        fetchLinkedState(
            context, gameCode, playerID, gameToken,
            channelCode, channelKey, userID
        ) { result: Result, linkedState: LinkedState, player: Player? ->
            Log.d("Auth.loadWithCredential", "fetchResult: $result, linkedState: $linkedState, player: $player")
            // Parse failures become 1048579 with -2002201; other failures pass through unchanged.
            if (!result.isSuccess) {
                if (result.detailCode == -201) {
                    val result1 = Result(
                        1048579, -2002201, result.message
                    )
                    apiCallback(apiName, result1) {
                        listener.onLink(result1)
                    }
                } else {
                    apiCallback(apiName, result) {
                        listener.onLink(result)
                    }
                }
                return@fetchLinkedState
            }
            when (linkedState) {
                // This is the only state that continues to the link request below; the empty
                // branch simply leaves the when.
                LinkedState.LINK_CURRENT_PLAYER -> { }
                LinkedState.PRESERVE_CURRENT_PLAYER -> {
                    // The channel is already on this player, so success is reported with the state
                    // name in the message and no link request is sent.
                    val result1 = Result(
                        0, "Success : ${linkedState.name}"
                    )
                    apiCallback(apiName, result1) {
                        listener.onLink(result1)
                    }
                    return@fetchLinkedState
                }
                else -> {
                    // Any other state, such as LOAD_EXIST_PLAYER or LOAD_NEW_PLAYER, ends here
                    // with detail code -2002203.
                    val result1 = Result(
                        1048577, -2002203, "Unable to link to current player. : ${linkedState.name}"
                    )
                    apiCallback(apiName, result1) {
                        listener.onLink(result1)
                    }
                    return@fetchLinkedState
                }
            }

            val androidId = getAndroidID(context)
            // The session's playerID serves as both requester and link target, with deviceKey in
            // the playerId slot.
            link(
                gameCode, playerID, deviceKey, gameToken, playerID, channelCode, authParams, androidId
            ) { linkResult: Result ->
                if (!linkResult.isSuccess) {
                    if (linkResult.detailCode == -201) {
                        val result1 = Result(
                            1048579, -2002201, linkResult.message
                        )
                        apiCallback(apiName, result1) {
                            listener.onLink(result1)
                        }
                    } else {
                        apiCallback(apiName, linkResult) {
                            listener.onLink(linkResult)
                        }
                    }
                    return@link
                }

                // The channelKey and userID pair is handed to AuthDataManager, and session event 4
                // sent, only after a successful link; nothing is stored on failure.
                AuthDataManager.addConnectedChannelsByAuthServer(context, channelKey, userID)
                AuthDataManager.sendSessionEvent(4)

                apiCallback(apiName, linkResult) {
                    listener.onLink(linkResult)
                }
            }
        }
    }

    /**
     * Load with credential. You can allow that a user load with another credential.
     *
     * @param context The context
     * @param credential Credential value to be loaded. The role of credential is to identify a player when using ZalvoVan services.
     * @param listener Callback listener of the API {@link LoadListener}.
     */
    fun loadWithCredential(context: Context, credential: Credential, listener: LoadListener) {
        // Checks mirror the other credential methods, with detail codes in the -2003xxx range.
        // After fetchLinkedState, LOAD_NEW_PLAYER and LOAD_EXIST_PLAYER switch the session to
        // another player, and PRESERVE_CURRENT_PLAYER reports success without any request. Every
        // other state fails with -2003203.
        val apiName = "Auth.loadWithCredential"
        apiCall(apiName, "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener")

        val channelCode = credential.channelCode
        if (channelCode < 0) {
            val result = Result(
                1048578, -2003101,
                "credential.channelCode must be greater than or equal to 0."
            )
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }
        val channelKey = credential.channelKey
        if (channelKey.isNullOrBlank()) {
            val result = Result(
                1048578, -2003102,
                "credential.channelKey is null or empty."
            )
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }
        val userID = credential.userID
        if (userID.isNullOrBlank()) {
            val result = Result(
                1048578, -2003103,
                "credential.userID is null or empty."
            )
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }
        val authParams: Map<String, Any> = credential.authParams.toMap()

        val gameCode: String? = Configuration.getGameCode()
        if (gameCode.isNullOrBlank()) {
            val result = Result(
                1048578, -2003004,
                "gameCode is null or empty. try again after createSession."
            )
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }
        val playerID: String? = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val result = Result(
                1048578, -2003001,
                "playerID is null or empty. try again after createSession."
            )
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }
        val deviceKey: String? = AuthDataManager.getDeviceKey(context)
        if (deviceKey.isNullOrBlank()) {
            val result = Result(
                1048578, -2003002,
                "deviceKey is null or empty. try again after signIn."
            )
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }
        val gameToken: String? = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val result = Result(
                1048578, -2003003,
                "gameToken is null or empty. try again after signIn."
            )
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }

        fetchLinkedState(
            context, gameCode, playerID, gameToken,
            channelCode, channelKey, userID
        ) { result: Result, linkedState: LinkedState, player: Player? ->
            Log.d("Auth.loadWithCredential", "fetchResult: $result, linkedState: $linkedState, player: $player")
            if (!result.isSuccess) {
                // Parse failures become -2003201, the same code used for the later sign-in and
                // link steps.
                if (result.detailCode == -201) {
                    val result1 = Result(
                        1048579, -2003201, result.message
                    )
                    apiCallback(apiName, result1) {
                        listener.onLoad(result1)
                    }
                } else {
                    apiCallback(apiName, result) {
                        listener.onLoad(result)
                    }
                }
                return@fetchLinkedState
            }
            when (linkedState) {
                LinkedState.LOAD_NEW_PLAYER -> {
                    // signIn needs the advertising id, so the whole new-player chain runs inside
                    // this callback.
                    Utils.getAdvertisingId(context, object : Utils.AdvertisingIdCallback {
                        override fun onReceived(advertisingId: String) {
                            // Each id is a fresh random UUID with its dashes removed, uppercased
                            // with a fixed locale. For example,
                            // "0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d" becomes
                            // "0A1B2C3D4E5F6A7B8C9D0E1F2A3B4C5D", 32 characters. The first id
                            // becomes the player id and the second the device key.
                            val newServerPlayerId = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)
                            val newPlayerId = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)
                            val androidId = getAndroidID(context)
                            val countryCode = PlatformDetails.getCountryCode(context)

                            // Sign-in runs before link because the link request needs the game
                            // token this call returns for the new player.
                            signIn(
                                gameCode, newServerPlayerId, newPlayerId, androidId, countryCode, advertisingId
                            ) { signInResult: Result, newGameToken: String, newPlayer: JSONObject, cipherKeyList: JSONArray? ->
                                Log.d("Auth.loadWithCredential", "signInResult: $signInResult")
                                if (!signInResult.isSuccess) {
                                    // Sign-in failures are remapped to load codes, keeping the
                                    // message. -201 and -204 become 1048579 with -2003201 and
                                    // -2003204, and -206 and -205 become 1048577 with -2003206 and
                                    // -2003205. Any other failure passes through.
                                    when (signInResult.detailCode) {
                                        -201 -> {
                                            val result1 = Result(
                                                1048579, -2003201, signInResult.message
                                            )
                                            apiCallback(apiName, result1) {
                                                listener.onLoad(result1)
                                            }
                                        }
                                        -206 -> {
                                            val result1 = Result(
                                                1048577, -2003206, signInResult.message
                                            )
                                            apiCallback(apiName, result1) {
                                                listener.onLoad(result1)
                                            }
                                        }
                                        -205 -> {
                                            val result1 = Result(
                                                1048577, -2003205, signInResult.message
                                            )
                                            apiCallback(apiName, result1) {
                                                listener.onLoad(result1)
                                            }
                                        }
                                        -204 -> {
                                            val result1 = Result(
                                                1048579, -2003204, signInResult.message
                                            )
                                            apiCallback(apiName, result1) {
                                                listener.onLoad(result1)
                                            }
                                        }
                                        else -> {
                                            apiCallback(apiName, signInResult) {
                                                listener.onLoad(signInResult)
                                            }
                                            return@signIn
                                        }
                                    }
                                    return@signIn
                                }

                                // The new player links the channel to itself, authenticated by the
                                // token just issued.
                                link(
                                    gameCode, newServerPlayerId, newPlayerId, newGameToken, newServerPlayerId,
                                    channelCode, authParams, androidId
                                ) { linkResult: Result ->
                                    Log.d("Auth.loadWithCredential", "linkResult: $linkResult")
                                    if (!linkResult.isSuccess) {
                                        when (linkResult.detailCode) {
                                            -201 -> {
                                                val result1 = Result(
                                                    1048579, -2003201, linkResult.message
                                                )
                                                apiCallback(apiName, result1) {
                                                    listener.onLoad(result1)
                                                }
                                            }
                                            else -> {
                                                apiCallback(apiName, linkResult) {
                                                    listener.onLoad(linkResult)
                                                }
                                            }
                                        }
                                        return@link
                                    }

                                    // Nothing is stored before this point, so a failed sign-in or
                                    // link leaves the previous session values as they were. The
                                    // connected channels come from the sign-in player object plus
                                    // the channel just linked, and worldID is cleared.
                                    AuthDataManager.set(
                                        context, mapOf(
                                            "playerID" to newServerPlayerId,
                                            "deviceKey" to newPlayerId,
                                            "region" to newPlayer.optString("gameRegion", null),
                                            "joinedCountryCode" to newPlayer.optString("joinedCountryCode", null),
                                            "gameToken" to newGameToken,
                                            "cipherKeyList" to cipherKeyList,
                                            "connectedChannelsByAuthServer" to makeConnectedChannelsFromPlayer(newPlayer).apply {
                                                put(channelKey, userID)
                                            },
                                            "worldID" to null
                                        )
                                    )

                                    // Session event 2 follows the switch, and the listener then
                                    // receives the link result.
                                    AuthDataManager.sendSessionEvent(2)

                                    apiCallback(apiName, linkResult) {
                                        listener.onLoad(linkResult)
                                    }
                                }
                            }
                        }
                    })
                }
                LinkedState.LOAD_EXIST_PLAYER -> {
                    val androidId = getAndroidID(context)

                    // Links the channel using the current session's credentials but with the
                    // owner's id as target; the id falls back to an empty string when the player
                    // is null.
                    link(
                        gameCode, playerID, deviceKey, gameToken, player?.playerID ?: "",
                        channelCode, authParams, androidId
                    ) { linkResult: Result ->
                        Log.d("Auth.loadWithCredential", "linkResult: $linkResult")
                        if (!linkResult.isSuccess) {
                            when (linkResult.detailCode) {
                                -201 -> {
                                    val result1 = Result(
                                        1048579, -2003201, linkResult.message
                                    )
                                    apiCallback(apiName, result1) {
                                        listener.onLoad(result1)
                                    }
                                }
                                else -> {
                                    apiCallback(apiName, linkResult) {
                                        listener.onLoad(linkResult)
                                    }
                                }
                            }
                            return@link
                        }

                        // Sign-in runs only after a successful link, reusing the current deviceKey
                        // with the owner's id so the session moves to that player.
                        Utils.getAdvertisingId(context, object : Utils.AdvertisingIdCallback {
                            override fun onReceived(advertisingId: String) {
                                val countryCode = PlatformDetails.getCountryCode(context)

                                signIn(
                                    gameCode, player?.playerID ?: "", deviceKey, androidId, countryCode, advertisingId
                                ) { signInResult: Result, newGameToken: String, newPlayer: JSONObject, cipherKeyList: JSONArray? ->
                                    Log.d("Auth.loadWithCredential", "signInResult: $signInResult")
                                    if (!signInResult.isSuccess) {
                                        // Same remapping as the new-player path.
                                        when (signInResult.detailCode) {
                                            -201 -> {
                                                val result1 = Result(
                                                    1048579, -2003201, signInResult.message
                                                )
                                                apiCallback(apiName, result1) {
                                                    listener.onLoad(result1)
                                                }
                                            }
                                            -206 -> {
                                                val result1 = Result(
                                                    1048577, -2003206, signInResult.message
                                                )
                                                apiCallback(apiName, result1) {
                                                    listener.onLoad(result1)
                                                }
                                            }
                                            -205 -> {
                                                val result1 = Result(
                                                    1048577, -2003205, signInResult.message
                                                )
                                                apiCallback(apiName, result1) {
                                                    listener.onLoad(result1)
                                                }
                                            }
                                            -204 -> {
                                                val result1 = Result(
                                                    1048579, -2003204, signInResult.message
                                                )
                                                apiCallback(apiName, result1) {
                                                    listener.onLoad(result1)
                                                }
                                            }
                                            else -> {
                                                apiCallback(apiName, signInResult) {
                                                    listener.onLoad(signInResult)
                                                }
                                                return@signIn
                                            }
                                        }
                                        return@signIn
                                    }

                                    // Unlike the new-player path, the map has no deviceKey entry,
                                    // and the connected channels are only those in the sign-in
                                    // response. shownTermsOfService is set to "TRUE" and worldID
                                    // is cleared.
                                    AuthDataManager.set(
                                        context,  mapOf(
                                            "playerID" to (player?.playerID ?: ""),
                                            "region" to newPlayer.optString("gameRegion", null),
                                            "joinedCountryCode" to newPlayer.optString("joinedCountryCode", null),
                                            "gameToken" to newGameToken,
                                            "cipherKeyList" to cipherKeyList,
                                            "connectedChannelsByAuthServer" to makeConnectedChannelsFromPlayer(newPlayer),
                                            "worldID" to null,
                                            "shownTermsOfService" to "TRUE"
                                        )
                                    )

                                    // Session events 1 and 3 are sent in this order before the
                                    // listener receives the link result.
                                    AuthDataManager.sendSessionEvent(1)
                                    AuthDataManager.sendSessionEvent(3)

                                    apiCallback(apiName, linkResult) {
                                        listener.onLoad(linkResult)
                                    }
                                }
                            }
                        })
                    }
                }
                LinkedState.PRESERVE_CURRENT_PLAYER -> {
                    // The credential already belongs to the current player, so success is reported
                    // with the state name in the message and no network request is made.
                    val result1 = Result(
                        0, "Success : ${linkedState.name}"
                    )
                    apiCallback(apiName, result1) {
                        listener.onLoad(result1)
                    }
                }
                else -> {
                    // LINK_CURRENT_PLAYER also lands here, so load does not attach a channel that
                    // has no owner.
                    val result1 = Result(
                        1048577, -2003203, "Unable to load player. : ${linkedState.name}"
                    )
                    apiCallback(apiName, result1) {
                        listener.onLoad(result1)
                    }
                }
            }
        }
    }
    /* Public Methods end */
}
