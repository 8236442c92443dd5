/*
 * Sits between a WebView and its BaseWebViewController. It sorts each navigation URL into a
 * URLType and, for recognised deep links, hands it to a WebViewDeepLinkUtil helper instead of
 * letting the WebView load it. Both shouldOverrideUrlLoading overloads send control through
 * onPageLoading, which classifies with URLType.get and then dispatches. The isError flag is
 * cleared in onPageStarted, set by onReceiveError and passed to the controller in onPageFinished,
 * so its value describes only the current page load. Subclasses can customise behaviour through
 * onPageLoading and onReceiveError, while the platform callbacks stay final.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil

import java.util.Locale

open class NMWebViewClient(protected val controller: BaseWebViewController) : WebViewClient()  {

    companion object {
        private val TAG = WebViewClient::class.java.name

        /**
         * In the OLD_REWARD branch, everything after the first occurrence of this marker is loaded
         * as a new URL.
         */
        private const val ACTION_STRING = "action="

        /**
         * Legacy click URLs are recognised by host "click" together with path "/deeplink"
         * (OLD_SHOW) or the presence of this text anywhere in the URL (OLD_WEB_SHOP).
         */
        const val SCHEME_COMMON_WEBSHOP = "commonwebshop"
        const val HOST_CLICK = "click"
        private const val PATH_DEEPLINK = "/deeplink"

        /**
         * Compared as a lower-cased prefix of the whole URL, so any letter case matches.
         */
        private const val REWARD_URL = "receiverewardok"

        const val RUN_URL = "run://"
        /**
         * Matched case-insensitively as a prefix of the whole URL, giving OLD_PASTE.
         */
        private const val ACTION_COUPON_INPUT = "couponinput"
    }

    /**
     * True once a main-frame load error has been reported since the last onPageStarted. Only this
     * class and subclasses can change it.
     */
    var isError: Boolean = false
        protected set

    /**
     * Marks which handler onPageLoading runs for a URL. DEFAULT is the only value that lets the
     * WebView load the URL itself.
     */
    enum class URLType {
        DEFAULT,
        SHOW,
        RUN,
        PURCHASE,
        REWARD,
        COPY,
        PASTE,
        APP_EVENT,
        OTHER_KIT,
        INTENT,
        MARKET,
        OLD_SHOW,
        OLD_RUN,
        OLD_REWARD,
        OLD_PASTE,
        OLD_WEB_SHOP,
        UNKNOWN_DEEPLINK;

        companion object {
            /**
             * Returns null for a null URL or a URL without a scheme. Otherwise the checks run in
             * order and the first match wins: kit scheme, then intent and market, then the legacy
             * formats. contentsName is needed only for the OLD_SHOW check.
             */
            @JvmStatic
            operator fun get(url: String?, contentsName: String): URLType? {
                if (url != null) {
                    val uri = Uri.parse(url)
                    val scheme = uri.scheme ?: return null

                    return if (WebViewDeepLinkUtil.matches(
                            scheme,
                            WebViewDeepLinkUtil.SCHEME
                        )
                    ) {
                        // Under the kit scheme, host "nmwebview" selects an action by path. A
                        // missing or unrecognised path gives UNKNOWN_DEEPLINK rather than null.
                        if (WebViewDeepLinkUtil.matches(uri.host, "nmwebview")) {
                            val path = uri.path
                            when {
                                path.isNullOrEmpty() -> {
                                    UNKNOWN_DEEPLINK
                                }
                                WebViewDeepLinkUtil.matches(uri.path, "show") -> {
                                    SHOW
                                }
                                WebViewDeepLinkUtil.matches(uri.path, "run") -> {
                                    RUN
                                }
                                WebViewDeepLinkUtil.matches(uri.path, "purchase") -> {
                                    PURCHASE
                                }
                                WebViewDeepLinkUtil.matches(uri.path, "reward") -> {
                                    REWARD
                                }
                                WebViewDeepLinkUtil.matches(uri.path, "copy") -> {
                                    COPY
                                }
                                WebViewDeepLinkUtil.matches(uri.path, "paste") -> {
                                    PASTE
                                }
                                else -> {
                                    UNKNOWN_DEEPLINK
                                }
                            }
                        } else {
                            // Any other host under the kit scheme is either the app event manager
                            // or, by default, OTHER_KIT, which receives every remaining kit-scheme
                            // URL.
                            when {
                                WebViewDeepLinkUtil.matches(
                                    uri.host,
                                    "app.event.manager"
                                ) -> {
                                    APP_EVENT
                                }
                                else -> {
                                    OTHER_KIT
                                }
                            }
                        }
                    } else {
                        // Legacy checks use contains and startsWith on the whole URL string, so
                        // text in the query also counts. OLD_SHOW is tested before OLD_WEB_SHOP,
                        // so a click URL meeting both conditions is OLD_SHOW. Ordinary schemes
                        // such as http fall through to DEFAULT.
                        when {
                            WebViewDeepLinkUtil.matches(
                                uri.scheme,
                                "intent"
                            ) -> {
                                INTENT
                            }
                            WebViewDeepLinkUtil.matches(
                                uri.scheme,
                                "market"
                            ) -> {
                                MARKET
                            }
                            else -> {
                                // Legacy URL formats
                                if (url.contains(contentsName)
                                    && uri.host == HOST_CLICK
                                    && uri.path == PATH_DEEPLINK
                                ) {
                                    OLD_SHOW
                                } else if (url.contains(SCHEME_COMMON_WEBSHOP) && uri.host == HOST_CLICK) {
                                    OLD_WEB_SHOP
                                } else if (url.startsWith(RUN_URL)) {
                                    OLD_RUN
                                } else if (url.lowercase(Locale.ENGLISH)
                                        .startsWith(REWARD_URL.lowercase(Locale.ENGLISH))
                                ) {
                                    OLD_REWARD
                                } else if (url.lowercase(Locale.ENGLISH)
                                        .startsWith(ACTION_COUPON_INPUT.lowercase(Locale.ENGLISH))
                                ) {
                                    OLD_PASTE
                                } else {
                                    DEFAULT
                                }
                            }
                        }
                    }
                }
                // Reached only when url is null.
                return null
            }
        }
    }

    /**
     * Returns true when the URL was handled here and the WebView must not load it. Each guard
     * below returns false, so a null view, a non-Activity context, an empty URL or a missing
     * scheme leaves loading to the WebView.
     */
    protected open fun onPageLoading(view: WebView?, originUrl: String?): Boolean {
        if (view == null) {
            Log.w(TAG, "view is null")
            return false
        }

        val context: Context = view.context
        // The deep-link helpers are given this Activity as their context.
        if (context !is Activity) {
            Log.w(TAG, "context is not Activity")
            return false
        }

        if (originUrl.isNullOrEmpty()) {
            Log.w(TAG, "url is null or empty.")
            return false
        }

        val uri = Uri.parse(originUrl)
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.")
            return false
        }

        Log.d(TAG, "scheme: ${uri.scheme}, host: ${uri.host}, path: ${uri.path}")

        val scheme = uri.scheme
        if (scheme.isNullOrEmpty()) {
            Log.d(TAG, "scheme is null of empty.")
            return false
        }

        // Classified with the same contentsName that the controller later passes to the OTHER_KIT
        // handler.
        val type = URLType[originUrl, controller.contentsName]
        if (type != null) {
            when (type) {
                URLType.SHOW -> {
                    WebViewDeepLinkUtil.startShowDeepLink(context, uri)
                }
                URLType.RUN -> {
                    // The "gamecode" query parameter is passed on as is and may be null.
                    val gameCode = uri.getQueryParameter("gamecode")
                    WebViewDeepLinkUtil.startRunDeepLink(context, gameCode)
                }
                URLType.PURCHASE -> {
                    WebViewDeepLinkUtil.startPurchaseDeepLink(context, uri, controller.trackingId)
                }
                URLType.REWARD -> WebViewDeepLinkUtil.startRewardDeepLink(context, uri, view)
                URLType.COPY -> WebViewDeepLinkUtil.startCopyDeepLink(context, uri)
                URLType.PASTE -> {
                    WebViewDeepLinkUtil.startPasteDeepLink(context, view, uri.getQueryParameter("callback"))
                }
                URLType.APP_EVENT -> {
                    WebViewDeepLinkUtil.startAppEventDeepLink(context, uri, controller.trackingId)
                }
                URLType.OTHER_KIT -> {
                    WebViewDeepLinkUtil.startOtherKitDeepLink(context, uri,
                                                              controller.contentsName,
                                                              controller.callbackKitName,
                                                              controller.trackingId)
                }
                URLType.INTENT -> {
                    WebViewDeepLinkUtil.startIntentDeepLink(context, uri, view)
                }
                URLType.MARKET -> {
                    WebViewDeepLinkUtil.startDeepLink(context, uri)
                }
                URLType.OLD_SHOW -> {
                    Log.d(TAG, "click event")
                    // Forwards the "url" query parameter, not the click URI itself.
                    WebViewDeepLinkUtil.startDeepLink(context, uri.getQueryParameter("url"))
                }
                URLType.OLD_RUN -> {
                    Log.d(TAG, "RUN WINDOW")
                    val gameCode = originUrl.substring(RUN_URL.length)
                    WebViewDeepLinkUtil.startRunDeepLink(context, gameCode)
                }
                URLType.OLD_REWARD -> {
                    Log.d(TAG, "showViewListener.onRewarded")
                    // The broadcast is sent even when the URL has no "action=" part.
                    WebViewBroadcast.send(context.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)
                    val index = originUrl.indexOf(ACTION_STRING)
                    if (index > -1) {
                        val str = originUrl.substring(index + ACTION_STRING.length)
                        Log.d("shouldOverrideUrlLoading - substring", str)
                        view.loadUrl(str)
                    }
                }
                URLType.OLD_PASTE -> {
                    // Uses the fixed callback name "inputApply", whereas PASTE reads it from the
                    // "callback" query parameter.
                    WebViewDeepLinkUtil.startPasteDeepLink(context, view, "inputApply")
                }
                URLType.OLD_WEB_SHOP -> {
                    WebViewDeepLinkUtil.startPurchaseDeepLink(context, uri, controller.trackingId)
                }
                // Only logs, yet the load is still blocked because the result below is true.
                URLType.UNKNOWN_DEEPLINK -> {
                    if (uri.path.isNullOrEmpty()) {
                        Log.w(TAG, "path is null or empty")
                    }
                }
                URLType.DEFAULT -> {
                }
            }
        }

        // Every classified type except DEFAULT, including UNKNOWN_DEEPLINK, stops the WebView from
        // loading the URL.
        return type != URLType.DEFAULT
    }

    /**
     * Both onReceivedError overloads funnel into this hook. Within this class it is the only place
     * that sets isError, so an override that skips super leaves the flag false.
     */
    protected open fun onReceiveError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Log.w(TAG, "onReceivedError : $failingUrl : [$errorCode] $description")
        isError = true
    }

    /**
     * The scheme must always match. Host and path are compared only when given, so isMatchedUrl(u,
     * "commonwebshop", "click") ignores the path.
     */
    protected fun isMatchedUrl(originUrl: String, targetScheme: String, host: String? = null, path: String? = null): Boolean {
        val uri: Uri = Uri.parse(originUrl)
        if (!WebViewDeepLinkUtil.matches(uri.scheme, targetScheme)) {
            return false
        } else if (host != null && !WebViewDeepLinkUtil.matches(uri.host, host)) {
            return false
        } else if (path != null && !WebViewDeepLinkUtil.matches(uri.path, path)) {
            return false
        }

        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, pFavicon: Bitmap?) {
        super.onPageStarted(view, url, pFavicon)
        Log.v(TAG, "onPageStarted : $url")

        // Cleared so that an error from the previous page is not reported for this one.
        isError = false

        controller.onPageStarted(view, url, pFavicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Log.v(TAG, "onPageFinished : $url")

        // Cookies are synced before the controller is told the page finished.
        CookieUtil.sync()

        // The controller learns whether a main-frame error happened since onPageStarted.
        controller.onPageFinished(view, url, isError)

        (view as? NMWebView)?.setTitle(view?.title)

        super.onPageFinished(view, url)

        // On each finished page the layer type is set again from the contents'
        // hardwareAcceleration flag: hardware when true, software otherwise.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            view?.setLayerType(if (controller.contents.hardwareAcceleration) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_SOFTWARE
                    , null)
        }
    }

    /**
     * This older callback forwards every error, with no main-frame filtering.
     */
    @Deprecated("Deprecated in Java")
    final override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        onReceiveError(view, errorCode, description, failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    final override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // A missing error object is reported as code 0 with a null description.
        val errorCode = error?.errorCode ?: 0
        val errorDescription = error?.description?.toString()
        val failingUrl = request?.url?.toString()

        // A null request is treated as main frame. Subresource failures are passed to super only
        // and do not set isError.
        if (request?.isForMainFrame != false) {
            onReceiveError(view, errorCode, errorDescription, failingUrl)
        }
        super.onReceivedError(view, request, error)
    }

    /**
     * Short-circuits: super is consulted only when onPageLoading did not handle the URL.
     */
    @Deprecated("Deprecated in Java")
    final override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Log.v(TAG, "shouldOverrideUrlLoading : $url")
        return onPageLoading(view, url) || super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * Same decision as the string overload, applied to the request URL.
     */
    final override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Log.v(TAG, "shouldOverrideUrlLoading : ${request?.url?.toString()}")
        return onPageLoading(view, request?.url?.toString()) || super.shouldOverrideUrlLoading(view, request)
    }
}
