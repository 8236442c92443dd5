package com.zalvovan.uiview.gamereview

import com.zalvovan.core.LogImpl

/** The review's platform log: the player went through the review (its close link or result page). */
internal object GameReviewLog {
    private const val LOG_ID = 700

    fun showGoodReviewViewSuccess() =
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 1, emptyMap<String, Any?>())
}
