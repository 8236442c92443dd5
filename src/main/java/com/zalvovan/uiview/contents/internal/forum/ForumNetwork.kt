/*
 * Queries the forum servers over HTTP for an official cafe id and for whether a notice exists,
 * sending session data as a Cookie header. getCookie builds the required base cookie, and
 * getExtensionCookie adds optional fields to it. getCafeId hands its outcome to a callback as a
 * WebViewResult, while updateNoticeExist stores its outcome in this object's internal fields and
 * then runs its callback. The two Sync methods route these callbacks through WebViewUtil.toSync.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.net.Uri

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.util.Utils

import java.security.InvalidParameterException
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

object ForumNetwork {

    private val TAG = ForumNetwork::class.java.name

    private const val SUCCESS = "SUCCESS"

    /**
     * Every error result here comes from this factory, built with ForumGlobal.contentsCode; only
     * getCafeId's success case builds a WebViewResult directly.
     */
    private val resultFactory = WebViewResult.Factory(ForumGlobal.contentsCode)

    /**
     * Becomes true after the first response whose code is 0 and is never reset here, so it tells
     * whether noticeExist and noticeExistCafeId were ever filled from the server.
     */
    internal var isInitNoticeExist = false
    internal var noticeExist = false

    /**
     * Stays -1 until a notice response parses, then keeps the last parsed code, even a non-zero
     * one that left the other notice fields unchanged.
     */
    internal var noticeExistReturnCode = -1
    internal var noticeExistCafeId = ""

    /**
     * Requests forumServerUrl plus cafe/officialCafeId and gives onGetCafeId one WebViewResult per
     * request; an empty server URL yields code 2 at once with no request.
     */
    private fun getCafeId(onGetCafeId: (WebViewResult) -> Unit) {
        if (ForumConfig.forumServerUrl.isEmpty()) {
            onGetCafeId(resultFactory.create(2))
            return
        }
        val url = Uri.parse(ForumConfig.forumServerUrl)
            .buildUpon()
            .appendPath("cafe")
            .appendPath("officialCafeId")
            .build()
            .toString()

        val httpAsyncTaskImpl = HttpAsyncTask(url, "GET")
        // getCookie runs before execute, so a missing credential throws to the caller and
        // onGetCafeId is never invoked.
        httpAsyncTaskImpl.addHeader("Cookie", getCookie())
        httpAsyncTaskImpl.execute(object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, json: String?) {

                val sResult: WebViewResult =
                    if (!result.isSuccess) {
                        resultFactory.create(13, null, false, null, "result not success | $result")
                    } else {
                        // A null body becomes an empty string, which JSONObject rejects, so a
                        // missing body ends as code 4 with an empty message, like malformed JSON.
                        val jsonObj: JSONObject? = try {
                            JSONObject(json ?: "")
                        } catch (j: JSONException) {
                            j.printStackTrace()
                            null
                        }
                        if (jsonObj == null) {
                            resultFactory.create(4, null, false, null, json ?: "")
                        } else {
                            val resultCode = jsonObj.optString("resultCode")
                            // The match ignores case: {"resultCode":"success","cafeId":"123"}
                            // gives WebViewResult(0, "", "123"), while
                            // {"resultCode":"FAIL","resultMessage":"x"} gives code 14 with
                            // "resultCode != SUCCESS | [FAIL] x".
                            if (resultCode.equals(SUCCESS, true)) {
                                WebViewResult(
                                    0,
                                    "",
                                    jsonObj.optString("cafeId")
                                )
                            } else {
                                val msg = jsonObj.optString("resultMessage")
                                resultFactory.create(14, null, false, null, "resultCode != SUCCESS | [$resultCode] $msg")
                            }
                        }
                    }

                onGetCafeId(sResult)
            }
        })
    }

    /**
     * With all values present the result reads callType=0; NMGameCode=G; NMLanguage=en_US;
     * NMPlayerID=P; NMGameToken=T; including a trailing separator. An empty game code, language or
     * player id throws InvalidParameterException and an empty token throws IllegalStateException,
     * so no partial cookie is returned.
     */
    private fun getCookie(): String {

        val gameCode: String? = Configuration.getGameCode()
        val language: String = Locale.getDefault().toString()
        val nmSession: SessionImpl = SessionImpl.getInstance()
        val playerID: String? = nmSession.getPlayerID()
        val gameToken: String? = SessionImpl.getInstance().getGameToken()

        val builder = StringBuilder()

        builder.append("callType=")
        builder.append(0);
        builder.append("; ");

        if (gameCode.isNullOrEmpty()) {
            Log.e(TAG, "Not Authenticated: NMGameCode is null")
            throw InvalidParameterException("NMGameCode is null")
        }
        builder.append("NMGameCode=").append(gameCode).append("; ")

        if (language.isEmpty()) {
            Log.e(TAG, "Not Authenticated: NMLanguage is null")
            throw InvalidParameterException("NMLanguage is null")
        }
        builder.append("NMLanguage=").append(Locale.getDefault().toString()).append("; ")

        if (playerID.isNullOrEmpty()) {
            Log.e(TAG, "Not Authenticated: NMPlayerID is null")
            throw InvalidParameterException("NMPlayerID is null")
        }
        builder.append("NMPlayerID=$playerID; ")

        if (gameToken.isNullOrEmpty()) {
            Log.e(TAG, "Not Authenticated: NMGameToken is null")
            throw java.lang.IllegalStateException("Not Authenticated: NMGameToken is null")
        }
        builder.append("NMGameToken=$gameToken; ")

        val cookie: String = builder.toString()
        Log.d(TAG, "generate cookie")
        return cookie
    }

    /**
     * Appends up to seven optional fields after the base cookie; each null or empty one is only
     * logged and left out, so the header may carry any subset. Exceptions from getCookie still
     * propagate.
     */
    private fun getExtensionCookie(): String {

        val nmSession: SessionImpl = SessionImpl.getInstance()
        val marketType: String? = Configuration.getMarket()
        val region: String? = nmSession.getRegion()
        val world: String? = nmSession.getWorld()
        val joinedCountryCode: String? = nmSession.getJoinedCountryCode()
        val nmCountryCode: String? = nmSession.getCountryCode()
        val nmCharacterID: String? = NetworkExtensionCache.getInstance().get("NMCharacterID")
        val timeZone: String? = Utils.getTimeZoneOnLog()
        val builder = StringBuilder(getCookie())

        if (marketType.isNullOrEmpty()) {
            Log.w(TAG, "NMMarketType is null")
        } else {
            builder.append("NMMarketType=" + marketType).append("; ")
        }

        if (region.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMRegion is null")
        } else {
            builder.append("NMRegion=" + region).append("; ")
        }

        if (world.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMWorld is null")
        } else {
            builder.append("NMWorld=" + world).append("; ")
        }

        if (joinedCountryCode.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMJoinedCountryCode is null")
        } else {
            builder.append("NMJoinedCountryCode=" + joinedCountryCode).append("; ")
        }

        if (nmCountryCode.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMCountryCode is null")
        } else {
            builder.append("NMCountryCode=" + nmCountryCode).append("; ")
        }

        if (nmCharacterID.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMCharacterID is null")
        } else {
            builder.append("NMCharacterID=" + nmCharacterID).append("; ")
        }

        if (timeZone.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMTimeZone is null")
        } else {
            builder.append("NMTimeZone=" + timeZone).append("; ")
        }

        val cookie = builder.toString()
        Log.d(TAG, "generate extensionCookie")
        return cookie
    }

    /**
     * Returns what getCafeId submits to the continuation, falling back to resultFactory.create(0)
     * when toSync yields null.
     */
    fun getCafeIdSync(): WebViewResult {
        return WebViewUtil.toSync<WebViewResult> { cont -> getCafeId { cont.submit(it) } }
                ?: resultFactory.create(0)
    }


    /**
     * 공지사항 존재 여부를 조회해 저장한 뒤 callback을 호출
     */
    fun updateNoticeExist(callback: (() -> Unit)? = null) {
        Log.d(TAG, "Request updateNoticeExist")
        // Skipping the request leaves the stored notice fields at their previous values.
        if (ForumConfig.forumApiUrl.isEmpty()) {
            Log.d(TAG, "forumApiUrl is empty")
            callback?.invoke()
            return
        }
        val url = Uri.parse(ForumConfig.forumApiUrl)
            .buildUpon()
            .appendPath("api")
            .appendPath("game")
            .appendPath(Configuration.getGameCode())
            .appendPath("information")
            .appendPath("exist")
            .build()
            .toString()

        val httpAsyncTaskImpl = HttpAsyncTask(url, "GET")
        // If the base cookie throws here, the exception leaves this method and callback is never
        // invoked.
        httpAsyncTaskImpl.addHeader("Cookie", getExtensionCookie())
        httpAsyncTaskImpl.execute(object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, json: String?) {

                // A failed request leaves all stored notice fields untouched.
                if (!result.isSuccess) {
                    callback?.invoke()
                    return
                }
                try {
                    val jsonObj = JSONObject(json ?: "")
                    // optInt returns 0 when code is absent or not numeric, so such a body counts
                    // as code 0, and exist and cafeId then fall back to false and an empty string.
                    noticeExistReturnCode = jsonObj.optInt("code")
                    if (noticeExistReturnCode == 0) {
                        isInitNoticeExist = true
                        noticeExist = jsonObj.optBoolean("exist")
                        noticeExistCafeId = jsonObj.optString("cafeId")
                    }
                } catch (e: JSONException) {
                    // A parse failure is only printed, so the callback below still runs.
                    e.printStackTrace()
                }
                callback?.invoke()
            }
        })
    }

    /**
     * Submits Unit to the continuation from updateNoticeExist's callback, so it relies on that
     * callback being reached; callers read the outcome from the stored fields afterwards.
     */
    fun updateNoticeExistSync() {
        WebViewUtil.toSync<Unit> { cont -> updateNoticeExist { cont.submit(Unit) } }
    }

}
