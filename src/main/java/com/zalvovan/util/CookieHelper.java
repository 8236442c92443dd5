package com.zalvovan.util;

import android.content.Context;
import android.webkit.CookieManager;

public class CookieHelper {
    /** Sets a cookie for the web views of the app on the given domain. */
    public static void setCookie(Context context, String domain, String name, String value) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(domain, name + "=" + value);
    }
}
