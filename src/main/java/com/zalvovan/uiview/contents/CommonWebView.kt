package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig

/**
 * This class contains open a web page by its URL.
 *
 * @param link the page to open
 */
class CommonWebView(private val link: String?) : Contents() {

    companion object {
        private val TAG = CommonWebView::class.java.name
    }

    override val global: Global
        get() = CommonWebViewGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
            .byGMC2StrokeColor()
            .byGMC2Boolean("commonWebViewFloatingBackButton") { config, value ->
                Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
                config.useFloatingBackButton(value)
            }

    override fun onLoadUrl(context: Context): URLResult =
        if (link.isNullOrEmpty()) resultFactory.create(2).toUrlResult() else URLResult(link, null)
}
