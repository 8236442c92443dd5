package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import java.util.UUID
import kotlin.reflect.KClass

/**
 * What a web view shows: the page's URL (onLoadUrl, run off the main thread so it may wait for the
 * network), its look, and the hooks of its view, clients and closing. Each contents class has one
 * Global with the settings and session hooks its instances share.
 */
abstract class Contents {

    /** The settings and session hooks that the instances of one contents class share. */
    abstract class Global {
        abstract val contentsCode: Int
        abstract val contentsName: String
        abstract val preferenceConfig: WebViewPreference.Config
        /** Whether a show before the session is initialized waits for it rather than failing. */
        open val waitForGMC2Loaded: Boolean = false
        open val disableSetConfig: Boolean = false

        val resultFactory: WebViewResult.Factory by lazy { WebViewResult.Factory(contentsCode) }

        protected open fun getWebViewController(activity: Activity, dialog: Dialog, contents: Contents,
                                                listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController =
            WebViewController(activity, dialog, contents, listener, config)

        fun getWebViewControllerInternal(activity: Activity, dialog: Dialog, contents: Contents,
                                         listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController =
            getWebViewController(activity, dialog, contents, listener, config)

        /** The contents a /show deep link of this Global's name opens, or null. */
        open fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? = null

        /** The deep link's location parameter, or -1. */
        fun getLocation(uri: Uri): Int = uri.getQueryParameter("location")?.toIntOrNull() ?: -1

        fun onInvalidLocation(activity: Activity, location: Int) {
            val result = resultFactory.create(7, fromDeepLink = true, message = location.toString())
            Log.w(TAG, result.message)
            DialogUtil.showErrorDialog(activity, result.resultCode)
        }

        open fun onCreatedSession() {}
        open fun onInitializedSession() {}
        open fun onSignedSession() {}
        open fun onUpdatedSession(type: Int) {}
    }

    /** The page to load, or the result the show fails with. */
    class URLResult private constructor(val url: String?, val postData: ByteArray?, val result: WebViewResult?) {
        constructor(url: String, postData: ByteArray?) : this(url, postData, null)
        constructor(result: WebViewResult) : this(null, null, result)
    }

    abstract val global: Global
    open val defaultConfig: WebViewConfig = WebViewConfig()
    /** Applied over every other config. */
    open val forcedConfig: WebViewConfig? = null
    open val callbackKitName: String? = null
    /** Whether the page resizes for the soft keyboard (else it pans). */
    open val adjustResize: Boolean = true
    open val hardwareAcceleration: Boolean = true

    /** Set when a deep link shows these contents: no config is kept, no check of today or showing. */
    var fromDeepLink: Boolean = false
        internal set
    var url: String = ""
        private set
    var postData: ByteArray? = null
        private set
    val trackingId: String = UUID.randomUUID().toString()
    /** The key of "do not show today": what checkDoNotShowToday checked, else the URL. */
    var doNotShowTodayKey: String = ""
        get() = field.ifEmpty { url }
        private set

    val softInputMode: Int
        get() = if (adjustResize) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN

    protected val resultFactory: WebViewResult.Factory by lazy { WebViewResult.Factory(global.contentsCode) }

    internal lateinit var loadedActivity: Activity
    internal lateinit var loadedListener: OnWebViewEventListener
    internal lateinit var loadedConfig: WebViewConfig.Value

    /**
     * Gets the URL on a worker thread; a failure goes to the listener on the main thread, a URL is
     * kept with the listener and config for the dialog, then onLoaded runs.
     */
    fun loadUrl(activity: Activity, listener: OnWebViewEventListener, config: WebViewConfig.Value, onLoaded: () -> Unit) {
        Thread {
            val urlResult = onLoadUrl(activity)
            val loaded = urlResult?.url
            if (urlResult?.result != null || loaded.isNullOrEmpty()) {
                val result = urlResult?.result ?: resultFactory.create(2)
                Log.w(TAG, result.message)
                activity.runOnUiThread { listener.onEvent(WebViewState.FAILED, result) }
                return@Thread
            }
            url = loaded
            postData = urlResult.postData
            loadedActivity = activity
            loadedListener = listener
            loadedConfig = config
            onLoaded()
        }.start()
    }

    protected abstract fun onLoadUrl(context: Context): URLResult?

    protected open fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
        ViewManager(controller, config)

    protected open fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient = NMWebViewClient(controller)

    protected open fun getWebChromeClient(controller: BaseWebViewController): NMWebChromeClient = NMWebChromeClient(controller)

    protected open fun onOpened(activity: Activity) {}

    protected open fun onOpened(activity: Activity, controller: BaseWebViewController) = onOpened(activity)

    /** The result the listener hears on closing; closing with none reports RESULT_OK. */
    protected open fun onClosed(activity: Activity, result: WebViewResult?): WebViewResult = result ?: WebViewResult.RESULT_OK

    protected open fun onClosed(activity: Activity, controller: BaseWebViewController, result: WebViewResult?): WebViewResult =
        onClosed(activity, result)

    /** Returns true when the contents handled the broadcast itself. */
    protected open fun onReceivedBroadcast(activity: Activity, action: String, bundle: Bundle, controller: BaseWebViewController): Boolean = false

    fun getViewManagerInternal(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
        getViewManager(controller, config)

    fun getWebViewClientInternal(controller: BaseWebViewController): NMWebViewClient = getWebViewClient(controller)

    fun getWebChromeClientInternal(controller: BaseWebViewController): NMWebChromeClient = getWebChromeClient(controller)

    fun onOpenedInternal(activity: Activity, controller: BaseWebViewController) = onOpened(activity, controller)

    fun onClosedInternal(activity: Activity, controller: BaseWebViewController, result: WebViewResult?): WebViewResult? =
        onClosed(activity, controller, result)

    fun onReceivedBroadcastInternal(activity: Activity, action: String, bundle: Bundle, controller: BaseWebViewController): Boolean =
        onReceivedBroadcast(activity, action, bundle, controller)

    protected fun checkSignIn(prefix: String = ""): URLResult? {
        val gameToken = SessionImpl.getInstance().gameToken
        return if (gameToken.isNullOrEmpty()) WebViewResult.Factory(global.contentsCode, prefix).create(1).toUrlResult() else null
    }

    /** Counts down the skip count that the preference holds: skipped while some is left. */
    protected fun checkSkipCount(context: Context): URLResult? =
        if (WebViewPreference.with(context, global.preferenceConfig).useSkipCount()) resultFactory.create(11).toUrlResult() else null

    protected fun checkDoNotShowToday(context: Context, key: String, prefix: String = ""): URLResult? {
        doNotShowTodayKey = key
        return if (WebViewPreference.with(context, global.preferenceConfig).isNotShowToday(key))
            WebViewResult.Factory(global.contentsCode, prefix).create(12).toUrlResult() else null
    }

    protected fun toUrlResult(result: WebViewResult): URLResult = URLResult(result)

    @JvmName("asUrlResult")
    protected fun WebViewResult.toUrlResult(): URLResult = URLResult(this)

    /** Closes the dialog that shows these contents. */
    protected fun closeThisWebView(result: WebViewResult) = WebViewBroadcast.requestClose(result, trackingId)

    companion object {
        private val TAG = Contents::class.java.name

        /** The Global of each contents class (WebView.setConfig, the session hooks, /show deep links). */
        val GLOBALS: Map<KClass<out Contents>, Global> = mapOf(
            Notice::class to NoticeGlobal,
            GameGuide::class to GameGuideGlobal,
            CommonWebView::class to CommonWebViewGlobal,
            Forum::class to ForumGlobal,
            Coupon::class to CouponGlobal,
            CustomerSupport::class to CustomerSupportGlobal,
            Promotion::class to PromotionGlobal,
            ChannelConnect::class to ChannelConnectGlobal,
            ChinaRNAuth::class to ChinaRNAuthGlobal.INSTANCE
        )

        fun onCreatedSession() = GLOBALS.values.forEach { it.onCreatedSession() }

        fun onInitializedSession() = GLOBALS.values.forEach { it.onInitializedSession() }

        fun onSignedSession() = GLOBALS.values.forEach { it.onSignedSession() }

        fun onUpdatedSession(type: Int) = GLOBALS.values.forEach { it.onUpdatedSession(type) }

        /**
         * nm<gameCode>://nmwebview/show?contents=<contentsName>&... shows those contents (a plain
         * ?url=... the common web view); their events go to the listener of the last shown view.
         */
        fun onDeepLink(activity: Activity?, uri: Uri) {
            if (activity == null || !WebViewDeepLinkUtil.matches(uri.path, "show")) {
                Log.w(TAG, "onDeepLink: no activity or unknown path : $uri")
                return
            }
            val name = uri.getQueryParameter("contents") ?: CommonWebViewGlobal.contentsName
            val global = GLOBALS.values.firstOrNull { it.contentsName == name }
            if (global == null) {
                Log.w(TAG, "onDeepLink: unknown contents : $name")
                return
            }
            val contents = global.getContentsForShowDeepLink(activity, uri) ?: return
            contents.fromDeepLink = true
            val webView = WebView.contents(contents)
            WebViewPlugin.companion.onDeepLinkListener?.let { webView.listener(it) }
            webView.show()
        }
    }
}
