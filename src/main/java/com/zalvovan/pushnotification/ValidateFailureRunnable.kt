/*
 * Runnable that reports a validation failure: the validation code is added to the lazily read base
 * to form the detail code, and the validation message is passed along.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Result

internal class ValidateFailureRunnable(
    private val listener: (Result) -> Unit,
    private val detailCodeBase: Lazy<Int>,
    private val validate: Pair<Int, String?>
) : Runnable {
    override fun run() {
        listener(
            Result("NETMARBLES_DOMAIN", 1048578, detailCodeBase.value + validate.first, validate.second)
        )
    }
}
