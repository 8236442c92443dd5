/*
 * Shows a purchase-limit web page and turns deep links fired by that page into listener callbacks
 * or platform logs. The page URL is loaded exactly as given. Every navigation passes through the
 * custom client's onPageLoading. It intercepts the "buylimit" and "sendlog" paths under the
 * deep-link scheme, plus app-event URLs, and returns true for them so the web view does not load
 * them. All other URLs go to the base client. Number and JSON parse failures are reported through
 * the listener instead of being thrown.
 */
package com.zalvovan.uiview.tos.buylimit

import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.util.Utils

import org.json.JSONException
import org.json.JSONObject

class BuyLimitContents(private val buyLimitUrl: String, private val listener: Listener) : Contents() {

    interface Listener {
        fun onReceived(level: Int, expire: Long)
        fun onReportPlatformLog(message: String, errorCode: Int)
        fun onReportHandledException(e: Exception)
    }

    companion object {
        val TAG = BuyLimitContents::class.java.name
        /**
         * Result passed when this view closes after a handled buy-limit link or app event.
         */
        private val RESULT_SUCCESS = WebViewResult(1, "")
    }

    override val global: Global
        get() = BuyLimitGlobal

    override fun onLoadUrl(context: Context) =
        URLResult(buyLimitUrl, null)

    /**
     * The page starts with useDim(true); the GMC2 lambdas can then set useDim and useTitleBar from
     * remotely supplied booleans.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
            .useDim(true)
            .byGMC2StrokeColor("buy_limit_stroke_color")
            .byGMC2Boolean("buy_limit_use_dim") { config, b ->
                Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
                config.useDim(b)
            }
            .byGMC2Boolean("buy_limit_use_gnb") { config, b ->
                Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
                config.useTitleBar(b)
            }
            .addUserAgent("TermsOfService/4.7.1.2.1")

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient =
        object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // A null url becomes an empty string, so parsing and matching never receive null.
                val uri = Uri.parse(url ?: "")
                if (isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview")) {
                    if (WebViewDeepLinkUtil.matches(uri.path, "buylimit")) {
                        callbackBuyLimit(uri)
                        return true
                    }
                    if (WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                        sendLog(uri)
                        return true
                    }
                }

                // This check runs only after the nmwebview paths, so a matched buylimit or sendlog
                // link never reaches it. An app event opens the deep link and closes this view
                // with success.
                if (URLType[url, BuyLimitGlobal.contentsName] == URLType.APP_EVENT) {
                    WebViewDeepLinkUtil.startDeepLink(controller.activity, uri)
                    closeThisWebView(RESULT_SUCCESS)
                    return true
                }
                return super.onPageLoading(view, url)
            }

            private fun callbackBuyLimit(uri: Uri) {
                val levelParam = uri.getQueryParameter("level")
                val level = levelParam ?: ""
                val expireParam = uri.getQueryParameter("expire")
                val expire = expireParam ?: ""
                // Only a missing or empty level is rejected here. An empty expire is not checked
                // and fails later in toLong.
                if (level.isEmpty()) {
                    Log.d(TAG, "/buylimit level is null or empty")
                    listener.onReportPlatformLog("[BUYLIMIT] DeepLink /buylimit level null or empty", -5104005)
                    return
                }

                try {
                    // Example: level=2&expire=1700 gives onReceived(2, 1700L) and closes with
                    // success. level=abc throws NumberFormatException, which is reported, and the
                    // view stays open.
                    val nLevel = Integer.parseInt(level)
                    val nExpire = expire.toLong()
                    listener.onReceived(nLevel, nExpire)
                    closeThisWebView(RESULT_SUCCESS)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    listener.onReportHandledException(e)
                }
            }

            private fun sendLog(uri: Uri) {
                val logIdParam = uri.getQueryParameter("logId")
                val logId = logIdParam ?: ""
                val logDetailIdParam = uri.getQueryParameter("logDetailId")
                val logDetailId = logDetailIdParam ?: ""
                val logDesParam = uri.getQueryParameter("logDes")
                val logDes = logDesParam ?: ""
                // logId and logDetailId must parse as integers, and logDes must be a JSON object
                // string. A missing logDes becomes "" and fails with JSONException. On any failure
                // nothing is sent and the exception is only reported.
                try {
                    val iLogId = Integer.parseInt(logId)
                    val iLogDetailId = Integer.parseInt(logDetailId)
                    val map = Utils.toMap(JSONObject(logDes))
                    TosLog.send(iLogId, iLogDetailId, map)
                } catch (e: NumberFormatException) {
                    listener.onReportHandledException(e)
                } catch (e: JSONException) {
                    listener.onReportHandledException(e)
                } catch (e: NullPointerException) {
                    listener.onReportHandledException(e)
                }
            }
        }
}
