/*
 * Builds and wires the views of the single terms screen for SingleTermsController. The web view
 * and the cutout handler are each created once, lazily. View lookups run on every access, so they
 * follow whatever layout is currently inflated, including after an orientation change reinflates
 * it. The init hooks set the title, put the web view inside the rounded container, label the agree
 * and cancel buttons, and send their clicks back to the controller.
 */
package com.zalvovan.uiview.tos.terms

import android.os.Build
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.webkit.NMWebView

internal class SingleTermsViewManager(private val termsController: SingleTermsController, config: WebViewConfig.Value) : ViewManager(termsController, config) {

    /**
     * Created on first access and kept across reinflation, which is why initWebView detaches it
     * from any old parent.
     */
    override val webView: WebView by lazy{NMWebView(termsController.activity)}

    override val cutoutManager: BaseCutoutManager by lazy {object : CutoutManager(this.activity, this@SingleTermsViewManager, config) {
        override val jsCutoutFunctionName: String? get() = null

        override val jsCutoutFunctionParam: String? get() = null

        /**
         * Copies the cutout's safe insets onto the safe area's margins.
         */
        override fun onChangedCutout(cutout: DisplayCutout) {
            // Disables on Oreo or less
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                // DisplayCutout and its safe-inset getters exist only from API 28 (P).
                return


            // Does nothing unless the safe area exists and its params are MarginLayoutParams.
            viewManager.safeArea?.layoutParams?.let { it as? ViewGroup.MarginLayoutParams }?.let { params ->
                viewManager.safeArea?.let { view ->
                    params.apply {
                        topMargin = cutout.safeInsetTop
                        leftMargin = cutout.safeInsetLeft
                        bottomMargin = cutout.safeInsetBottom
                        rightMargin = cutout.safeInsetRight
                    }

                    // Assigning the params back makes the new margins take effect.
                    view.layoutParams = params
                }
            }
        }
    }}

    /**
     * Read from the controller on every access.
     */
    private val termsData: TermsData get() = termsController.termsData

    /**
     * Each getter calls findViewById on every access, so it is null before inflation and returns
     * the new view after reinflate.
     */
    override val mainFrame: ViewGroup? get() = findViewById(R.id.nm_tos_main_frame)

    override val errorLayout: ViewGroup? get() = findViewById(R.id.nm_tos_error_layout)

    override val safeArea: ViewGroup? get() = findViewById(R.id.nm_tos_safe_area)

    override val progressBar: ProgressBar? get() = findViewById(R.id.nm_tos_progressbar)

    private val agreeButton: ViewGroup? get() = findViewById(R.id.nm_tos_agree_button_layout)

    private val cancelButton: ViewGroup? get() = findViewById(R.id.nm_tos_cancel_button_layout)

    private val buttonLayout: LinearLayout? get() = findViewById(R.id.nm_tos_button_layout)

    /**
     * Expects the button's first child to be a ViewGroup whose second child is the label; any
     * other structure yields null.
     */
    private fun getTextViewInButton(buttonLayout: ViewGroup?) = (buttonLayout?.getChildAt(0) as? ViewGroup?)?.getChildAt(1) as? TextView?

    override fun inflate(): View {
        return inflate(R.layout.nm_tos_single)
    }

    override fun onKeyboardVisibilityChanged(visible: Boolean) = Unit
    /**
     * Rebuilds the same layout for the new orientation.
     */
    override fun onOrientationChanged(orientation: Int) = reinflate(R.layout.nm_tos_single)

    override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleExtra: View?) {
        super.initTitleBar(titleBar, titleText, titleExtra)
        findViewById<TextView>(R.id.nm_tos_title)?.let{it.text = termsData.titleAndRequired}
    }

    override fun initWebView(webView: WebView?) {
        super.initWebView(webView)

        webView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // addView rejects a child that already has a parent, and the lazily created web view may
        // still be attached to a previously inflated layout.
        if(webView?.parent.let{it is ViewGroup && webView != null}) (webView?.parent as ViewGroup).removeView(webView)

        // Index 0 places the web view beneath the container's other children.
        findViewById<ViewGroup?>(R.id.nm_tos_round_layout)?.addView(webView, 0)
    }

    override fun initCustomViews(customViews: Map<String, View?>?) {
        super.initCustomViews(customViews)

        // Labels come from localeContext rather than the activity's own resources.
        getTextViewInButton(agreeButton)?.text = localeContext.getString(R.string.nm_terms_of_service_agree)

        getTextViewInButton(cancelButton)?.text = localeContext.getString(R.string.nm_terms_of_service_disagree)

        // Clicks only notify the controller; agreeing and cancelling are handled there.
        agreeButton?.setOnClickListener {
            termsController.onAgreeClick()
        }

        cancelButton?.setOnClickListener {
            termsController.onCancelClick()
        }
    }
}
