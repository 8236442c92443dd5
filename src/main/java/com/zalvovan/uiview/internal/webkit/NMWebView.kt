package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalvovan.uiview.internal.util.WebViewBroadcast

/** The SDK's page view: it knows its chrome client's full-screen view and file chooser. */
open class NMWebView(activity: Activity) : WebView(activity) {
    private var chromeClient: NMWebChromeClient? = null

    override fun setWebChromeClient(client: WebChromeClient?) {
        super.setWebChromeClient(client)
        chromeClient = client as? NMWebChromeClient
    }

    val isFullScreen: Boolean
        get() = chromeClient?.isFullScreen == true

    fun onHideCustomView() {
        chromeClient?.onHideCustomView()
    }

    /** The activity's result, as WebViewBroadcast carries it, for the file chooser. */
    fun onActivityResult(bundle: Bundle) {
        chromeClient?.onActivityResult(bundle.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE),
                bundle.getInt(WebViewBroadcast.EXTRA_RESULT_CODE), bundle.getString(WebViewBroadcast.EXTRA_DATA))
    }

    fun onDestroy() {
        stopLoading()
        (parent as? ViewGroup)?.removeView(this)
        destroy()
    }

    fun setTitle(title: String?) {
        contentDescription = title
    }
}
