/*
 * Builds and shows a web view window for a Contents object. A caller gets a WebView from
 * contents(), may chain config() and listener(), then calls show(), which checks the session
 * status and either fails, queues the display until the session is ready, or shows at once.
 * Showing resolves the final configuration, passes it to Contents.loadUrl, and posts
 * ShowWebViewRunnable to the UI thread once loading reports back. The companion holds process-wide
 * state: preset configs per contents key, filled by setConfig, and per-class flags marking a
 * queued show.
 */
package com.zalvovan.uiview

import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.contents.CommonWebView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import kotlin.reflect.KClass

class WebView(val contents: Contents) {
    companion object {
        private val TAG: String = WebView::class.java.name
        const val VERSION = "4.7.1.3.3"

        /**
         * Read once per instance at construction, so a later setConfig does not reach an existing
         * WebView; written both by callers and by buildConfig.
         */
        private val contentsPreConfig: HashMap<String, WebViewConfig> = HashMap()

        // Configs are keyed by the superclass name unless the superclass is a base Contents class.
        private fun <T : Contents> getContentsName(c: Class<out T>): String {
            val superClass = c.superclass
            // Example: for class Foo : Contents the superclass name contains "Contents", so the
            // key is Foo's name; for class Bar : Foo the key is also Foo's name, so subclasses
            // share their parent's preset.
            return if (superClass == null || superClass.name.contains("Contents"))
                c.name
            else superClass.name
        }

        /**
         * Keyed by javaClass.name rather than the getContentsName key; true only between queuing a
         * show and that window reporting CLOSED, FAILED or OPENED.
         */
        private var isWaitingForShow: HashMap<String, Boolean> = HashMap()

        /**
         * 현재 표시되고 있는 WebView 창을 닫습니다.
         */
        @JvmStatic
        fun close() : Unit = Log.APICalled("void WebView.close()", null).run {
            WebViewBroadcast.requestClose()
        }

        /**
         * Creates a WebView for the given contents.
         *
         * @param contents [Contents] to show in the WebView
         * @return [WebView]
         */
        @JvmStatic
        fun contents(contents: Contents): WebView =
            WebView(contents)

        /**
         * 노출할 Contents의 이름으로 WebView를 생성합니다.
         *
         * @param name contents name
         */
        @JvmStatic
        fun contents(name: String): WebView =
            WebView(CommonWebView(name))

        /**
         * WebView Contents 클래스 타입을 기반으로 WebView 정보 설정을 지정합니다.
         *
         * @param contentsCls WebView의 Contents 클래스 타입
         * @param webViewConfig WebView 정보를 설정할 [WebViewConfig] 객체
         */
        fun <T : Contents> setConfig(contentsCls: KClass<out T>, webViewConfig: WebViewConfig) {
            setConfig(contentsCls.java, webViewConfig)
        }

        /**
         * WebView Contents 클래스 타입을 기반으로 WebView 정보 설정을 지정합니다.
         *
         * @param contentsCls WebView의 Contents 클래스 타입
         * @param webViewConfig WebView 정보를 설정할 [WebViewConfig] 객체
         */
        @JvmStatic
        fun <T : Contents> setConfig(contentsCls: Class<out T>, webViewConfig: WebViewConfig) {
            val parameters =
                "Parameters\nContents : ${contentsCls.simpleName}, WebViewConfig : $webViewConfig"
            Log.APICalled("void WebView.setConfig()", parameters)
            Log.d(TAG, parameters)
            // A class with no GLOBALS entry gives null here, so its config is stored; only an
            // explicit disableSetConfig of true blocks the write.
            val global = Contents.GLOBALS[contentsCls.kotlin]
            if (global?.disableSetConfig == true) {
                Log.d(TAG, "DisableSetConfig")
                return
            }

            contentsPreConfig[getContentsName(contentsCls)] = webViewConfig
        }
    }

    private val resultFactory: WebViewResult.Factory by lazy {
        WebViewResult.Factory(contents.global.contentsCode)
    }

    private var config: WebViewConfig? = null
    private var preConfig: WebViewConfig? = contentsPreConfig[getContentsName(contents::class.java)]

    /**
     * Later steps override earlier ones: the contents defaults first, then view settings from this
     * instance's config if it set any view config (else the class preset), then web settings from
     * the instance config, then setByGMC2, and forcedConfig last. For non-deep-link contents the
     * merged config is written back as the class preset, so the next WebView of that class starts
     * from it unless disableSetConfig is set.
     */
    private fun buildConfig(): WebViewConfig.Value {
        val config = contents.defaultConfig

        val preViewConfig = if (
            this@WebView.config?.isSetViewConfig == true
        ) {
            Log.d(TAG, "buildConfig : viewConfig ${this@WebView.config}")
            this@WebView.config
        } else {
            Log.d(TAG, "buildConfig: preViewConfig $preConfig")
            preConfig
        }
        config.updateViewConfig(preViewConfig)
        config.updateWebConfig(this@WebView.config)
        config.setByGMC2()

        val forcedConfig = contents.forcedConfig
        if (forcedConfig != null) {
            Log.d(TAG, "buildConfig: forcedConfig $forcedConfig")
            config.update(forcedConfig)
        }

        if (!contents.fromDeepLink) {
            setConfig(contents::class.java, config)
        }

        return config.build()
    }

    private var listener: OnWebViewEventListener? = null

    private fun showImmediately() {
        // Wraps the caller's listener so any terminal or opened state clears the waiting flag;
        // without this a failed or closed show would block every later show of the same class.
        val newListener = OnWebViewEventListener.addCallback(
            this.listener, mapOf(
                Pair(WebViewState.CLOSED) {
                    isWaitingForShow[contents.javaClass.name] = false
                },
                Pair(WebViewState.FAILED) {
                    isWaitingForShow[contents.javaClass.name] = false
                },
                Pair(WebViewState.OPENED) {
                    isWaitingForShow[contents.javaClass.name] = false
                    if (!contents.fromDeepLink) {
                        // Passes the caller-facing listener, not the wrapper, so deep-link events
                        // reach the caller without touching the waiting flag.
                        WebViewPlugin.companion.setOnDeepLinkListener(this.listener)
                    }
                }
            )
        )

        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            // Failure goes through the wrapped listener so the waiting flag is reset even when no
            // activity exists.
            val result = resultFactory.create(3)
            Log.w(TAG, result.message)
            newListener.onEvent(WebViewState.FAILED, result)
            return
        }

        // buildConfig runs here, at show time, so a queued show picks up presets set while it
        // waited.
        contents.loadUrl(activity, newListener, buildConfig()) {
            if (activity.isFinishing) {
                // 액티비티가 사라질 수도 있기때문에 아예 에러 처리를 해준다.
                val result = resultFactory.create(10)
                Log.w(TAG, result.message)
                newListener.onEvent(WebViewState.FAILED, result)
            } else if (!contents.fromDeepLink && WebViewDialog.Companion.isShowing(contents)) {
                val result = resultFactory.create(8)
                Log.w(TAG, result.message)
                newListener.onEvent(WebViewState.FAILED, result)
            } else {
                activity.runOnUiThread(ShowWebViewRunnable(contents))
            }
        }
    }

    private fun showWhenLoadedGMC2() {
        // A second show of the same class while one is queued fails at once instead of queuing
        // twice.
        if (isWaitingForShow[contents.javaClass.name] == true) {
            val result = resultFactory.create(9)
            Log.e(TAG, result.message)
            // With no listener set the failure is only logged.
            listener?.onEvent(WebViewState.FAILED, result)
            return
        }

        when (SessionImpl.getInstance().status) {
            // Any other session status falls through and shows immediately.
            SessionStatus.NONE, SessionStatus.INITIALIZING -> {
                if (contents.global.waitForGMC2Loaded) {
                    Log.d(TAG, "session not initialized. waiting...")
                    Log.d(TAG, "SessionImpl.getInstance().queue.add(show)")
                    isWaitingForShow[contents.javaClass.name] = true
                    val show = Runnable {
                        Log.d(TAG, "reserved show start")
                        showImmediately()
                    }
                    // The runnable is run later by the session queue; control returns now, and the
                    // outcome arrives only through the listener.
                    SessionImpl.getInstance().queue.add(show)
                    return
                } else {
                    val result = resultFactory.create(3)
                    Log.e(TAG, result.message)
                    listener?.onEvent(WebViewState.FAILED, result)
                    return
                }
            }
            else -> {}
        }

        showImmediately()
    }

    /**
     * Sets the WebViewConfig to set the WebView information.
     *
     * @param config [WebViewConfig] where WebView information is set
     * @return [WebView]
     */
    fun config(config: WebViewConfig): WebView {
        this.config = config
        return this
    }

    /**
     * Sets a listener to receive the WebView show events.
     *
     * @param onWebViewEventListener [OnWebViewEventListener]
     * @return [WebView]
     */
    fun listener(onWebViewEventListener: OnWebViewEventListener): WebView {
        // Each call replaces the earlier listener; the wrapper logs every state before forwarding
        // it unchanged.
        this.listener = object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                Log.d(TAG, "WebView.show_callback ${state.name}")
                Log.APICallback("void WebView.show()", state.name)
                onWebViewEventListener.onEvent(state, result)
            }
        }

        return this
    }

    /**
     * Display WebView.
     *
     * If Contents.Global.waitForGMC2Loaded is true and the session is not initialized yet,
     * the WebView is shown once the session initialization completes.
     */
    fun show() : Unit = "Parameters\nContents : ${contents.global.contentsName}".run {
        Log.APICalled("void WebView.show()", this)
        Log.d(TAG, this)
        showWhenLoadedGMC2()
    }

}
