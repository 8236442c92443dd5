package com.zalvovan.pushnotification

/**
 * Path of GET /v1/push/allow
 */
internal object AllowPathInitializer : () -> String {

    /**
     * Shown in error messages; keep it equal to the path in the request URL.
     */
    override fun invoke(): String {
        return "/v1/push/allow"
    }
}
