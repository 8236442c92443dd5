package com.zalvovan.uiview.internal.util

import android.content.Context
import android.webkit.CookieManager
import com.zalvovan.util.CookieHelper

/** The cookies of the SDK's pages, set on the platform's domains (as PlatformDetails sets the country). */
object CookieUtil {
    private val DOMAINS = arrayOf(".examplesoft-net.example", "examplesoft-net.example", ".examplesoft.example",
            "examplesoft.example", ".examplesoft-cn.example", "examplesoft-cn.example")

    fun sync() {
        CookieManager.getInstance().flush()
    }

    /** Sets each cookie with a value; null values are left out. */
    fun setZalvovanCookies(context: Context, cookies: Map<String, String?>?) {
        cookies ?: return
        for ((name, value) in cookies) {
            if (value == null) continue
            for (domain in DOMAINS) CookieHelper.setCookie(context, domain, name, value)
        }
        sync()
    }
}
