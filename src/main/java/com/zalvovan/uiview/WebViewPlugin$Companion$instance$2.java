package com.zalvovan.uiview;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Factory for the lazy singleton. invoke() builds the WebViewPlugin on the first getInstance()
 * call.
 */
final class WebViewPlugin$Companion$instance$2 extends Lambda<WebViewPlugin> implements Function0<WebViewPlugin> {
    public static final WebViewPlugin$Companion$instance$2 INSTANCE = new WebViewPlugin$Companion$instance$2();

    WebViewPlugin$Companion$instance$2() {
        super(0);
    }

    @Override
    public final WebViewPlugin invoke() {
        return new WebViewPlugin();
    }
}
