/*
 * Builds the game guide URL from the session's "gameGuideUrl" by adding the game code as a path
 * segment and, when `menuId` is set, a "#cont/" fragment. Loading first requires sign-in, then a
 * non-empty guide URL. Only opens that do not come from a deep link are then checked against
 * do-not-show-today. Appearance defaults take the stroke color and the floating back button
 * setting from gmc2.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult

/**
 * This class contains open "Gameguide".
 *
 * @param menuId if menuId isn't empty, this url will go detail page of gameguide.
 */
class GameGuide constructor(private var menuId: String? = null) : Contents() {

    companion object {
        internal val TAG = GameGuide::class.java.name
    }

    /**
     * The title bar is off, and the stroke color and the "gameGuideFloatingBackButton" boolean
     * come through the gmc2 helpers. The lambda applies that boolean to the config.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
            .useTitleBar(false)
            .byGMC2StrokeColor()
            .byGMC2Boolean("gameGuideFloatingBackButton") { config, useFloatingBackButton ->
                Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
                config.useFloatingBackButton(useFloatingBackButton)
            }

    override val global: Global
        get() = GameGuideGlobal

    override val adjustResize: Boolean = false

    override fun onLoadUrl(context: Context): URLResult {
        val session = SessionImpl.getInstance()
        var result: URLResult?
        result = checkSignIn()
        if (result != null) return result

        val gmUrl = session.getUrl("gameGuideUrl")
        // A missing guide URL gives result code 2.
        if (gmUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        var url: String
        val uriBuilder = Uri.parse(gmUrl).buildUpon()
        val config = ConfigurationImpl.getInstance()
        // For example, a guide URL path /gg with game code "g1" gives /gg/g1.
        url = uriBuilder.appendPath(config.gameCode).build().toString()

        if (!menuId.isNullOrEmpty()) {
            // The fragment is added as raw text, so menu id "m5" gives /gg/g1#cont/m5.
            url += "#cont/$menuId"
        }
        Log.d(TAG, "GameGuideUrl : $url")

        if (!fromDeepLink) {
            // The check receives the full URL, including any menu fragment.
            result = checkDoNotShowToday(context, url)
            if (result != null) return result
        }

        return URLResult(url, null)
    }
}
