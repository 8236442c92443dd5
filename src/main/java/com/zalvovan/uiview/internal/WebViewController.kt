/*
 * Runs one web content session shown inside a Dialog. It loads the content URL, keeps the progress
 * bar, title and navigation controls in step with page and chrome callbacks, and ends the session
 * through close. Lifecycle and result messages arrive as broadcasts. Their action strings are
 * checked in a fixed order, and the contents object sees each one first and can consume it. The
 * views come from a lazily built view manager. The keyboard layout listener is installed by
 * initSoftInputMode and released in onDismiss, so that release only finds a listener if init ran
 * first.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * Open so subclasses can change how the view is set and loaded, what happens on open, dismiss and
 * back press, and how a back-press close behaves.
 */
open class WebViewController(
    override val activity: Activity,
    val dialog: Dialog,
    override val contents: Contents,
    val listener: OnWebViewEventListener,
    val config: WebViewConfig.Value
) : BaseWebViewController {
    companion object {
        private val TAG = WebViewController::class.java.name
    }

    /**
     * Stays null unless the soft input mode is adjust-resize; onDismiss hands it to
     * releaseForcedAdjustSize either way.
     */
    private var forcedAdjustSizeListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override val contentsName: String = contents.global.contentsName
    /**
     * An empty or null kit name falls back to the global contents name, so "" becomes
     * contentsName.
     */
    override val callbackKitName: String = run {
        val name = contents.callbackKitName
        if (name.isNullOrEmpty()) contents.global.contentsName else name
    }

    val softInputMode: Int = contents.softInputMode

    /**
     * Built on first access from contents with this controller and config. Every view call below
     * goes through it, so the first such call creates the views.
     */
    val viewManager: BaseViewManager by lazy { contents.getViewManagerInternal(this, config) }
    /**
     * The getter returns a new receiver, with its own Handler, on every read, so the resume
     * debounce only covers broadcasts delivered to one instance.
     */
    val broadcastReceiver: WebViewBroadcast.WebViewBroadcastReceiver
        get() = object : WebViewBroadcast.WebViewBroadcastReceiver {
            private val handler = Handler(Looper.getMainLooper())
            override fun onReceive(context: Context?, intent: Intent) {
                val bundle = intent.extras
                if (bundle == null) { Log.w(TAG, "extras is null"); return }

                Log.d(TAG, bundle.toString())

                val action = bundle.getString(WebViewBroadcast.EXTRA_ACTION).orEmpty()
                // The contents hook runs before any built-in action; returning true skips all
                // handling below, including close.
                if (contents.onReceivedBroadcastInternal(activity, action, bundle, this@WebViewController)) return

                if (action == WebViewBroadcast.ACTION_CALL_ON_CLOSED) { listener.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK); return }
                if (action == WebViewBroadcast.ACTION_CALL_ON_REWARDED) { listener.onEvent(WebViewState.REWARDED, WebViewResult.RESULT_OK); return }

                if (action == WebViewBroadcast.ACTION_CLOSE) {
                    // a close request addressed to another tracking id is not for this view
                    val closeId = bundle.get(WebViewBroadcast.EXTRA_CLOSE_ID)
                    // A close with no id applies to every controller; one carrying an id is
                    // handled only by the controller whose trackingId equals it.
                    if (closeId != null && closeId != contents.trackingId) return
                    // Int.MIN_VALUE marks a missing code, which leaves result null. A code of 0
                    // with no message gives WebViewResult(0, "", data).
                    val resultCode = bundle.getInt(WebViewBroadcast.EXTRA_RESULT_CODE, Int.MIN_VALUE)
                    val resultMessage = bundle.getString(WebViewBroadcast.EXTRA_MESSAGE)
                    val resultData = bundle.getString(WebViewBroadcast.EXTRA_DATA)
                    var result: WebViewResult? = null
                    if (resultCode != Int.MIN_VALUE) result = WebViewResult(resultCode, resultMessage ?: "", resultData)
                    close(result); return
                }

                if (action == WebViewBroadcast.ACTION_ON_RESUME) {
                    // only the last resume within the delay is handled
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({
                        dialog.show()
                        viewManager.webView?.onResume()
                    }, 300); return
                }

                if (action == WebViewBroadcast.ACTION_ON_PAUSE) { viewManager.webView?.onPause(); return }

                // Stop only hides the dialog so a later resume can show the same one again;
                // destroy below dismisses it through close.
                if (action == WebViewBroadcast.ACTION_ON_STOP) { dialog.hide(); return }

                if (action == WebViewBroadcast.ACTION_ON_DESTROY) { close(); return }

                if (action == WebViewBroadcast.ACTION_ON_CONFIGURATION_CHANGED) {
                    val configuration = Configuration()
                    // Only the orientation is carried over; every other field keeps the value of a
                    // fresh Configuration.
                    configuration.orientation = bundle.getInt(WebViewBroadcast.EXTRA_ORIENTATION)
                    this@WebViewController.onConfigurationChanged(configuration); return
                }

                // These session actions are consumed here with no effect, which keeps them from
                // reaching the unknown-action warning.
                if (action == WebViewBroadcast.ACTION_ON_INITIALIZED_SESSION) { return }

                if (action == WebViewBroadcast.ACTION_ON_SIGNED_SESSION) { return }

                if (action == WebViewBroadcast.ACTION_ON_UPDATED_SESSION) { bundle.getInt(WebViewBroadcast.EXTRA_ACTION_CODE); return }

                // The result bundle reaches the page only when the web view is an NMWebView; other
                // web view types ignore it.
                if (action == WebViewBroadcast.ACTION_ON_ACTIVITY_RESULT) {
                    (viewManager.webView as? NMWebView)?.onActivityResult(bundle); return
                }

                if (action == WebViewBroadcast.ACTION_ON_REQUEST_PERMISSIONS_RESULT) {
                    bundle.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
                    bundle.getStringArray(WebViewBroadcast.EXTRA_PERMISSIONS)
                    bundle.getIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS)
                    return
                }

                Log.w(TAG, "unknown action")
            }
        }
    val url: String = contents.url
    override val trackingId: String? get() = contents.trackingId
    override val userData: HashMap<String, String>
        get() = config.userData

    fun initSoftInputMode(dialog: Dialog) {
        // Adjust-resize is applied through a layout listener instead of the window flag. Any other
        // mode is set on the dialog window, and nothing is set if the window is null.
        if (softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            forcedAdjustSizeListener = ViewUtil.applyAdjustResize(dialog)
        } else {
            dialog.window?.setSoftInputMode(softInputMode)
        }
    }

    fun initSystemBarsVisibility(activitySystemBarsVisibility: Pair<Boolean, Boolean>) {
        // Immersive mode hides both bars on the dialog and on its owner activity. Otherwise the
        // dialog copies the activity's pair of visibility flags.
        if (config.useImmersiveSticky == WebViewConfig.ImmersiveMode.USE) {
            ViewUtil.setSystemBarsVisibility(dialog.window, false to false)
            ViewUtil.setSystemBarsVisibility(dialog.ownerActivity?.window, false to false)
        } else {
            ViewUtil.setSystemBarsVisibility(dialog.window, activitySystemBarsVisibility)
        }
    }

    fun getContentView(): View = viewManager.contentView

    open fun loadUrlOnCreate() {
        // Null post data means a plain load of url; otherwise the body is posted to the same url.
        if (contents.postData == null) {
            viewManager.webView?.loadUrl(url)
        } else {
            viewManager.webView?.postUrl(url, contents.postData ?: ByteArray(0))
        }
    }

    open fun setContentView() {
        dialog.setContentView(viewManager.contentView)
    }

    fun onConfigurationChanged(configuration: Configuration?) {
        viewManager.onConfigurationChanged(configuration)
    }

    fun onKeyboardVisibilityChanged(isOpened: Boolean) {
        viewManager.onKeyboardVisibilityChanged(isOpened)
    }

    open fun onOpened() {
        listener.onEvent(WebViewState.OPENED, WebViewResult.RESULT_OK)
        contents.onOpenedInternal(activity, this)
    }

    open fun onDismiss() {
        // Also runs when no listener was installed, passing null, and destroys the web view when
        // it is an NMWebView.
        ViewUtil.releaseForcedAdjustSize(dialog, forcedAdjustSizeListener)
        (viewManager.webView as? NMWebView)?.onDestroy()
    }

    open fun onBackPressed() {
        // Priority order: first leave a full-screen custom view, then go back in history, and only
        // then close.
        val webView = viewManager.webView
        if (webView is NMWebView && webView.isFullScreen) {
            webView.onHideCustomView()
        } else if (viewManager.webView?.canGoBack() == true) {
            viewManager.webView?.goBack()
        } else {
            onBackPressedClose()
        }
    }

    override fun addFullScreenView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        // The callback is not kept, and nothing is added when the main frame is absent.
        viewManager.mainFrame?.addView(view)
    }

    override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
        viewManager.setProgressBarVisible(false)
        viewManager.syncFloatingBack()
        viewManager.syncControllerBarBackForward()
        viewManager.toggleRefreshStop(true)
        // The error view shows only for pages that finished with an error; cutout info goes to the
        // page only when dimming is off.
        viewManager.setErrorViewVisible(isError)
        if (!config.useDim) viewManager.cutoutManager?.sendCutoutInfoToWeb(viewManager.webView)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        viewManager.setProgressBarVisible(true)
        viewManager.syncFloatingBack()
        viewManager.syncControllerBarBackForward()
        // Passes false while loading, where onPageFinished passes true.
        viewManager.toggleRefreshStop(false)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        viewManager.titleText?.let { textView ->
            val finalTitle = when {
                title.isNullOrEmpty() -> ""
                title.contains("://") -> ""
                title.length > 50 -> ""
                else -> title
            }
            textView.text = finalTitle
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        viewManager.progressBar?.progress = newProgress
    }

    override fun close(result: WebViewResult?) {
        var result = result
        // Contents may replace or drop the result. When it returns null no CLOSED event is sent,
        // but the dialog is still dismissed.
        result = contents.onClosedInternal(activity, this, result)
        if (result != null) {
            listener.onEvent(WebViewState.CLOSED, result)
        }
        dialog.dismiss()
    }

    open fun onBackPressedClose() {
        close()
    }

    override fun doNotShowToday() {
        // Stores the not-show-today flag under the contents key before closing, so it is saved
        // even if close fails.
        WebViewPreference.with(activity, contents.global.preferenceConfig)
            .saveNotShowToday(contents.doNotShowTodayKey)
        close()
    }

    fun getWebViewClient(): NMWebViewClient = contents.getWebViewClientInternal(this)
    fun getWebChromeClient(): NMWebChromeClient = contents.getWebChromeClientInternal(this)
}
