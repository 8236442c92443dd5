package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import android.webkit.URLUtil
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object CommonWebViewGlobal : Contents.Global() {
    override val contentsCode: Int = 5
    override val contentsName: String = "commonwebview"
    override val waitForGMC2Loaded: Boolean = true
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.CommonWebView")

    /** /show?url=<page> opens the page if it is an http or https page. */
    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val url = showPathUri.getQueryParameter("url")
        if (!url.isNullOrEmpty() && !URLUtil.isNetworkUrl(url)) return null
        return CommonWebView(url)
    }
}
