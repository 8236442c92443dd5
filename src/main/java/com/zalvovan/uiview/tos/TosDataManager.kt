package com.zalvovan.uiview.tos

import android.content.Context

/**
 * What the terms part keeps on the device, in the "ZalvovanS.Tos" preferences: each player's COPPA
 * status and age, buy-limit level and its expiry, and the part's last version (the billing part
 * reads it too).
 */
object TosDataManager {
    private const val PREFERENCES = "ZalvovanS.Tos"
    private const val KEY_VERSION = "ZalvovanS.TosVersion"

    /** No level known for the player yet. */
    private const val BUY_LIMIT_LEVEL_UNKNOWN = -10
    /** TermsOfService.COPPA_STATUS.NONE: the player has not answered yet. */
    private const val COPPA_STATUS_NONE = 1

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @JvmStatic
    fun getBuyLimitLevel(context: Context, playerId: String?): Int =
        preferences(context).getInt("BuyLimitLevel$playerId", BUY_LIMIT_LEVEL_UNKNOWN)

    @JvmStatic
    fun setBuyLimitLevel(context: Context, playerId: String?, level: Int) =
        preferences(context).edit().putInt("BuyLimitLevel$playerId", level).apply()

    /** When the level expires (milliseconds since the epoch), or -1. */
    @JvmStatic
    fun getBuyLimitExpire(context: Context, playerId: String?): Long =
        preferences(context).getLong("BuyLimitExpire$playerId", -1)

    @JvmStatic
    fun setBuyLimitExpire(context: Context, playerId: String?, expire: Long) =
        preferences(context).edit().putLong("BuyLimitExpire$playerId", expire).apply()

    @JvmStatic
    fun getCoppaStatus(context: Context, playerId: String?): Int =
        preferences(context).getInt("CoppaStatus$playerId", COPPA_STATUS_NONE)

    @JvmStatic
    fun setCoppaStatus(context: Context, playerId: String?, status: Int): Boolean =
        preferences(context).edit().putInt("CoppaStatus$playerId", status).commit()

    @JvmStatic
    fun getCoppaAge(context: Context, playerId: String?): Int =
        preferences(context).getInt("CoppaAge$playerId", 0)

    @JvmStatic
    fun setCoppaAge(context: Context, playerId: String?, age: Int): Boolean =
        preferences(context).edit().putInt("CoppaAge$playerId", age).commit()

    /** The version of the part that last ran, or "". */
    @JvmStatic
    fun getVersion(context: Context): String = preferences(context).getString(KEY_VERSION, null) ?: ""

    @JvmStatic
    fun setVersion(context: Context, version: String) = preferences(context).edit().putString(KEY_VERSION, version).apply()
}
