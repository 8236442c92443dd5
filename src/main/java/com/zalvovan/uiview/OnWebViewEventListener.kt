package com.zalvovan.uiview

/** Hears a web view's states. */
interface OnWebViewEventListener {
    fun onEvent(state: WebViewState, result: WebViewResult)

    companion object {
        /** A listener that first runs the callback given for a state, then hands the event on. */
        fun addCallback(listener: OnWebViewEventListener?, callbacks: Map<WebViewState, () -> Unit>): OnWebViewEventListener =
            object : OnWebViewEventListener {
                override fun onEvent(state: WebViewState, result: WebViewResult) {
                    callbacks[state]?.invoke()
                    listener?.onEvent(state, result)
                }
            }
    }
}
