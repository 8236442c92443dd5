package com.zalvovan.uiview.contents

import android.content.Context
import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.util.CookieUtil

/**
 * This class contains open "Promotion" pages by their page type: Main (1), Event (2), Etc (3),
 * Monitoring (801), or any other type through Promotion(pageType). A page's receiverewardok link
 * reports REWARDED.
 *
 * @param pageType the promotion page to open
 */
open class Promotion(private val pageType: Int) : Contents() {

    companion object {
        private val TAG = Promotion::class.java.name

        /**
         * The page {constant of urlKey}/{gameCode}/{paths...} with the promotion cookies set for it,
         * or null when the constants have no such URL.
         */
        internal fun pageUrl(context: Context, urlKey: String, vararg paths: String): String? {
            val baseUrl = SessionImpl.getInstance().getUrl(urlKey)
            if (baseUrl.isNullOrEmpty()) return null
            val builder = Uri.parse(baseUrl).buildUpon().appendPath(Configuration.getGameCode())
            paths.forEach { builder.appendPath(it) }
            val url = builder.build().toString()
            Log.v(TAG, "url :$url")

            CookieUtil.setZalvovanCookies(context, SessionImpl.getInstance().cookieForPromotionView)
            return url
        }
    }

    class Main : Promotion(1)

    class Event : Promotion(2)

    class Etc : Promotion(3)

    class Monitoring : Promotion(801)

    override val global: Global
        get() = PromotionGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
            .byGMC2StrokeColor()

    override fun onLoadUrl(context: Context): URLResult {
        checkSignIn()?.let { return it }
        val url = pageUrl(context, "promotionUrl", pageType.toString())
                ?: return resultFactory.create(2).toUrlResult()

        // Deep-link opens skip the do-not-show-today check.
        if (!fromDeepLink) {
            checkDoNotShowToday(context, url)?.let { return it }
        }
        return URLResult(url, null)
    }
}
