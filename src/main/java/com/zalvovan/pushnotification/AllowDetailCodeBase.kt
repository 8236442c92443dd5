/*
 * Supplies a constant negative integer each time it is invoked.
 */
package com.zalvovan.pushnotification

internal object AllowDetailCodeBase : () -> Int {
    override fun invoke(): Int = -8902000
}
