package com.zalvovan.uiview.internal.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A contents' stored choices: the pages not to show again today (in the config's file) and the
 * shows left to skip (in its skip file); and the web-view kit's last version.
 */
class WebViewPreference private constructor(private val context: Context, private val config: Config) {

    class Config @JvmOverloads constructor(val name: String, val skip: String? = null)

    private val preferences = context.getSharedPreferences(config.name, Context.MODE_PRIVATE)

    fun saveNotShowToday(key: String) {
        preferences.edit().putString(KEY_NOT_SHOW_TODAY + key, today()).apply()
    }

    fun isNotShowToday(key: String): Boolean = preferences.getString(KEY_NOT_SHOW_TODAY + key, null) == today()

    /** True, and one less left, while the skip file holds shows to skip. */
    fun useSkipCount(): Boolean {
        val skip = context.getSharedPreferences(config.skip ?: return false, Context.MODE_PRIVATE)
        val count = skip.getInt(KEY_SKIP_COUNT, 0)
        if (count <= 0) return false
        skip.edit().putInt(KEY_SKIP_COUNT, count - 1).apply()
        return true
    }

    companion object {
        private const val KEY_NOT_SHOW_TODAY = "NotShowToday."
        private const val KEY_SKIP_COUNT = "SkipCount"
        private const val KIT = "ZalvovanS.WebView"
        private const val KEY_KIT_VERSION = "KitVersion"

        private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

        @JvmStatic
        fun with(context: Context, config: Config) = WebViewPreference(context, config)

        @JvmStatic
        fun getKitVersion(context: Context): String? =
            context.getSharedPreferences(KIT, Context.MODE_PRIVATE).getString(KEY_KIT_VERSION, null)

        @JvmStatic
        fun saveKitVersion(context: Context, version: String) {
            context.getSharedPreferences(KIT, Context.MODE_PRIVATE).edit().putString(KEY_KIT_VERSION, version).apply()
        }
    }
}
