/*
 * Serves as the shared global for single-terms contents and picks the controller class. It builds
 * a SingleTermsController when the contents is a SingleTermsContents and a plain WebViewController
 * otherwise. SingleTermsContents.getViewManager then matches SingleTermsViewManager to that
 * controller, so the two type checks together decide which pair handles a view.
 */
package com.zalvovan.uiview.tos.terms;

import android.app.Activity;
import android.app.Dialog;

import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.util.WebViewPreference;

import kotlin.jvm.internal.Intrinsics;

/**
 * Singleton settings shared by every SingleTermsContents: contents name "termsofservice", contents
 * code 0, and the "ZalvovanS.Tos" preference config.
 */
public final class SingleTermsGlobal
extends Contents.Global {

    private static final int contentsCode;

    public static final SingleTermsGlobal INSTANCE;

    /**
     * Assigned again to the same value in the static block below.
     */
    private static String contentsName = "termsofservice";
    private static final WebViewPreference.Config preferenceConfig;

    private static final String TAG;

    private SingleTermsGlobal() {}

    @Override
    public String getContentsName() {
        return contentsName;
    }

    @Override
    public WebViewPreference.Config getPreferenceConfig() {
        return preferenceConfig;
    }

    @Override
    protected WebViewController getWebViewController(
            final Activity activity,
            final Dialog dialog,
            final Contents contents,
            final OnWebViewEventListener listener,
            final WebViewConfig.Value value) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Intrinsics.checkParameterIsNotNull(dialog, "dialog");
        Intrinsics.checkParameterIsNotNull(contents, "contents");
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        Intrinsics.checkParameterIsNotNull(value, "config");
        WebViewController controller;
        // Only a SingleTermsContents reaches the cast, because the instanceof check guards it.
        controller = contents instanceof SingleTermsContents
                ? new SingleTermsController(activity, dialog, (SingleTermsContents) contents, listener, value)
                : new WebViewController(activity, dialog, contents, listener, value);
        return controller;
    }

    static {
        // INSTANCE is built before preferenceConfig is assigned. This causes no problem, because
        // the private constructor reads no fields and the getters read the statics only when
        // called.
        contentsCode = 0;
        INSTANCE = new SingleTermsGlobal();
        TAG = SingleTermsGlobal.class.getName();
        contentsName = "termsofservice";
        preferenceConfig = new WebViewPreference.Config("ZalvovanS.Tos");
    }

    @Override
    public int getContentsCode() {
        return contentsCode;
    }
}
