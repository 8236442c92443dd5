/*
 * Supplies a constant relative API path string each time it is invoked.
 */
package com.zalvovan.pushnotification

internal object AllowPath : () -> String {
    override fun invoke(): String = "/v1/push/allow"
}
