package com.zalvovan.uiview.tos

import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil

/**
 * The deep links (nm<gameCode>://...) the terms part answers with: to the part that asked (its
 * host: /buylimit/isshow, /buylimit/level, /showResult), and to the game when a parent declined
 * COPPA (app.event.manager/coppa/resetsession, which resets the session).
 */
object TosDeepLinkManager {
    private val TAG = TosDeepLinkManager::class.java.name

    @JvmStatic
    fun getParentCanceledUri(): Uri = Uri.Builder().scheme(WebViewDeepLinkUtil.SCHEME)
        .authority("app.event.manager").path("coppa/resetsession").build()

    /** The request's parameters with viewState ("1" shown and closed, "2" failed) and the level. */
    @JvmStatic
    fun getShowResultCallbackUri(host: String, viewState: String, level: String?, params: Map<String, String?>): Uri =
        build(host, "showResult", params, "viewState" to viewState, "level" to level)

    @JvmStatic
    fun getLimitLevelUri(host: String, level: Int, params: Map<String, String?>): Uri =
        build(host, "buylimit/level", params, "result" to level.toString())

    @JvmStatic
    fun getIsShowUri(host: String, isShow: Boolean, params: Map<String, String?>): Uri =
        build(host, "buylimit/isshow", params, "result" to isShow.toString())

    private fun build(host: String, path: String, params: Map<String, String?>, vararg answers: Pair<String, String?>): Uri {
        val builder = Uri.Builder().scheme(WebViewDeepLinkUtil.SCHEME).authority(host).path(path)
        val names = answers.map { it.first }
        params.filterKeys { it !in names }.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        answers.forEach { (key, value) -> if (value != null) builder.appendQueryParameter(key, value) }
        return builder.build()
    }

    @JvmStatic
    fun startDeepLink(uri: Uri) {
        Log.d(TAG, "startDeepLink : $uri")
        val context = ActivityManager.getInstance().applicationContext ?: return
        WebViewDeepLinkUtil.startDeepLink(context, uri)
    }
}
