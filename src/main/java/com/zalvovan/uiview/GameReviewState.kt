package com.zalvovan.uiview

/** What happened to the review page: the WebViewState of the same name. */
enum class GameReviewState {
    OPENED,
    CLOSED,
    FAILED,
    REWARDED
}
