package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.notice.NoticeLog
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * The private constructor means only the nested Intro and InGame classes create instances, and
 * each fixes the location to one of NoticeGlobal's two constants.
 */
open class Notice private constructor(location: Int) : LocationContents(location) {

    companion object {
        private val TAG: String = Notice::class.java.name
    }

    class Intro : Notice(NoticeGlobal.LOCATION_INTRO)

    class InGame : Notice(NoticeGlobal.LOCATION_INGAME)

    override val global: Global
        get() = NoticeGlobal

    /**
     * Set in onOpened and read in onClosed; it stays 0 if the view closes without onOpened having
     * run.
     */
    private var openedTime: Long = 0

    /**
     * Defaults are no title bar, a dimmed background and a floating back button; each
     * byGMC2Boolean lambda applies the value read under its key to one setting, and "useGNB" feeds
     * useTitleBar.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
            .useTitleBar(false)
            .useDim(true)
            .useFloatingBackButton(true)
            .byGMC2Boolean("useGNB") { config, value ->
                Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
                config.useTitleBar(value)
            }
            .byGMC2Boolean("useDim") { config, value ->
                Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
                config.useDim(value)
            }
            .byGMC2Boolean("noticeFloatingBackButton") { config, value ->
                Log.i(TAG, "Since a noticeFloatingBackButton was set from gmc2, this value is ignored")
                config.useFloatingBackButton(value)
            }
            .byGMC2StrokeColor()

    override fun onLoadUrl(context: Context): URLResult {
        // A non-null result from checkSignIn ends loading before any URL work.
        checkSignIn()?.let { return it }
        val noticeUrl = SessionImpl.getInstance().getUrl("noticeUrl")

        // 설명. noticeUrl가 없다면 에러
        if (noticeUrl.isNullOrEmpty()) {
            // A missing or empty noticeUrl yields result code 2 instead of a URL.
            return resultFactory.create(2).toUrlResult()
        }

        when {
            // Only the intro location goes through these gates; InGame goes straight to building
            // the URL.
            NoticeGlobal.LOCATION_INTRO == location -> {
                // Deep-link opens skip the skip-count and do-not-show-today checks but still face
                // the count and return-code checks below.
                if (!fromDeepLink) {
                    checkSkipCount(context)?.let { return it }

                    // 설명. '오늘 그만 보기' 목록에 해당 페이지가 존재성 확인
                    checkDoNotShowToday(context, noticeUrl)?.let { return it }
                }

                // 설명. 예외적인 상황에서 웹뷰 미오픈하기 위해 retCode로 처리함
                if (!NoticeGlobal.isInitNoticeCount) {
                    // Blocks until the request's callback runs. A failed request leaves the shared
                    // values untouched, so after a session reset returnCode is still -99 and the
                    // next check returns code 14.
                    NoticeGlobal.updateNoticeCountSync()
                }
                // Only 0 and -1 pass, so -99 (never fetched, or the body did not parse) returns
                // code 14 with the code in the message.
                if (NoticeGlobal.returnCode != 0 && NoticeGlobal.returnCode != -1) {
                    return resultFactory.create(14, message = "returnCode : ${NoticeGlobal.returnCode}").toUrlResult()
                }

                // 설명. 공지사항이 없다는 사실을 게임개발자에게 전달하고 그냥 종료한다.
                if (NoticeGlobal.totalNoticeCount == 0) {
                    // A response without totalCount also lands here, because optInt defaults to 0.
                    return resultFactory.create(WebViewResult.RESULT_CODE_NOTICE_EMPTY).toUrlResult()
                }
            }
        }

        // 공지사항 목록으로 이동
        //   {noticeUrl}/{gameCode}/list
        val url = Uri.parse(noticeUrl)
            .buildUpon()
            .appendPath(Configuration.getGameCode())
            .appendPath("list")
            .build()
            .toString()
        Log.v(TAG, "url :$url")

        // Cookies are written before the URL is returned, so the page request can carry them.
        val cookie = SessionImpl.getInstance().cookieForPromotionView
        CookieUtil.setZalvovanCookies(context, cookie)

        return URLResult(url, null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // A null url is parsed as an empty string, so the query lookups below still have a
                // Uri.
                val uri = Uri.parse(url ?: "")
                url?.let {
                    when {
                        it.contains("run://") -> {
                            // gamecode를 이용하여 앱 실행
                            Log.d(TAG, "RUN WINDOW")
                            // A view whose context is not an Activity logs a warning and returns
                            // false without launching anything.
                            val activity = view?.context as? Activity
                                ?: return Log.w(TAG, "context is not Activity").let { false }

                            if (it.contains("?")) {
                                val urlSplit = it.split("?")[0]
                                val gameCode = urlSplit.substring("run://".length)
                                var packageName: String? = null
                                // Uri.getQueryParameter throws for opaque URIs; the catch leaves
                                // packageName null, which selects the gameInfoUrl dialog.
                                try {
                                    packageName = uri.getQueryParameter("packageName")
                                } catch (e: UnsupportedOperationException) {
                                    e.printStackTrace()
                                }

                                Log.v(TAG, "gameCode : $gameCode")
                                Log.v(TAG, "packageName : $packageName")
                                if (packageName.isNullOrEmpty()) {
                                    DialogUtil.showRunOrInstallGame(activity, SessionImpl.getInstance().getUrl("gameInfoUrl"), gameCode, 0, null)
                                } else {
                                    DialogUtil.showRunOrInstallGame(activity, packageName, 0)
                                }

                                // The run-game log is sent whichever dialog was shown.
                                NoticeLog.sendRunGameLog(gameCode)
                            } else {
                                Log.d(TAG, "gameCode is null or empty")
                            }
                            return true
                        }
                    }
                }

                // 딥링크 유형에 따라 로그 전송
                when (NMWebViewClient.URLType.get(url, NoticeGlobal.contentsName)) {
                    NMWebViewClient.URLType.SHOW -> {
                        // SHOW and RUN links are logged only when their query parameter is present
                        // and non-empty.
                        uri.getQueryParameter("url")?.let { web_url ->
                            if (web_url.isNotEmpty()) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        }
                    }
                    NMWebViewClient.URLType.RUN -> {
                        uri.getQueryParameter("gamecode")?.let { gamecd ->
                            if (gamecd.isNotEmpty()) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        }
                    }
                    NMWebViewClient.URLType.OLD_SHOW, NMWebViewClient.URLType.OLD_REWARD, NMWebViewClient.URLType.OLD_WEB_SHOP,
                    NMWebViewClient.URLType.OLD_PASTE, NMWebViewClient.URLType.OTHER_KIT, NMWebViewClient.URLType.MARKET,
                    NMWebViewClient.URLType.APP_EVENT -> {
                        NoticeLog.sendDeepLinkLog()
                    }
                    NMWebViewClient.URLType.DEFAULT -> {
                        // Logs only links containing mobileNotice that differ from this Notice's
                        // url.
                        if (url != null && url.contains("mobileNotice") && url != this@Notice.url) {
                            NoticeLog.sendDeepLinkLog()
                        }
                    }
                    else -> {
                    }
                }

                // Always delegates afterwards, so logging does not change how the base client
                // treats the URL.
                return super.onPageLoading(view, url)
            }
        }
    }

    override fun onOpened(activity: Activity) {
        openedTime = System.currentTimeMillis()
    }

    override fun onClosed(activity: Activity, result: WebViewResult?): WebViewResult {
        // Passes the opened timestamp so the log can cover how long the view stayed open.
        NoticeLog.sendClosedLog(openedTime)
        return super.onClosed(activity, result)
    }
}
