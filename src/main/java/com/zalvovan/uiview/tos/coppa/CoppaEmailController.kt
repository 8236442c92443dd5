package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.Dialog
import android.view.View

import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController

class CoppaEmailController(
    activity: Activity,
    dialog: Dialog,
    contents: Contents,
    listener: OnWebViewEventListener,
    config: WebViewConfig.Value
) : WebViewController(activity, dialog, contents, listener, config) {

    /**
     * The "backButton" key must match the key CoppaEmailViewManager puts in customViews.
     */
    private fun getBackButton(): View? = viewManager.customViews?.get("backButton")

    /**
     * 닫기(back 혹은 X버튼) 버튼을 비활성화 한다.
     */
    fun disableBackButton() {
        // Hiding the button also changes onBackPressed, which then closes without the -1 result.
        getBackButton()?.visibility = View.GONE
    }

    /**
     *  뒤로가기(back 혹은 X버튼)를 눌렀을 때, 활성화된 버튼인 경우에는 결과값이 지정된 값으로 전송되고,
     *  그렇지 않은 경우에는 결과값을 지정하지 않고 전송.
     */
    override fun onBackPressed() {
        // A visible button closes with result -1. A hidden or absent one closes with the default
        // result. Exactly one close happens either way.
        val isActiveButton = getBackButton()?.let { view ->
            val activated = view.visibility == View.VISIBLE
            if (activated) {
                close(WebViewResult(-1, ""))
            }

            activated
        } ?: false

        if (!isActiveButton) {
            close()
        }
    }
}
