package com.zalvovan.uiview

/** Hears the review page's states. */
interface GameReviewEventListener {
    fun onEvent(state: GameReviewState)
}
