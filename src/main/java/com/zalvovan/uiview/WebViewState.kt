package com.zalvovan.uiview

/** What happened to a web view: the state its listener hears. */
enum class WebViewState {
    OPENED,
    CLOSED,
    FAILED,
    REWARDED
}
