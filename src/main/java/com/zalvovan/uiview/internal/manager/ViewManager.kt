package com.zalvovan.uiview.internal.manager

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.view.BorderRelativeLayout
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

/**
 * The web view's views (layout nm_webview): an optional title bar, the page in a frame drawn with
 * the stroke colour, a close button, the progress bar, the error view, and the optional floating
 * back, "do not show today" and controller bar (back, forward, reload/stop). The views are built
 * when the dialog first asks for them; a subclass may inflate its own layout and override the
 * views it finds there.
 */
open class ViewManager(val controller: WebViewController, val config: WebViewConfig.Value) : BaseViewManager {

    val activity: Activity
        get() = controller.activity

    /** The activity's context in the SDK's language, for the layout and its strings. */
    val localeContext: Context by lazy { WebViewUtil.getLocaleContext(activity) }

    private var root: View? = null
    private var orientation: Int = controller.activity.resources.configuration.orientation

    override val contentView: View
        get() = root ?: inflate().also { initViews() }

    override val webView: WebView? by lazy { NMWebView(activity) }
    override val mainFrame: ViewGroup? get() = findViewById(R.id.nm_webview_main_frame)
    open val safeArea: ViewGroup? get() = findViewById(R.id.nm_webview_safe_area)
    open val titleBar: ViewGroup? get() = findViewById(R.id.nm_webview_title_bar)
    override val titleText: TextView? get() = findViewById(R.id.nm_webview_title)
    override val progressBar: ProgressBar? get() = findViewById(R.id.nm_webview_progressbar)
    open val errorLayout: ViewGroup? get() = findViewById(R.id.nm_webview_error_layout)
    open val dimmedLayout: ViewGroup? get() = findViewById(R.id.nm_webview_dimmed)
    open val closeButton: Button? get() = findViewById(R.id.nm_webview_close)
    override val cutoutManager: BaseCutoutManager? by lazy { CutoutManager(activity, this, config) }
    override val customViews: Map<String, View?>? get() = null

    private val floatingBack: Button? get() = findViewById(R.id.nm_webview_floating_back)
    private val notShowToday: Button? get() = findViewById(R.id.nm_webview_not_show_today)
    private val controllerBar: ViewGroup? get() = findViewById(R.id.nm_webview_controller_bar)
    private val goBack: Button? get() = findViewById(R.id.nm_webview_go_back)
    private val goForward: Button? get() = findViewById(R.id.nm_webview_go_forward)
    private val refresh: Button? get() = findViewById(R.id.nm_webview_refresh)

    open fun inflate(): View = inflate(R.layout.nm_webview)

    fun inflate(layout: Int): View = LayoutInflater.from(localeContext).inflate(layout, null).also { root = it }

    /** Builds the views again from the layout (after a rotation) and shows them. */
    fun reinflate(layout: Int) {
        inflate(layout)
        initViews()
        controller.setContentView()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findViewById(id: Int): T? = root?.findViewById<View>(id) as T?

    private fun initViews() {
        initTitleBar(titleBar, titleText, titleBar)
        initWebView(webView)
        initCustomViews(customViews)

        val stroke = config.strokeColor?.let { Color.parseColor(it) }
        val frame = mainFrame
        if (stroke != null && frame is BorderRelativeLayout) {
            frame.borderColor = stroke
            frame.borderWidth = Utils.dpToPixel(2f, activity).toFloat()
        }
        if (config.useDim) {
            val margin = Utils.dpToPixel(24f, activity)
            dimmedLayout?.setPadding(margin, margin, margin, margin)
        }
        closeButton?.setOnClickListener { controller.close() }
        floatingBack?.setOnClickListener { controller.onBackPressed() }
        notShowToday?.visibility = if (config.useNotShowToday) View.VISIBLE else View.GONE
        notShowToday?.setOnClickListener { controller.doNotShowToday() }
        controllerBar?.visibility = if (config.useControllerBar) View.VISIBLE else View.GONE
        goBack?.setOnClickListener { webView?.goBack() }
        goForward?.setOnClickListener { webView?.goForward() }
        errorLayout?.setOnClickListener { webView?.reload() }
        setProgressBarVisible(false)
        setErrorViewVisible(false)
        syncFloatingBack()
        syncControllerBarBackForward()
        toggleRefreshStop(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            root?.setOnApplyWindowInsetsListener { view, insets ->
                insets.displayCutout?.let { cutoutManager?.onChangedCutout(it) }
                view.onApplyWindowInsets(insets)
            }
        }
    }

    /** Shows the title bar when the config asks; a stroke colour paints its background. */
    open fun initTitleBar(layout: ViewGroup?, titleText: TextView?, titleBarBackground: View?) {
        layout?.visibility = if (config.useTitleBar) View.VISIBLE else View.GONE
        config.strokeColor?.let {
            titleBarBackground?.setBackgroundColor(Color.parseColor(it))
            titleText?.setTextColor(Color.WHITE)
        }
    }

    /** Hands the page to the controller's clients and puts it first in the main frame. */
    open fun initWebView(webView: WebView?) {
        webView ?: return
        webView.webViewClient = controller.getWebViewClient()
        webView.webChromeClient = controller.getWebChromeClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        val userAgent = webView.settings.userAgentString.orEmpty()
        if (config.userAgent.isNotEmpty() && !userAgent.endsWith(config.userAgent)) {
            webView.settings.userAgentString = "$userAgent ${config.userAgent}"
        }
        val frame = mainFrame ?: return
        if (webView.parent !== frame) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            frame.addView(webView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    open fun initCustomViews(customViews: Map<String, View?>?) {}

    override fun onConfigurationChanged(configuration: Configuration?) {
        val newOrientation = configuration?.orientation ?: return
        if (newOrientation != Configuration.ORIENTATION_UNDEFINED && newOrientation != orientation) {
            orientation = newOrientation
            onOrientationChanged(newOrientation)
        }
    }

    open fun onOrientationChanged(orientation: Int) {}

    override fun onKeyboardVisibilityChanged(visible: Boolean) {}

    override fun setProgressBarVisible(visible: Boolean) {
        progressBar?.visibility = if (visible && config.useProgressBar) View.VISIBLE else View.GONE
    }

    override fun syncFloatingBack() {
        floatingBack?.visibility = if (config.useFloatingBackButton) View.VISIBLE else View.GONE
    }

    override fun syncControllerBarBackForward() {
        goBack?.isEnabled = webView?.canGoBack() == true
        goForward?.isEnabled = webView?.canGoForward() == true
    }

    override fun toggleRefreshStop(isRefresh: Boolean) {
        refresh?.setText(if (isRefresh) R.string.nm_webview_refresh else R.string.nm_webview_stop)
        refresh?.setOnClickListener { if (isRefresh) webView?.reload() else webView?.stopLoading() }
    }

    override fun setErrorViewVisible(visible: Boolean) {
        errorLayout?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
