/*
 * Configures the game review web view: its global object, a default config that adds a review user
 * agent, the opinion view manager and the start URL. Its web view client links page loads back to
 * that manager. After each finished page it asks the manager to re-evaluate the back button. Each
 * new load is checked for the close deep link or the result page.
 */
package com.zalvovan.uiview.gamereview

import android.content.Context
import android.webkit.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

internal class OpinionContents(private val gameReviewUrl: String, private val useTitleBarBack: Boolean) : Contents() {

    override val global: Global
        get() = OpinionGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
        .addUserAgent("Review/4.7.0.1.8")

    /**
     * Derived once from the constructor URL; for a review URL of "base" it is "base/result".
     */
    private val resultUrl = "$gameReviewUrl/result"

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
        OpinionViewManager(controller, config, useTitleBarBack)

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient =
        object : NMWebViewClient(controller) {

            // Runs the superclass handling first, then syncs the back button with its keyboard
            // flag left at false.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                (controller as? WebViewController)
                    ?.viewManager
                    ?.let { it as? OpinionViewManager }
                    ?.syncTitleBarBack()
            }

            override fun onPageLoading(webView: WebView?, url: String?): Boolean {
                // Either the deep link with the "nmwebview" and "closereview" parts or any URL
                // beginning with the result path counts as a finished review. A null URL becomes
                // empty, so it fails both checks.
                if (isMatchedUrl(url.orEmpty(), WebViewDeepLinkUtil.SCHEME, "nmwebview", "closereview") || url?.startsWith(resultUrl) == true) {
                    // On a match, success is logged and the web view closes with result code 1 and
                    // an empty message.
                    GameReviewLog.showGoodReviewViewSuccess()
                    closeThisWebView(WebViewResult(1, ""))
                }
                // The superclass result is returned whether or not a close was triggered.
                return super.onPageLoading(webView, url)
            }
        }

    /**
     * The first load is the review URL itself, with null as the second value.
     */
    override fun onLoadUrl(context: Context): URLResult =
        URLResult(gameReviewUrl, null)
}
