package com.zalvovan.pushnotification

import android.os.Handler
import android.os.Looper

/**
 * A handler which connected to the main thread.
 */
internal object MainHandlerInitializer : () -> Handler {

    override fun invoke(): Handler {
        // Callbacks posted here run on the main thread, whichever thread posts them.
        return Handler(Looper.getMainLooper())
    }
}
