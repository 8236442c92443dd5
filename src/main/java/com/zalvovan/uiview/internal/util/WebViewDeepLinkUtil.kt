package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import org.json.JSONObject
import java.net.URISyntaxException

/**
 * The links a page follows out of the web view: the game's own deep links (nm<gameCode>://<part>/...,
 * handed to the session, which gives each to the part its host names) and other apps' links.
 */
@Suppress("UNUSED_PARAMETER")
object WebViewDeepLinkUtil {
    private val TAG = WebViewDeepLinkUtil::class.java.name

    val SCHEME: String
        get() = "nm" + Configuration.getGameCode()

    /** Whether a part of a URI is the name, in any case; a path's slashes don't count. */
    fun matches(value: String?, name: String): Boolean =
        value != null && value.trim('/').equals(name.trim('/'), ignoreCase = true)

    fun startDeepLink(context: Context, url: String?) {
        if (url.isNullOrEmpty()) {
            Log.w(TAG, "deep link url is null or empty")
            return
        }
        startDeepLink(context, Uri.parse(url))
    }

    fun startDeepLink(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (matches(uri.scheme, SCHEME)) {
            ActivityManager.getInstance().onNewIntent(intent)
            return
        }
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "no app for $uri")
        }
    }

    /** nmwebview/show: the web-view part shows the contents the link names. */
    fun startShowDeepLink(context: Context, uri: Uri) = startDeepLink(context, uri)

    /** Runs the game of that code, or opens its store page (DialogUtil, from {gameInfoUrl}/extend). */
    fun startRunDeepLink(context: Context, gameCode: String?) {
        val activity = context as? Activity
        if (activity == null || gameCode.isNullOrEmpty()) {
            Log.w(TAG, "run: no activity or game code")
            return
        }
        DialogUtil.showRunOrInstallGame(activity, SessionImpl.getInstance().getUrl("gameInfoUrl").orEmpty(), gameCode, 0, null)
    }

    /** A shop link becomes the purchase part's link: nm<gameCode>://iap/purchase?<its query>. */
    fun startPurchaseDeepLink(context: Context, uri: Uri, trackingId: String?) {
        val purchase = Uri.Builder().scheme(SCHEME).authority("iap").path("purchase").encodedQuery(uri.encodedQuery)
        trackingId?.let { purchase.appendQueryParameter("trackingId", it) }
        startDeepLink(context, purchase.build())
    }

    /** The view hears it is rewarded; the page goes on to the link's action, when it has one. */
    fun startRewardDeepLink(context: Context, uri: Uri, view: WebView) {
        WebViewBroadcast.send(context.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)
        uri.getQueryParameter("action")?.let { view.loadUrl(it) }
    }

    fun startCopyDeepLink(context: Context, uri: Uri) {
        val text = uri.getQueryParameter("text") ?: return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    /** Hands the clipboard's text to the page's function of that name. */
    fun startPasteDeepLink(context: Context, view: WebView, callback: String?) {
        if (callback.isNullOrEmpty()) return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
        view.evaluateJavascript("$callback(${JSONObject.quote(text)})", null)
    }

    fun startAppEventDeepLink(context: Context, uri: Uri, trackingId: String?) = startDeepLink(context, uri)

    fun startOtherKitDeepLink(context: Context, uri: Uri, contentsName: String, callbackKitName: String, trackingId: String?) =
        startDeepLink(context, uri)

    /** An intent: link starts its app; without one the page goes to its fallback URL or the app's store page. */
    fun startIntentDeepLink(context: Context, uri: Uri, view: WebView) {
        val intent = try {
            Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            Log.w(TAG, "bad intent link $uri")
            return
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val fallback = intent.getStringExtra("browser_fallback_url")
            if (fallback != null) view.loadUrl(fallback)
            else intent.`package`?.let { startDeepLink(context, Uri.parse("market://details?id=$it")) }
        }
    }
}
