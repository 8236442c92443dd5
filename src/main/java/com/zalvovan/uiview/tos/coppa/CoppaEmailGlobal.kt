package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.Dialog
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

/** Shared settings of the COPPA parent-email page; its controller handles the back button. */
object CoppaEmailGlobal : Contents.Global() {
    override val contentsCode = 0
    override val contentsName = "coppa"
    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.Tos")

    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController = CoppaEmailController(activity, dialog, contents, listener, config)
}
