/*
 * Runnable that passes a fixed Success result with codes 0 and 2 to the listener.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Result

internal class UpdateSuccessRunnable(private val listener: (Result) -> Unit) : Runnable {
    override fun run() {
        listener(
            Result(0, 2, "Success")
        )
    }
}
