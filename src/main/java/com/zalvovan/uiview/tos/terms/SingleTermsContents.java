/*
 * Describes one terms item as WebView contents. The page loaded is the item's URL, the default
 * config adds a dim and a user-agent entry, hardware acceleration is off, and shared settings come
 * from SingleTermsGlobal. SingleTermsGlobal builds a SingleTermsController for this contents type,
 * and getViewManager pairs that controller with SingleTermsViewManager.
 */
package com.zalvovan.uiview.tos.terms;

import android.content.Context;

import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.manager.ViewManager;
import com.zalvovan.uiview.internal.template.BaseViewManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SingleTermsContents
extends Contents {

    public static final Companion Companion;

    private final TermsData termsData;

    /**
     * Built once per instance; getDefaultConfig returns this same object on every call.
     */
    private final WebViewConfig defaultConfig = new WebViewConfig()
            .useDim(Boolean.TRUE)
            .addUserAgent("TermsOfService/4.7.1.2.1");
    /**
     * Set to false in the constructor, so getHardwareAcceleration reports false for every
     * instance.
     */
    private final boolean hardwareAcceleration;

    public static final class Companion {

        private Companion() {}

        public /* synthetic */ Companion(final DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    private static final String TAG;

    static {
        Companion = new SingleTermsContents.Companion(null);

        TAG = SingleTermsContents.class.getName();
    }

    public SingleTermsContents(final TermsData termsData) {
        super();
        this.hardwareAcceleration = false;
        Intrinsics.checkParameterIsNotNull(termsData, "termsData");
        this.termsData = termsData;
    }

    @Override
    public WebViewConfig getDefaultConfig() {
        return this.defaultConfig;
    }

    @Override
    public Contents.Global getGlobal() {
        return SingleTermsGlobal.INSTANCE;
    }

    @Override
    public boolean getHardwareAcceleration() {
        return this.hardwareAcceleration;
    }

    public final TermsData getTermsData() {
        return this.termsData;
    }

    @Override
    protected BaseViewManager getViewManager(final WebViewController controller, final WebViewConfig.Value value) {
        Intrinsics.checkParameterIsNotNull(controller, "controller");
        Intrinsics.checkParameterIsNotNull(value, "config");
        // Any other controller type falls back to the generic ViewManager with the same config.
        BaseViewManager viewManager = controller instanceof SingleTermsController
                ? new SingleTermsViewManager((SingleTermsController) controller, value)
                : new ViewManager(controller, value);
        return viewManager;
    }

    @Override
    protected Contents.URLResult onLoadUrl(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // The URL is read from termsData each time onLoadUrl runs.
        return new Contents.URLResult(this.termsData.getUrl(), null);
    }
}
