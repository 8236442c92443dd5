/*
 * Gives one shared Contents.Global instance whose contents code, contents name and preference
 * config are fixed once in the static initializer and then returned unchanged by the three
 * overrides.
 */
package com.zalvovan.uiview.contents;

import com.zalvovan.uiview.internal.util.WebViewPreference;

public final class ChinaRNAuthGlobal extends Contents.Global {
    public static final ChinaRNAuthGlobal INSTANCE;

    private static final String TAG;
    private static final WebViewPreference.Config preferenceConfig;

    private static int contentsCode;
    private static String contentsName;

    /**
     * The constructor is private, so INSTANCE, built in the static block, is the only instance.
     */
    private ChinaRNAuthGlobal() {
    }

    static {
        ChinaRNAuthGlobal chinaRNAuthGlobal = new ChinaRNAuthGlobal();
        INSTANCE = chinaRNAuthGlobal;
        String name = ChinaRNAuthGlobal.class.getName();
        TAG = name;

        // These statics are assigned only here and are never changed afterwards.
        contentsCode = 7;
        contentsName = "chinarnauth";
        preferenceConfig = new WebViewPreference.Config("");
    }

    @Override
    public int getContentsCode() {
        return contentsCode;
    }

    @Override
    public String getContentsName() {
        return contentsName;
    }

    @Override
    public WebViewPreference.Config getPreferenceConfig() {
        return preferenceConfig;
    }
}
