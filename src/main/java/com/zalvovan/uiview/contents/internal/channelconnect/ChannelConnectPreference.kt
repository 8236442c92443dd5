package com.zalvovan.uiview.contents.internal.channelconnect

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** How often and when the default location was shown, per player. */
internal object ChannelConnectPreference {
    private const val NAME = "ZalvovanS.ChannelConnectExposed"
    private const val KEY_EXPOSED_COUNT = "ExposedCount."
    private const val KEY_EXPOSED_DATE = "ExposedDate."

    private fun preferences(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getExposedCount(context: Context, playerId: String): Int =
        preferences(context).getInt(KEY_EXPOSED_COUNT + playerId, 0)

    fun saveExposedCount(context: Context, playerId: String, count: Int) =
        preferences(context).edit().putInt(KEY_EXPOSED_COUNT + playerId, count).apply()

    fun addExposedCount(context: Context, playerId: String) =
        saveExposedCount(context, playerId, getExposedCount(context, playerId) + 1)

    /** The day it was last shown (yyyyMMdd), or null. */
    fun getExposedDate(context: Context, playerId: String): String? =
        preferences(context).getString(KEY_EXPOSED_DATE + playerId, null)

    fun saveExposeDate(context: Context, playerId: String) =
        preferences(context).edit().putString(KEY_EXPOSED_DATE + playerId,
            SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())).apply()
}
