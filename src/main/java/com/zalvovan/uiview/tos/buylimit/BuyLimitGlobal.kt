/*
 * Supplies the shared settings for the buy-limit contents: its code, the name that
 * BuyLimitContents passes to URLType, and its preference store. Each controller it creates is an
 * anonymous WebViewController subclass with no overrides, so all controller behaviour comes from
 * the base class.
 */
package com.zalvovan.uiview.tos.buylimit

import android.app.Activity
import android.app.Dialog

import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

object BuyLimitGlobal : Contents.Global() {
    override val contentsCode = 0
    override val contentsName = "buylimit"
    /**
     * Preferences are stored under the "ZalvovanS.Tos" name.
     */
    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.Tos")

    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController {
        return object : WebViewController(activity, dialog, contents, listener, config) {}
    }
}
