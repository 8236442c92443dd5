package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.view.DisplayCutout
import android.webkit.WebView
import com.zalvovan.uiview.WebViewConfig

/**
 * Keeps a web view clear of the display cutout: onChangedCutout hears the cutout, and the page
 * hears it through the JavaScript function named, when there is one.
 */
@Suppress("UNUSED_PARAMETER")
abstract class BaseCutoutManager(activity: Activity, open val viewManager: BaseViewManager?, config: WebViewConfig.Value?) {
    abstract val jsCutoutFunctionName: String?
    abstract val jsCutoutFunctionParam: String?

    abstract fun onChangedCutout(cutout: DisplayCutout)

    fun sendCutoutInfoToWeb(webView: WebView?) {
        val name = jsCutoutFunctionName ?: return
        webView?.evaluateJavascript("$name(${jsCutoutFunctionParam.orEmpty()})", null)
    }
}
