package com.zalvovan.uiview.tos.coppa

import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * The COPPA parent-email page, where a child's parent is asked to agree. The page's coppa?status=4
 * link closes it with RESULT_SUCCESS. Opened from the age dialog (isShowAgeDialog), it has a back
 * button that closes it with -1, back to the age question.
 */
class CoppaEmailContents(
    private val coppaUrl: String,
    isShowAgeDialog: Boolean,
    private val listener: Listener
) : Contents() {

    interface Listener {
        fun onReportPlatformLog(error: String, code: Int)
        fun onReportHandledException(e: Exception)
    }

    companion object {
        @JvmField
        val RESULT_SUCCESS = WebViewResult(1, "")
    }

    override val global: Global
        get() = CoppaEmailGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
            .addUserAgent("TermsOfService/4.7.1.2.1")

    /** The back button follows where the page was opened from, whatever config was kept before. */
    override val forcedConfig: WebViewConfig = WebViewConfig().useFloatingBackButton(isShowAgeDialog)

    override fun onLoadUrl(context: Context) = URLResult(coppaUrl, null)

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
        CoppaEmailViewManager(controller, config)

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient =
        CoppaEmailWebViewClient(controller, listener)
}
