/*
 * Holds the fixed identifiers shared by every email-auth screen: contents code 0, the name
 * "emailauth", and the preference config built from its key.
 */
package com.zalvovan.emailauth.uiview;

import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.util.WebViewPreference;

public final class EmailAuthGlobal extends Contents.Global {
    /**
     * The single instance, returned by EmailAuthContents.getGlobal; the private constructor stops
     * others from being made.
     */
    public static final EmailAuthGlobal INSTANCE = new EmailAuthGlobal();
    private EmailAuthGlobal() {

    }

    private static final int contentsCode = 0;

    @Override
    public int getContentsCode() {
        return contentsCode;
    }

    private static String contentsName = "emailauth";

    @Override
    public String getContentsName() {
        return contentsName;
    }

    private static final WebViewPreference.Config preferenceConfig = new WebViewPreference.Config("ZalvovanS.Auth");

    @Override
    public WebViewPreference.Config getPreferenceConfig() {
        return preferenceConfig;
    }
}
