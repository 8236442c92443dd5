/*
 * Holds the forum's shared settings: the three type codes used by `Forum`'s subclasses and by
 * deep-link parsing, the preference names, and the contents code and name. It turns a "show" deep
 * link into the matching `Forum` subclass, or shows an error dialog and returns null. It also
 * keeps `ForumNetwork`'s cached notice state current: session init resets it, sign-in starts a
 * fetch, and a language update or a "language" key change marks it stale, so the next intro load
 * fetches it again.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.base.GameDetails
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * This class contains Forum's information.
 */
object ForumGlobal : Contents.Global() {
    /**
     * These values come from the deep link's "type" parameter and are passed to the `Forum`
     * constructors.
     */
    const val TYPE_OFFICIAL = 1
    const val TYPE_GUILD = 2
    const val TYPE_INTRO = 3

    internal val TAG = ForumGlobal::class.java.name

    override val preferenceConfig = WebViewPreference.Config(
            "ZalvovanS.ForumWebView",
            "ZalvovanS.ForumWebViewSkipCount")

    /**
     * Runs once, when the object is first accessed. From then on any "language" change marks the
     * notice cache stale.
     */
    init {
        GameDetails.addListener { _, key, _, _ ->
            if (key == "language") {
                Log.d(TAG, "LANGUAGE CHANGED")
                ForumNetwork.isInitNoticeExist = false
            }
        }
    }

    override val contentsCode: Int = 4

    override val contentsName: String = "forum"

    override fun getContentsForShowDeepLink(activity: Activity,
                                            showPathUri: Uri): Contents? {
        // A missing or non-numeric type becomes -9999, which matches no type and leads to the
        // invalid-type dialog. For example, "type=abc" and a link without "type" both end there.
        val type = try {
            val typeParam = showPathUri.getQueryParameter("type") ?: ""
            typeParam.toInt()
        } catch (ignored: NumberFormatException) { -9999 }

        if (type == TYPE_OFFICIAL) {
            return Forum.Official()
        } else if (type == TYPE_INTRO) {
            return Forum.Intro()
        } else if (type == TYPE_GUILD) {
            val guildId = showPathUri.getQueryParameter("guildId") ?: ""
            // A guild forum needs a non-empty `guildId`; otherwise an error dialog is shown.
            if (guildId.isNotEmpty()) {
                return Forum.Guild(guildId)
            } else {
                val resultCode = WebViewResult.RESULT_CODE_FORUM_EMPTY_GUILD_ID
                val result = resultFactory.create(resultCode, fromDeepLink = true)
                Log.w(TAG, result.message)
                DialogUtil.showErrorDialog(activity, result.resultCode)
            }
        } else {
            val resultCode = WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE
            val result = resultFactory.create(resultCode, fromDeepLink = true, message = type.toString())
            Log.w(TAG, result.message)
            DialogUtil.showErrorDialog(activity, result.resultCode)
        }
        // Every error branch reaches this point after showing its dialog, so callers get null and
        // no forum is opened.
        return null
    }

    override fun getWebViewController(activity: Activity,
                                      dialog: Dialog,
                                      contents: Contents,
                                      listener: OnWebViewEventListener,
                                      config: WebViewConfig.Value): WebViewController {
        // This anonymous subclass overrides nothing and uses the base controller as is.
        return object : WebViewController(activity, dialog, contents, listener, config) {
        }
    }

    /**
     * Puts the cache back in its start state: not fetched, no notice, return code -1 and an empty
     * cafe id. Because `isInitNoticeExist` is false, the next intro load fetches it again.
     */
    override fun onInitializedSession() {
        ForumNetwork.isInitNoticeExist = false
        ForumNetwork.noticeExist = false
        ForumNetwork.noticeExistReturnCode = -1
        ForumNetwork.noticeExistCafeId = ""
    }

    override fun onSignedSession() {
        super.onSignedSession()
        // After sign-in this starts `updateNoticeExist`, not the Sync variant that `Forum` calls.
        ForumNetwork.updateNoticeExist()
    }

    override fun onUpdatedSession(languageUpdated: Int) {
        super.onUpdatedSession(languageUpdated)
        // Only the values 1 and 2 mark the cache stale and refetch it; any other value keeps it.
        if (languageUpdated == 1
                || languageUpdated == 2) {
            ForumNetwork.isInitNoticeExist = false
            ForumNetwork.updateNoticeExist()
        }
    }
}
