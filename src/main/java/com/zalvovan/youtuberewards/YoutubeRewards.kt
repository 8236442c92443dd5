/*
 * Checks, through a lazily created singleton, whether the current player has earned a YouTube
 * reward. checkReward validates the session, the activity, the game code, the sign-in token and
 * the Google client id in that order. It then starts a GPG sign-in, and the ResultReceiver takes
 * the returned GPG player id and adds it to the request data before calling
 * Network.requestCheckReward. Every outcome except the busy reply goes through sendCallback, which
 * clears mIsWorking, so a second check can start only after the current one has reported back.
 */
package com.zalvovan.youtuberewards

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import androidx.annotation.Keep

import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.base.PlatformDetails
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.util.Utils
import com.zalvovan.youtuberewards.YoutubeRewardsResult.Response
import com.zalvovan.youtuberewards.activity.GPGSignInActivity
import com.zalvovan.youtuberewards.log.LogManager
import com.zalvovan.youtuberewards.network.Network
import com.zalvovan.youtuberewards.network.Network.RewardRequestData

class YoutubeRewards private constructor() {

    @Keep
    companion object {
        private var INSTANCE: YoutubeRewards? = null
        private const val KEY_NM_CHARACTER_ID = "NMCharacterID"
        private const val KEY_CHANNEL_GOOGLE_SIGN_IN = "GoogleSignIn"
        private const val KEY_CHANNEL_GOOGLE_PLUS = "GooglePlus"
        private const val KEY_GOOGLE_CLIENT_ID = "google.client.id"

        @JvmStatic
        val instance: YoutubeRewards
            get() {
                // The unsynchronized read is the fast path; the second null check inside the lock
                // ensures that only one instance is created when threads race.
                if (INSTANCE == null) {
                    return synchronized(this) {
                        INSTANCE ?: let {
                            INSTANCE = YoutubeRewards()
                            INSTANCE!!
                        }
                    }
                } else {
                    return INSTANCE!!
                }
            }
    }

    interface RewardListener {
        fun onReward(result: Result, rewarded: Boolean)
    }

    /**
     * Set at the start of checkReward and cleared only by sendCallback; reads and writes are not
     * synchronized.
     */
    private var mIsWorking = false

    private fun sendCallback(listener: RewardListener, responseCode: Response, rewarded: Boolean = false) {
        sendCallback(listener, YoutubeRewardsResult(responseCode).result, rewarded)
    }

    private fun sendCallback(listener: RewardListener, result: Result, rewarded: Boolean = false) {
        // The listener runs before the flag is cleared, so checkReward called from inside onReward
        // still gets ALREADY_WORKING.
        listener.onReward(result, rewarded)
        mIsWorking = false
    }

    private val characterId: String
        get() {
            // Empty string when no character id is cached.
            val nmCookie = NetworkExtensionCache.getInstance().get(KEY_NM_CHARACTER_ID)
            return nmCookie ?: ""
        }

    private fun getClientID(activity: Activity): String {
        val clientID = Utils.getMetaDataString(activity, KEY_GOOGLE_CLIENT_ID)
        return clientID ?: ""
    }

    private val gameCode: String
        get() {
            return ConfigurationImpl.getInstance().gameCode ?: ""
        }

    private val gateWayUrl: String
        get() {
            return PlatformDetails.gateWayUrl
        }

    private val pId: String
        get() {
            return SessionImpl.getInstance().playerID ?: ""
        }

    private val worldId: String
        get() {
            return Session.getInstance().world ?: ""
        }

    private val isConnectedToGoogle: Boolean
        get() {
            // The GooglePlus channel is checked first; a non-empty id on either GooglePlus or
            // GoogleSignIn counts as connected.
            val channelId = ChannelManager.getInstance().getChannelID(KEY_CHANNEL_GOOGLE_PLUS)
            return if (channelId.isNullOrEmpty()) {
                !ChannelManager.getInstance().getChannelID(KEY_CHANNEL_GOOGLE_SIGN_IN).isNullOrEmpty()
            } else {
                true
            }
        }

    fun checkReward(listener: RewardListener) {
        if (mIsWorking) {
            // This goes straight to the listener instead of through sendCallback, so the running
            // check keeps its busy flag.
            listener.onReward(YoutubeRewardsResult(Response.ALREADY_WORKING).result, false)
            return
        }
        mIsWorking = true
        val session = Session.getInstance()
        val activity = ActivityManager.getInstance().activity
        if (session == null || activity == null) {
            sendCallback(listener, Response.NOT_CALLED_CREATED_SESSION)
            return
        }

        val gameCode = gameCode
        if (gameCode.isNullOrEmpty()) {
            sendCallback(listener, Response.EMPTY_GAME_CODE)
            return
        }

        // The version log runs after the game code check but before the sign-in check, so it is
        // sent even for players who are not signed in.
        LogManager().checkAndSendVersion(activity, gameCode)

        if (session.gameToken.isNullOrEmpty()) {
            sendCallback(listener, Response.NOT_SIGNED_IN)
            return
        }

        val googleClientId = getClientID(activity)
        if (googleClientId.isNullOrEmpty()) {
            sendCallback(listener, Response.EMPTY_GOOGLE_CLIENT_ID)
            return
        }

        // These values are read once, before the asynchronous sign-in, so the request uses the
        // state from the moment the call began.
        val pId = pId
        val gateWayUrl = gateWayUrl
        val isConnectedToGoogle = isConnectedToGoogle

        // gpgPlayerId is not known yet; it is filled in after sign-in.
        val data = RewardRequestData(gateWayUrl, gameCode, pId, characterId, worldId)

        // The Handler on the activity's main looper makes onReceiveResult run on the main thread.
        val resultReceiver = object : ResultReceiver(Handler(activity.mainLooper)) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                super.onReceiveResult(resultCode, resultData)
                // Only result code 0 together with a bundle counts as success.
                if (resultCode == 0 && resultData !== null) {
                    // A missing key gives an empty player id, which is still sent on.
                    val gpgPlayerId = resultData.getString("gpg_player_id", "")
                    data.gpgPlayerId = gpgPlayerId

                    Network().requestCheckReward(data) { result, rewarded ->
                        sendCallback(listener, result, rewarded)
                    }

                } else {
                    // On failure the bundle's serialized Response is reported, falling back to
                    // UNKNOWN_ERROR when the entry or the bundle itself is missing.
                    resultData?.let { resultDataNonNull ->
                        val responseCode = resultDataNonNull.getSerializable("response") as Response?
                                ?: Response.UNKNOWN_ERROR
                        sendCallback(listener, responseCode)
                    } ?: sendCallback(listener, Response.UNKNOWN_ERROR)
                }
            }
        }
        // The Google connection state is read before sign-in and passed to the sign-in activity
        // along with the receiver.
        GPGSignInActivity.signIn(activity, googleClientId, isConnectedToGoogle, resultReceiver)
    }
}
