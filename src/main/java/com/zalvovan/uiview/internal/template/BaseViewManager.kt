package com.zalvovan.uiview.internal.template

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

/** The views of a shown web view, as its controller drives them. */
interface BaseViewManager {
    val contentView: View
    val webView: WebView?
    val mainFrame: ViewGroup?
    val titleText: TextView?
    val progressBar: ProgressBar?
    val cutoutManager: BaseCutoutManager?
    val customViews: Map<String, View?>?

    fun onConfigurationChanged(configuration: Configuration?)
    fun onKeyboardVisibilityChanged(visible: Boolean)
    fun setProgressBarVisible(visible: Boolean)
    fun syncFloatingBack()
    fun syncControllerBarBackForward()
    /** Shows the refresh button when true (the page is loaded), the stop button when false. */
    fun toggleRefreshStop(isRefresh: Boolean)
    fun setErrorViewVisible(visible: Boolean)
}
