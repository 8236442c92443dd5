package com.zalvovan.uiview

import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.gamereview.OpinionContents

/**
 * The game's review page ({gameReviewUrl}/{gameCode} of the gateway's constants) in a web view; its
 * close link or its result page closes it. The listener hears the view's states.
 */
object GameReview {
    @JvmStatic
    fun show(listener: GameReviewEventListener?) {
        Log.APICalled("void GameReview.show()", null)
        val gameReviewUrl = SessionImpl.getInstance().getUrl("gameReviewUrl")
        // No URL fails the show with code 2 (URL is null or empty).
        val url = if (gameReviewUrl.isNullOrEmpty()) "" else
            Uri.parse(gameReviewUrl).buildUpon().appendPath(Configuration.getGameCode()).build().toString()

        WebView.contents(OpinionContents(url, true)).listener(object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                Log.APICallback("void GameReview.show()", "${state.name} $result")
                listener?.onEvent(GameReviewState.valueOf(state.name))
            }
        }).show()
    }
}
