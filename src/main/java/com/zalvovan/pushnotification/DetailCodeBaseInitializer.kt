package com.zalvovan.pushnotification

/**
 * Detail code base instance
 */
internal object DetailCodeBaseInitializer : () -> Int {

    /**
     * Validation codes are added to this base, so code -2 becomes -8903002.
     */
    override fun invoke(): Int = -8903000
}
