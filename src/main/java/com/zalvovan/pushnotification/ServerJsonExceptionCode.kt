/*
 * Supplies a constant negative integer each time it is invoked.
 */
package com.zalvovan.pushnotification

internal object ServerJsonExceptionCode : () -> Int {
    override fun invoke(): Int = -201
}
