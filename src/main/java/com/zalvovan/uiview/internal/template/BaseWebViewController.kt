package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents

/** What the clients and contents of a shown web view ask of the view that shows it. */
interface BaseWebViewController {
    val activity: Activity
    val contents: Contents
    val contentsName: String
    val callbackKitName: String
    val userData: HashMap<String, String>
    val trackingId: String?

    fun addFullScreenView(view: View?, callback: WebChromeClient.CustomViewCallback?)
    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
    fun onPageFinished(view: WebView?, url: String?, isError: Boolean)
    fun onReceivedTitle(view: WebView?, title: String?)
    fun onProgressChanged(view: WebView?, newProgress: Int)
    fun close(result: WebViewResult? = null)
    fun doNotShowToday()
}
