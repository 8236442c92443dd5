/*
 * Lays out the COPPA email web screen and keeps the web view, title bar, bottom area and floating
 * back button in step with the keyboard and orientation. The back button is published through
 * customViews under the "backButton" key, where the email controller looks it up to hide it or to
 * pick the close result. The web view is created lazily once and moved into the main container by
 * initWebView. Cutout handling does nothing.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.res.Configuration
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebView

class CoppaEmailViewManager(
    controller: WebViewController,
    config: WebViewConfig.Value
) : ViewManager(controller, config) {

    /**
     * The web view is created once per manager and survives reinflate, which is why initWebView
     * detaches it from any old parent.
     */
    override val webView: WebView? by lazy { NMWebView(activity) }

    override val cutoutManager: BaseCutoutManager by lazy {
        object : BaseCutoutManager(activity, null, null) {
            override val jsCutoutFunctionName: String? = null
            override val jsCutoutFunctionParam: String? = null
            override fun onChangedCutout(cutout: DisplayCutout) {
            }
        }
    }

    override val errorLayout: ViewGroup?
        get() = findViewById(R.id.nm_tos_cpp_error_layout)

    override val titleBar: ViewGroup?
        get() = findViewById(R.id.nm_tos_cpp_email_top)

    private fun getBottom(): View? =
        findViewById(R.id.nm_tos_cpp_email_bottom)

    fun getBackButton(): Button? =
        findViewById(R.id.nm_tos_floating_back)

    /**
     * This map is rebuilt on every read, so after reinflate it points at the current layout's
     * button.
     */
    override val customViews: Map<String, View?>
        get() = mapOf("backButton" to getBackButton())

    override fun inflate(): View =
        inflate(R.layout.nm_tos_cpp_email)

    override fun initCustomViews(views: Map<String, View?>?) {
        super.initCustomViews(views)
        getBackButton()?.let { btn ->
            btn.visibility = if (config.useFloatingBackButton) View.VISIBLE else View.GONE
            btn.setOnClickListener {
                controller.onBackPressed()
            }
        }
    }

    override fun initTitleBar(
        titleBar: ViewGroup?,
        titleView: TextView?,
        extraView: View?
    ) {
        super.initTitleBar(titleBar, titleView, extraView)
        findViewById<TextView>(R.id.nm_tos_cpp_title)?.text = localeContext.getString(R.string.nm_tos_cpp_1)
    }

    override fun initWebView(view: WebView?) {
        super.initWebView(view)

        view?.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // Adding a view that still has a parent throws IllegalStateException, so the web view is
        // removed from its old parent first.
        if (view?.parent is ViewGroup) {
            (view?.parent as ViewGroup).removeView(view)
        }

        // Index 0 puts the web view first in the main container, beneath any other children.
        findViewById<ViewGroup>(R.id.nm_tos_cpp_main)?.let { layout ->
            layout.addView(view, 0)
        }
    }

    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        // Only landscape with the keyboard shown hides both bars and shrinks the web view to the
        // resize content height. Every other case restores both bars and full height.
        if (visible && activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleBar?.let { it.visibility = View.GONE }
            getBottom()?.let { it.visibility = View.GONE }
            webView?.let {
                it.layoutParams =
                    it.layoutParams?.apply {
                        height = ViewUtil.getAdjustResizeContentHeight(controller.dialog)
                    }
            }
        } else {
            titleBar?.let { it.visibility = View.VISIBLE }
            getBottom()?.let { it.visibility = View.VISIBLE }
            webView?.let {
                it.layoutParams =
                    it.layoutParams?.apply {
                        height = MATCH_PARENT
                    }
            }
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        // Rebuilds from the same layout resource whatever the new orientation value is.
        reinflate(R.layout.nm_tos_cpp_email)
    }
}
