/*
 * Builds the channel-connect web content for three locations (22001 default, 22002 guest, 22003
 * link), picked by the nested Default, Guest and Link subclasses. onLoadUrl runs gates in order
 * before it returns the page URL: sign-in, do-not-show-today, configured URL, then checks that
 * depend on the location. For the default location, onClosed records the date and count of each
 * display per player, and onLoadUrl reads them back to cap how often the page is shown. The page's
 * web client catches a connect deep link, runs the session channel connection, reloads the page on
 * success and shows a localized dialog with the outcome.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Session
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectConfig
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectLog
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Channel connection related content.(channelconnect)
 *
 */
open class ChannelConnect private constructor(location: Int) : LocationContents(location) {
    /**
     * For internal use.
     *
     * @suppress
     * @hide
     */
    companion object {
        private val TAG = ChannelConnect::class.java.name
    }

    /**
     * Every location shares one global, so its contentsCode is the same whichever subclass is in
     * use.
     */
    override val global: Contents.Global
        get() = ChannelConnectGlobal

    // 22001: default, 22002: guest, 22003: link
    private val resultMessagePrefix: String = when (location) {
        // The prefix goes into every result made through a Factory in this class, so a caller can
        // tell which location produced a failure; a location outside the three known values gets
        // the UnknownLocation prefix.
        22001 -> "DefaultLocation | "
        22002 -> "GuestLocation | "
        22003 -> "LinkLocation | "
        else -> "UnknownLocation | "
    }

    /**
     * Defaults are no title bar, dim on, the given stroke color and no floating back button. Each
     * byGMC2 call names a remote key, and when its lambda runs, the delivered value is applied to
     * the emitter over the default.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false).byGMC2Boolean("channel_connect_use_gnb") { emitter, value ->
            Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
            emitter.useTitleBar(value)
        }
        .useDim(true).byGMC2Boolean("channel_connect_use_dim") { emitter, value ->
            Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
            emitter.useDim(value)
        }
        .strokeColor("#5d5dc8").byGMC2StrokeColor("channel_connect_stroke_color")
        .useFloatingBackButton(false).byGMC2Boolean("channel_connect_floating_back_button") { emitter, value ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            emitter.useFloatingBackButton(value)
        }

    /**
     * Asks the server for channel reward status and always answers through the callback. A blank
     * domain gives code 2, a failed HTTP call gives 14 with the HTTP code, an unparsable body
     * gives 4 with the raw text, and a nonzero errorCode gives 14 again. On success the whole
     * parsed JSON comes back as data with code 0.
     */
    private fun getChannelConnectStatus(callback: (result: WebViewResult) -> Unit) {
        Log.d(TAG, "Request /channelreward/status")
        val resultFactory = WebViewResult.Factory(ChannelConnectGlobal.contentsCode, resultMessagePrefix)
        val domain = ChannelConnectConfig.channelConnectDomain
        // An empty domain short-circuits before any request is made, so no network call happens
        // when the domain is not configured.
        if (domain.isEmpty()) {
            callback(resultFactory.create(2))
            return
        }
        val url = Uri.parse(domain).buildUpon()
            .appendPath("channelreward")
            .appendPath("status")
            .build().toString()
        val bodyMap = hashMapOf<String, Any?>("gameCode" to Configuration.getGameCode(),
            "playerId" to SessionImpl.getInstance().getPlayerID(),
            "os" to "AOS",
            "localeCode" to Locale.getDefault().toString())
        // characterId is sent only when it is non-null and non-empty; otherwise the key is left
        // out of the body.
        ChannelConnectConfig.characterId?.let { characterId ->
            if (characterId.isNotEmpty()) {
                bodyMap["characterId"] = characterId
            }
        }
        // Channels are added only as a non-empty string, so a player with no connected channels
        // sends no channels key.
        val channelsString = ChannelConnectChannelManager.getConnectedChannels()
        if (channelsString.isNotEmpty()) {
            bodyMap["channels"] = channelsString
        }
        val httpAsyncTask = HttpAsyncTask(url, "GET")
        httpAsyncTask.addHeader("Accept", "application/json")
        httpAsyncTask.execute(bodyMap, HttpAsyncTask.HttpAsyncTaskListener { result, json ->
            if (!result.isSuccess()) {
                callback.invoke(resultFactory.create(14, requestCode = result.code, message = "(${result.code}) ${result.message}"))
                return@HttpAsyncTaskListener
            }
            val data = try {
                JSONObject(json ?: "")
            } catch (e: JSONException) {
                e.printStackTrace()
                callback.invoke(resultFactory.create(4, message = json ?: ""))
                return@HttpAsyncTaskListener
            }
            // check response error code (0: success)
            val errorCode = data.optInt("errorCode", -1)
            // A missing errorCode falls back to -1 and is treated as a failure, just like any
            // nonzero server code.
            if (errorCode != 0) {
                callback.invoke(resultFactory.create(14, requestCode = result.code, message = "($errorCode) ${data.optString("errorMessage")}"))
                return@HttpAsyncTaskListener
            }
            // The success result is built directly rather than through resultFactory, so it
            // carries no location prefix.
            callback.invoke(WebViewResult(0, "", data))
        })
    }

    /**
     * Gives onLoadUrl a synchronous form of the status request, so the reward check can return its
     * decision straight away. If toSync yields null, a code 0 result from resultFactory is
     * returned.
     */
    private fun getChannelConnectStatusSync() : WebViewResult {
        val result = WebViewUtil.toSync { continuation ->
            getChannelConnectStatus(continuation::submit)
        }
        return result ?: resultFactory.create(0)
    }

    /**
     * Looks up a string resource by name in the locale-adjusted context and formats it with args.
     * A Resources.NotFoundException is caught and becomes an empty string, so callers test for
     * emptiness instead of catching.
     */
    internal fun getString(activity: Activity, resName: String, vararg args: Any?): String {
        val context = WebViewUtil.getLocaleContext(activity)
        val result = try {
            context.getString(Utils.getResourceId(context, "string", resName), *args)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            null
        }

        return result ?: ""
    }

    /**
     * Each precondition (live view, non-finishing activity, non-empty channelcode, initialized
     * session) logs and returns quietly, so a bad deep link never reaches connectToChannel.
     */
    private fun startConnectDeepLink(view: WebView?, uri: Uri) {
        if (view == null) {
            Log.d(TAG, "/connect webView is null")
            return
        }
        val activity = view.context as? Activity
        if (activity == null || activity.isFinishing) {
            Log.d(TAG, "/connect activity is null or finishing")
            return
        }

        val channelCode = uri.getQueryParameter("channelcode")
        Log.d(TAG, "/connect channelCode:$channelCode")
        if (channelCode.isNullOrEmpty()) {
            Log.d(TAG, "/connect channelCode is null or empty")
            return
        }

        val session = Session.getInstance()
        if (session == null) {
            Log.d(TAG, "session is not initialized")
            return
        }

        var channelName: String? = null
        var channelIdKey: String? = null
        // The labeled run lets return@channelKey leave the forEach at the first channel whose code
        // matches. If nothing matches, channelName and channelIdKey stay null.
        ChannelManager.getInstance().getChannelKeys().run channelKey@ {
            forEach { key ->
                ChannelManager.getInstance().getChannel(key).apply {
                    if (this != null && getCode() == channelCode) {
                        channelName = getName()
                        channelIdKey = getIdKey()
                        return@channelKey
                    }
                }
            }
        }
        Log.d(TAG, "channelName : $channelName")
        // The callback builds one dialog message per result code. Only code 0 also logs the
        // connection, records the channel and reloads the page.
        session.connectToChannel(channelName) { result, cancelList ->
            Log.v(TAG, "connectToChannel callback | onConnect : $result")
            val message =
                when (result.code) {
                    0 -> {
                        // The localized name auth.channel.<code> is preferred. An empty lookup
                        // falls back to channelName, and a null channelName ends as an empty
                        // string.
                        val channelNickName =
                            getString(activity, "auth.channel.${channelCode}")
                                .run { if (this.isEmpty()) channelName else this }
                                ?: ""
                        val gameCode = Configuration.getGameCode()
                        val channelID = session.getChannelID(channelName)
                        ChannelConnectLog.sendChannelConnectedLog(gameCode, channelCode, channelID)
                        channelIdKey?.let { idKey ->
                            if (idKey.isNotEmpty()) {
                                // replace strips every occurrence of "Key", not only a suffix, so
                                // an id key such as "xKey" becomes "x". That value goes into the
                                // set read when the status request gathers connected channels.
                                val channelOrigin = idKey.replace("Key", "")
                                ChannelConnectChannelManager.connectedChannelsByChannelConnect.add(channelOrigin)
                            }
                        }
                        val url = ChannelConnectConfig.channelConnectUrl
                        Log.v(TAG, "url : $url")
                        // Reloading the configured URL refreshes the page so it reflects the new
                        // connection before the dialog appears.
                        view.loadUrl(url)
                        getString(activity, "auth.msg.5", channelNickName)
                    }
                    // These two codes share one message: auth.error.3 plus auth.error.1 formatted
                    // with the numeric code on a second line.
                    65539,
                    65540 -> {
                        """${getString(activity, "auth.error.3")}
${getString(activity, "auth.error.1", result.code)}"""
                    }
                    131073 -> {
                        getString(activity, "auth.cancel")
                    }
                    196614 -> {
                        getString(activity, "auth.progress")
                    }
                    327682 -> {
                        // Only the first option of type Cancel is selected, and the loop breaks
                        // after it. If no option is a Cancel, nothing is selected and just the
                        // message is shown.
                        for (cancelOption in cancelList) {
                            if (cancelOption.type == Session.ChannelConnectOptionType.Cancel) {
                                session.selectChannelConnectOption(cancelOption, null)
                                break
                            }
                        }

                        getString(activity, "auth.msg.8")
                    }
                    else -> {
                        """${getString(activity, "auth.error.2")}
${getString(activity, "auth.error.1", result.code)}"""
                    }
                }

            // The activity may have finished while the connection ran, so the dialog is skipped
            // then and the message is only logged.
            if (!activity.isFinishing) {
                DialogUtil.showDialog(activity) { builder ->
                    builder
                        .setMessage(message)
                        .setPositiveButton(getString(activity, "auth.msg.9")) { dialog, _ -> dialog.dismiss() }
                }
            } else {
                Log.w(TAG, "activity is finishing : $message")
            }
        }
    }

    /**
     * @suppress
     */
    class Default : ChannelConnect(22001)

    /**
     * @suppress
     */
    class Guest : ChannelConnect(22002)

    /**
     * @suppress
     */
    class Link : ChannelConnect(22003)

    /**
     * @suppress
     */
    override fun getWebViewClient(controller: BaseWebViewController) : NMWebViewClient {
        /**
         * Only URLs whose scheme, host nmwebview and path connect all match are taken over.
         * Returning true stops the page from loading them, and every other URL goes to the base
         * client.
         */
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)
                    && WebViewDeepLinkUtil.matches(uri.host, "nmwebview")
                    && WebViewDeepLinkUtil.matches(uri.path, "connect")) {
                    startConnectDeepLink(view, uri)
                    return true // url handled.(dont load)
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    /**
     * Use to collect logs when closing channel connect webView.
     */
    override fun onClosed(activity: Activity, defaultResult: WebViewResult?): WebViewResult {
        // The close log is sent for every location. The display bookkeeping below runs only for
        // the default location, and only when a player id exists, because onLoadUrl keys both
        // checks by player id.
        ChannelConnectLog.sendClosedLog(location)
        if (location == 22001) {
            val playerId = SessionImpl.getInstance()?.getPlayerID()
            val context = activity.applicationContext
            if (!playerId.isNullOrEmpty() && context != null) {
                // The saved date and the incremented count are the values read by the once-a-day
                // and maximum-count checks in onLoadUrl.
                ChannelConnectPreference.saveExposeDate(activity, playerId)
                ChannelConnectPreference.addExposedCount(activity, playerId)
            }
        }

        return super.onClosed(activity, defaultResult)
    }

    /**
     * Check the fatigue management and load URL.
     */
    override fun onLoadUrl(context: Context): URLResult {
        val resultFactory = WebViewResult.Factory(global.contentsCode, resultMessagePrefix)

        // The location is validated first, so every later result can trust it is one of the three
        // known values.
        if (location !in arrayListOf(22001, 22002, 22003)) {
            return resultFactory.create(7, message = location.toString()).toUrlResult()
        }

        // check logged-in
        checkSignIn(resultMessagePrefix)?.let { return it }
        // check doNotShowToday
        if (!fromDeepLink) checkDoNotShowToday(context, ChannelConnectConfig.channelConnectDomain, resultMessagePrefix)?.let { return it } // return error or open W/V

        // The URL check comes after the sign-in and do-not-show-today checks, which may themselves
        // return an error or open the web view. Deep-link launches skip the do-not-show-today
        // check entirely.
        val url = ChannelConnectConfig.channelConnectUrl
        if (url.isEmpty()) {
            return resultFactory.create(2).toUrlResult()
        }

        when (location) {
            22001 -> {
                if (!ChannelConnectConfig.isDefaultLocationEnabled()) {
                    return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED).toUrlResult()
                }

                // Check Impress Exceeded
                val session = SessionImpl.getInstance()
                // A missing session or player id becomes an empty string and returns code 15,
                // since the exposure records are stored per player.
                val playerId = session?.getPlayerID() ?: ""
                if (playerId.isEmpty()) {
                    return resultFactory.create(15).toUrlResult()
                }

                val exposedCount = ChannelConnectPreference.getExposedCount(context, playerId)
                // Example: with maxDefaultLocationCount 3, a stored count of 3 blocks the page and
                // reports "3 / 3" as the message.
                if (exposedCount >= ChannelConnectConfig.maxDefaultLocationCount) {
                    val extra = "$exposedCount / ${ChannelConnectConfig.maxDefaultLocationCount}"
                    return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED, message = extra).toUrlResult()
                }

                // Check if displayed once a day
                val currentDate = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
                // Both dates are compared as plain strings; today is formatted as yyyyMMdd in
                // Locale.US.
                val exposedDate = ChannelConnectPreference.getExposedDate(context, playerId)
                if (exposedDate == currentDate) {
                    return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY).toUrlResult()
                }

                // check ConnectedAnyChannel
                if (ChannelConnectChannelManager.isConnectedAnyChannel()) {
                    // The status request is made only if some channel is already connected, so
                    // players with no channels skip the network call.
                    val result = getChannelConnectStatusSync()
                    val statusData = result.data
                    // A failed status request is passed back as it is, keeping its error code and
                    // prefix.
                    if (statusData !is JSONObject) return URLResult(result)

                    val channelRewards = (statusData.optJSONObject("resultData")?.optJSONArray("channelRewards") ?: JSONArray())
                    var rewardedAll = true
                    // The loop keeps rewardedAll true only while every entry's status is R or E,
                    // ignoring case. For example, ["R","e"] stays true while ["R","P"] turns false
                    // at the second entry. An empty or missing channelRewards array leaves it
                    // true.
                    for (index in 0 until channelRewards.length()) {
                        val status = channelRewards.optJSONObject(index).optString("status") ?: ""
                        if (status.isEmpty() || (!status.equals("R", ignoreCase = true) && !status.equals("E", ignoreCase = true))) {
                            rewardedAll = false
                            break
                        }
                    }

                    if (rewardedAll) {
                        // Saving the count at the maximum makes the check at 327 block later
                        // displays without asking the server again.
                        ChannelConnectPreference.saveExposedCount(context, playerId, ChannelConnectConfig.maxDefaultLocationCount)
                        return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD).toUrlResult()
                    }
                }
            }
            22002 -> {
                // check ConnectedAnyChannel
                if (ChannelConnectChannelManager.isConnectedAnyChannel()) {
                    return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST).toUrlResult()
                }

                if (!ChannelConnectConfig.isGuestLocationEnabled()) {
                    return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED).toUrlResult()
                }
            }
            // The link location has no extra gate beyond the shared checks above.
            22003 -> {
                // do nothing
            }
            else -> return resultFactory.create(0).toUrlResult()
        }

        // Reaching here means every gate passed, and the configured URL is returned for loading.
        return URLResult(url, null)
    }
}
