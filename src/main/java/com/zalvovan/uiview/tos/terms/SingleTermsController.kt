/*
 * Web view controller for a single terms page that records the user's choice on close. A result
 * code of 1 stores agreement, and any other non-null result stores disagreement. A toast may
 * follow, and the base close always runs last.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import android.widget.Toast

import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.tos.TosLog

internal class SingleTermsController(
    activity: Activity,
    dialog: Dialog,
    private val termsContents: SingleTermsContents,
    listener: OnWebViewEventListener,
    config: WebViewConfig.Value
) : WebViewController(activity, dialog, termsContents, listener, config) {

    companion object {
        private val TAG = SingleTermsController::class.java.name
    }

    /**
     * A null result stores nothing. A toast appears only when useAlert is set and the matching
     * message is non-empty.
     */
    override fun close(result: WebViewResult?) {
        if (result != null && result.resultCode == 1) {
            TermsOfServiceManager.agree(activity.applicationContext, termsData.termsCode , true)
            if (termsData.useAlert && termsData.agreedMessage.isNotEmpty()) {
                Toast.makeText(activity, termsData.agreedMessage, Toast.LENGTH_LONG).show()
            }
        } else if (result != null) {
            TermsOfServiceManager.agree(activity.applicationContext, termsData.termsCode, false)
            if (termsData.useAlert && termsData.disagreedMessage.isNotEmpty()) {
                Toast.makeText(activity, termsData.disagreedMessage, Toast.LENGTH_LONG).show()
            }
        }
        super.close(result)
    }

    val termsData: TermsData
        get() = termsContents.termsData

    /**
     * Result code 1 carrying termsData is what makes close store an agreement.
     */
    fun onAgreeClick()
    {
        TosLog.sendPlatformLog("TERMS_OF_SERVICE", "AGREE_SINGLE", 1, termsData.termsCode)

        // 결과를 넘겨줌
        val result = WebViewResult(1, "", termsData)
        close(result)
    }

    /**
     * Whether a disagreement is stored depends on the result that the base close receives by
     * default.
     */
    fun onCancelClick()
    {
        close()
    }
}
