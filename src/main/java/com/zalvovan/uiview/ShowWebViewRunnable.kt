package com.zalvovan.uiview

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewDialog

/** Shows the dialog of contents whose URL is loaded, with the listener and config that loadUrl kept. */
internal class ShowWebViewRunnable(private val contents: Contents) : Runnable {
    override fun run() {
        WebViewDialog(contents.loadedActivity, contents, contents.loadedListener, contents.loadedConfig).show()
    }
}
