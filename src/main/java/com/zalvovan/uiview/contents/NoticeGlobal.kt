/*
 * Holds notice state for the whole process, shared by every Notice instance: the two location
 * codes, the last fetched total count and return code, and whether they have been loaded. Session
 * callbacks drive it: initialization resets the values, and signing in or update types 1 and 2
 * start a background count request. Notice.onLoadUrl can force a blocking fetch through
 * updateNoticeCountSync. It also maps the location in a show deep link to an Intro or InGame
 * instance.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.util.WebViewUtil
import org.json.JSONException
import org.json.JSONObject

internal object NoticeGlobal : Contents.Global() {

    private val TAG: String = NoticeGlobal::class.java.name

    internal const val LOCATION_INTRO = 10001
    internal const val LOCATION_INGAME = 10002

    /**
     * -99 means not fetched, or the body did not parse; Notice blocks on any value other than 0 or
     * -1.
     */
    internal var returnCode: Int = -99
    /**
     * Becomes true only after a request that succeeds, even if its body did not parse.
     */
    internal var isInitNoticeCount = false
    internal var totalNoticeCount: Int = 0

    override val contentsName: String = "notice"
    override val contentsCode: Int = 1
    override val waitForGMC2Loaded: Boolean = true

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Notice", "ZalvovanS.NoticeSkipCount")

    internal fun updateNoticeCountSync() {
        // updateNoticeCount invokes its callback on both the failed and the completed path, which
        // is what lets submit release the waiting caller.
        WebViewUtil.toSync { cont ->
            updateNoticeCount {
                cont.submit(Unit)
            }
        }
    }

    private fun updateNoticeCount(callback: (() -> Unit)? = null) {
        // 설명. {webviewUrl}/mobileNotice/{gamecd}/getNoticeCount
        Log.d(TAG, "Request noticeCount")

        val session = SessionImpl.getInstance()
        val webViewUrl = session.getUrl("webviewUrl")
        val gamecd = Configuration.getGameCode()
        val market = Configuration.getMarket()

        val url = StringBuffer()
                .append(webViewUrl)
                .append("/mobileNotice/")
                .append(gamecd)
                .append("/getNoticeCount")
                .toString()

        // marketType is the only POST parameter.
        val param = hashMapOf<String, String>().apply {
            put("marketType", market)
        }

        HttpAsyncTask(url, "POST").execute(param) { result, resultString ->
            if (!result.isSuccess) {
                // On failure none of the fields change, so isInitNoticeCount stays false and the
                // next intro load fetches again.
                return@execute callback?.invoke() ?: Unit
            }

            var jsonObject: JSONObject? = null
            try {
                // A null body becomes "", which throws JSONException and leaves jsonObject null.
                jsonObject = JSONObject(resultString ?: "")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // A null object gives count 0 and code -99, while a body of {} gives count 0 and code
            // 0, since optInt defaults missing keys to 0.
            totalNoticeCount = jsonObject?.optInt("totalCount") ?: 0
            returnCode = jsonObject?.optInt("rtnCode") ?: -99
            isInitNoticeCount = true

            callback?.invoke()
        }
    }

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        // An unknown location is reported through onInvalidLocation and produces no contents.
        val location = getLocation(showPathUri)
        return when (location) {
            LOCATION_INTRO -> Notice.Intro()
            LOCATION_INGAME -> Notice.InGame()
            else -> {
                onInvalidLocation(activity, location)
                null
            }
        }
    }

    /**
     * Called when the session is initialized
     */
    override fun onInitializedSession() {
        // Restores the declared initial values, so the next intro load fetches the count again.
        isInitNoticeCount = false
        totalNoticeCount = 0
        returnCode = -99
    }

    /**
     * Called when the session is signed
     */
    override fun onSignedSession() {
        super.onSignedSession()
        // A background fetch with no callback; its result shows up only in the shared fields.
        updateNoticeCount()
    }

    /**
     * Called when the session's some value is updated
     *
     * @param type Describing the updated values.
     */
    override fun onUpdatedSession(type: Int) {
        super.onUpdatedSession(type)

        // 설명. 세션 정보가 바뀌면 공지 개수를 다시 조회한다.
        if (type == 1 || type == 2) {
            // The flag is cleared before the request, so an intro load that starts before it
            // finishes runs its own synchronous fetch instead of reading the old values.
            isInitNoticeCount = false
            updateNoticeCount()
        }
    }
}
