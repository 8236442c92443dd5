/*
 * Intercepts page loads in the COPPA email web view and turns deep links into native actions.
 * onPageLoading is the single entry point. URLs that match the deep-link scheme and nmwebview with
 * a coppa path go to callbackCoppa, which may close the controller with success. Those with a
 * sendlog path go to sendLog, after isWaitingPage decides whether to disable the back button.
 * Other URLs classified as app events launch a deep link and close with success, and everything
 * else falls to the parent client.
 */
package com.zalvovan.uiview.tos.coppa

import android.net.Uri
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.util.Utils

import org.json.JSONException
import org.json.JSONObject

internal class CoppaEmailWebViewClient(controller: BaseWebViewController,
                                       private val listener: CoppaEmailContents.Listener,
) : NMWebViewClient(controller) {

    companion object {
        private val TAG = CoppaEmailWebViewClient::class.java.name
    }

    /**
     * Only a numeric status equal to 4 closes the view with RESULT_SUCCESS. A missing, empty or
     * other numeric status is only logged and the page stays open. A non-numeric value such as
     * "abc" is passed to onReportHandledException.
     */
    private fun callbackCoppa(uri: Uri) {
        val status = uri.getQueryParameter("status")
        if(status.isNullOrEmpty()) {
            Log.d(TAG, "[COPPA] DeepLink /coppa status null or empty")
            listener.onReportPlatformLog("[COPPA] DeepLink /coppa status null or empty",
                -5103005
            )
            return
        }

        try {
            val statusInt = Integer.parseInt(status)
            if(statusInt == 4) {
                controller.close(CoppaEmailContents.RESULT_SUCCESS)
            } else {
                Log.d(TAG, "[COPPA] DeepLink /coppa status is not Child And Agreed")
                listener.onReportPlatformLog("[COPPA] DeepLink /coppa status is not Child And Agreed",
                    -5103006
                )
            }
        } catch (numberFormatException : NumberFormatException) {
            listener.onReportHandledException(numberFormatException)
        }
    }

    /**
     * Returns true only when logDes parses as a JSON object whose eventType is INPUT_PARENT_EMAIL;
     * an unparsable logDes yields false after printing the stack trace.
     */
    private fun isWaitingPage(uri: Uri): Boolean {
        val logDes = uri.getQueryParameter("logDes") ?: ""

        try {
            val logDesJson = JSONObject(logDes)
            return "INPUT_PARENT_EMAIL" == logDesJson.optString("eventType")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * logId and logDetailId must both parse as integers and logDes as a JSON object. Otherwise
     * nothing is sent and the exception goes to the listener instead of propagating.
     */
    private fun sendLog(uri: Uri) {
        val logId = uri.getQueryParameter("logId") ?: ""
        val logDetailId = uri.getQueryParameter("logDetailId") ?: ""
        val logDes = uri.getQueryParameter("logDes") ?: ""
        try {
            val logIdInt = logId.toInt()
            val logDetailIdInt = logDetailId.toInt()
            val logDesJson = JSONObject(logDes)
            val params = Utils.toMap(logDesJson)
            TosLog.send(logIdInt, logDetailIdInt, params)
        } catch (numberFormatException : NumberFormatException) {
            listener.onReportHandledException(numberFormatException)
        } catch (jsonException : JSONException) {
            listener.onReportHandledException(jsonException)
        } catch (nullPointerException : NullPointerException) {
            listener.onReportHandledException(nullPointerException)
        }
    }

    override fun onPageLoading(view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url ?: "")
        if (isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME,
                "nmwebview")) {
            if (WebViewDeepLinkUtil.matches(uri.path, "coppa")) {
                callbackCoppa(uri)
                return true
            } else if (WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                // Checked before sendLog, so the back button is disabled when the log marks the
                // parent-email input page; the safe cast skips controllers of other types.
                if (isWaitingPage(uri)) {
                    (controller as? CoppaEmailController)?.disableBackButton()
                }
                sendLog(uri)
                return true
            }
        }

        // Reached for every URL not consumed above, including nmwebview links with other paths.
        if (NMWebViewClient.URLType.get(url, CoppaEmailGlobal.contentsName) == NMWebViewClient.URLType.APP_EVENT) {
            WebViewDeepLinkUtil.startDeepLink(controller.activity, uri)
            controller.close(CoppaEmailContents.RESULT_SUCCESS)
            return true
        }

        return super.onPageLoading(view, url)
    }
}
