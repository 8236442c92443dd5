/*
 * Builds and opens the web page for one of three forum kinds: official, intro or a single guild,
 * chosen by the subclass through `type`. `onLoadUrl` first checks sign-in, then `forumUrl` picks
 * the forum page by kind and wraps it as `redirect_url` on the session's `ovenUrl`, appending the
 * common cookies. While the page is shown, the client hook forwards in-page "sendlog" links to the
 * platform log. `onOpened` stamps `openedTime`, which `sendCloseLog` (run from `onClosed`) turns
 * into the open duration. `isSendOpenedLog` makes sure the page's detail-6 log goes out only once
 * per instance.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.forum.ForumConfig
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.uiview.contents.internal.forum.ForumViewManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * This class contains open "Official forum", "Intro forum" and "Guild forum".
 */
open class Forum private constructor(private val type: Int, private val guildId: String? = null) : Contents() {

    /**
     * `LOG_ID` is both the id used by the close log and the only log id that `sendLog(uri)`
     * forwards from the page.
     */
    companion object {
        private val TAG = Forum::class.java.name
        private const val LOG_ID = 600
    }

    /**
     * Opens "Official forum".
     */
    class Official : Forum(ForumGlobal.TYPE_OFFICIAL)

    /**
     * Opens "Intro forum".
     */
    class Intro : Forum(ForumGlobal.TYPE_INTRO)

    /**
     * Opens "Guild forum".
     *
     * @param guildId the guild identifier
     */
    class Guild(guildId: String) : Forum(ForumGlobal.TYPE_GUILD, guildId)

    override val defaultConfig: WebViewConfig = WebViewConfig()

    /**
     * These appearance settings apply to every forum kind, while `defaultConfig` above sets
     * nothing.
     */
    override val forcedConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .useControllerBar(false)
        .useDim(true)
        .strokeColor("#006DCD")
        .useFloatingBackButton(true)
        .useProgressBar(true)
        .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    override val global: Global
        get() = ForumGlobal

    /**
     * Becomes true once the first detail-6 log from the page is forwarded, and nothing here resets
     * it, so later detail-6 links from the same instance are dropped.
     */
    private var isSendOpenedLog = false
    /**
     * Stays 0 until `onOpened` sets it; `sendCloseLog` subtracts it from the current time to get
     * the open duration in milliseconds.
     */
    private var openedTime = 0L

    override fun getViewManager(cntlr: WebViewController,
                                config: WebViewConfig.Value): BaseViewManager {
        return ForumViewManager(cntlr, config)
    }

    /**
     * Adds `cafeId` as one more encoded path segment of `forumWebViewUrl`, for example a base path
     * /f with cafe id "abc" gives /f/abc.
     */
    private fun makeCafeIdUrl(cafeId: String): String {
        return Uri.parse(ForumConfig.forumWebViewUrl).buildUpon()
                .appendPath(cafeId).build().toString()
    }

    override fun getWebViewClient(cntlr: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(cntlr) {
            /**
             * Only a URL whose scheme matches `WebViewDeepLinkUtil.SCHEME`, whose host matches
             * "nmwebview" and whose path matches "sendlog" triggers a log. The load is then passed
             * to the parent handler whether or not it matched.
             */
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // A null URL is parsed as an empty string.
                val uri = Uri.parse(url ?: "")
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)) {
                    if (WebViewDeepLinkUtil.matches(uri.host, "nmwebview"))  {
                        if (WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                            sendLog(uri)
                        }
                    }
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    private fun sendCloseLog() {
        val gameCode = ConfigurationImpl.getInstance().gameCode
        // The forum type is 10 for `Official` and `Intro`, which pass no `guildId`, and 20 for
        // `Guild`, whose id is non-null.
        val forumType = if (guildId == null) 10 else 20
        val pid = SessionImpl.getInstance().playerID
        // This is the time elapsed since `onOpened`, sent under the key "remainTime".
        val expireTime = System.currentTimeMillis() - openedTime
        val trackingId = this.trackingId

        val params = hashMapOf<String, Any?>(
                "gameCode" to gameCode, "forumType" to forumType, "pid" to pid,
                "callType" to 0, "remainTime" to expireTime,
                "trackingId" to trackingId)

        // The close log always goes out as `LOG_ID` with detail 7.
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 7, params)
    }

    private fun sendLog(logId: Int, logDetailId: Int, params: Map<String, Any?>) {
        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, params)
    }
    /**
     * Reads `logId`, `logDetailId` and the JSON text `logDes` from the query. A missing id becomes
     * "0" and a missing `logDes` becomes "{}". Only logs whose id equals `LOG_ID` are sent. For
     * example logId=600&logDetailId=3 is forwarded every time, logDetailId=6 is forwarded once
     * with `trackingId` added, and logId=5 is dropped.
     */
    private fun sendLog(uri: Uri) {
        try {
            // Non-numeric text throws `NumberFormatException`, which is caught below, so nothing
            // is sent.
            val logId = (uri.getQueryParameter("logId") ?: "0").toInt()
            val logDetailId = (uri.getQueryParameter("logDetailId") ?: "0").toInt()
            val logDes = uri.getQueryParameter("logDes") ?: "{}"
            // Invalid JSON in `logDes` throws `JSONException`, which is also caught below.
            val map: MutableMap<String, Any?> = Utils.toMap(JSONObject(logDes))
            if (logId == LOG_ID) {
                if (logDetailId == 6) {
                    if (!isSendOpenedLog) {
                        map["trackingId"] = trackingId
                        sendLog(logId, logDetailId, map)
                        isSendOpenedLog = true
                    }
                } else {
                    sendLog(logId, logDetailId, map)
                }
            }
        } catch (e: NumberFormatException) {
            // Each parse failure is only printed, so a malformed link sends nothing and the page
            // load still continues.
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    override fun onClosed(activity: Activity, cntlr: BaseWebViewController,
                          result: WebViewResult?): WebViewResult {
        // The close log is sent before the parent close handling runs.
        sendCloseLog()
        return super.onClosed(activity, cntlr, result)
    }

    /**
     * Returns null when a required setting is empty (`forumWebViewUrl`, `forumApiUrl` for intro,
     * or `ovenUrl`). Returns an error result when a check fails, and otherwise returns the final
     * redirect URL with no error.
     */
    private fun forumUrl(context: Context): URLResult? {
        if (ForumConfig.forumWebViewUrl.isEmpty()) {
            Log.d(TAG, "forumWebViewUrl is empty")
            return null
        }

        var url: String
        when (type) {
            ForumGlobal.TYPE_OFFICIAL -> {
                // This is a synchronous network call, so it blocks the calling thread.
                val cafeIdSync = ForumNetwork.getCafeIdSync()
                val resultCode = cafeIdSync.resultCode
                if (resultCode == 0) {
                    // Data that is null or not a string becomes "", which leaves the appended cafe
                    // segment empty.
                    val cafeId = cafeIdSync.data as? String ?: ""
                    url = makeCafeIdUrl(cafeId)
                } else if (resultCode == resultFactory.create(14).resultCode) {
                    val message = "(${cafeIdSync.resultCode}) ${cafeIdSync.message}"
                    return toUrlResult(resultFactory.create(
                            WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST, message = message))
                } else {
                    return toUrlResult(cafeIdSync)
                }
            }
            ForumGlobal.TYPE_GUILD -> {
                val gameCode = Configuration.getGameCode()
                // Joins the game code and guild id with an underscore, for example game code "g1"
                // and guild "42" give the segment "g1_42".
                val guild = "${gameCode}_$guildId"
                url = Uri.parse(ForumConfig.forumWebViewUrl).buildUpon()
                        .appendPath(guild).build().toString()
            }
            ForumGlobal.TYPE_INTRO -> {
                // The session value "forumIntroEnable" must equal "true", ignoring case; a missing
                // value counts as disabled.
                val skipToday = SessionImpl.getInstance().getUrl("forumIntroEnable") ?: ""
                if (!skipToday.equals("true", ignoreCase = true)) {
                    return toUrlResult(resultFactory.create(
                            WebViewResult.RESULT_CODE_FORUM_INTRO_DISABLE))
                }

                val deepLink = fromDeepLink
                // Opening from a deep link skips both the skip-count check and the
                // do-not-show-today check.
                if (!deepLink) {
                    var result = checkSkipCount(context)
                    if (result != null) return result

                    result = checkDoNotShowToday(context, ForumConfig.forumWebViewUrl)
                    if (result != null) return result
                }
                if (ForumConfig.forumApiUrl.isEmpty()) {
                    Log.d(TAG, "forumApiUrl is empty")
                    return null
                }

                // The notice state is cached in `ForumNetwork` and fetched synchronously only
                // while `isInitNoticeExist` is false, which `ForumGlobal` sets on session init and
                // on language change.
                if (!ForumNetwork.isInitNoticeExist) {
                    ForumNetwork.updateNoticeExistSync()
                }

                val returnCode = ForumNetwork.noticeExistReturnCode
                // Any nonzero code, including the -1 that `ForumGlobal.onInitializedSession`
                // stores, gives result 14 with the code in the message.
                if (returnCode != 0) {
                    return toUrlResult(resultFactory.create(
                            14,
                            message = "returnCode : $returnCode"))
                }

                if (!ForumNetwork.noticeExist) {
                    return toUrlResult(resultFactory.create(
                            WebViewResult.RESULT_CODE_FORUM_NOTICE_EMPTY))
                }

                val cafeId = ForumNetwork.noticeExistCafeId
                if (cafeId.isNullOrEmpty()) {
                    return toUrlResult(resultFactory.create(
                            WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST))
                }
                url = makeCafeIdUrl(cafeId)
            }
            else -> {
                return toUrlResult(resultFactory.create(
                        WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE, message = type.toString()))
            }
        }

        // All three kinds reach this point with `url` set, and the forum page is wrapped as the
        // redirect target of `ovenUrl`.
        val ovenUrl = SessionImpl.getInstance().getUrl("ovenUrl")
        if (ovenUrl.isNullOrEmpty()) {
            Log.w(TAG, "ovenUrl is null")
            return null
        }

        // The result is `ovenUrl` with `redirect_url` set to the forum URL and `callType` set to
        // 0, followed by one query parameter per common cookie. `Uri.Builder` encodes all values.
        val uriBuilder = Uri.parse(ovenUrl).buildUpon()
                .appendQueryParameter("redirect_url", url)
                .appendQueryParameter("callType", "0")
        for ((key, value) in SessionImpl.getInstance().commonCookies) {
            // Cookies whose value is null are left out instead of being sent as empty parameters.
            if (value == null) continue
            uriBuilder.appendQueryParameter(key, value)
        }
        url = uriBuilder.build().toString()

        return URLResult(url, null)
    }

    override fun onLoadUrl(context: Context): URLResult {
        var result: URLResult?
        result = checkSignIn()
        if (result != null) return result
        result = forumUrl(context)
        if (result != null) return result
        // A null from `forumUrl` (a missing setting) becomes result code 2.
        return toUrlResult(resultFactory.create(2))
    }

    override fun onOpened(context: Activity, cntlr: BaseWebViewController) {
        super.onOpened(context, cntlr)
        // Set after the parent's open handling, so the close log measures from this point.
        openedTime = System.currentTimeMillis()
    }
}
