package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalvovan.uiview.internal.template.BaseWebViewController

/**
 * Hands the page's title and progress to the controller, shows a page's full-screen view over it,
 * and opens the page's file chooser (its result comes back through the activity).
 */
open class NMWebChromeClient(protected val controller: BaseWebViewController) : WebChromeClient() {
    companion object {
        private const val REQUEST_CODE_FILE_CHOOSER = 6501
    }

    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    val isFullScreen: Boolean
        get() = customView != null

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        controller.onReceivedTitle(view, title)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        controller.onProgressChanged(view, newProgress)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        customView = view
        customViewCallback = callback
        controller.addFullScreenView(view, callback)
    }

    override fun onHideCustomView() {
        (customView?.parent as? ViewGroup)?.removeView(customView)
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
    }

    override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
        val intent = params?.createIntent() ?: return false
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        controller.activity.startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER)
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: String?) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER) return
        val uris = if (resultCode == Activity.RESULT_OK && !data.isNullOrEmpty()) arrayOf(Uri.parse(data)) else null
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }
}
