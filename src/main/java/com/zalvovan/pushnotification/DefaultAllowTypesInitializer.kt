/*
 * Builds the fallback AllowTypes with all three values OFF, and returns a new instance on every
 * call.
 */
package com.zalvovan.pushnotification

/**
 * Default instance of AllowTypes
 */
internal object DefaultAllowTypesInitializer : () -> PushNotification.AllowTypes {

    override fun invoke(): PushNotification.AllowTypes {
        return PushNotification.AllowTypes(
                PushNotification.AllowType.OFF,
                PushNotification.AllowType.OFF,
                PushNotification.AllowType.OFF)
    }
}
