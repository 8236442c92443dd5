/*
 * Describes an email-authentication web page shown in the shared web view screen. It supplies the
 * start URL, a dimmed config with an extra user-agent token, the shared global settings, and the
 * view manager and web view client that the base class builds. The tracking id goes to the client
 * for logging, and onClosed rewrites successful close results before they reach the caller.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.template.BaseViewManager;
import com.zalvovan.uiview.internal.template.BaseWebViewController;
import com.zalvovan.uiview.internal.webkit.NMWebViewClient;

public final class EmailAuthContents extends Contents {
    private final String emailAuthUrl;
    private final String emailAuthTrackingId;

    public EmailAuthContents(String emailAuthUrl, String emailAuthTrackingId) {
        super();
        this.emailAuthUrl = emailAuthUrl;
        this.emailAuthTrackingId = emailAuthTrackingId;
    }

    /**
     * Built once per instance, so getDefaultConfig returns this same object on every call.
     */
    private final WebViewConfig defaultConfig = new WebViewConfig()
            .useDim(true)
            .addUserAgent("EmailAuth/4.7.0.2.3");

    @Override
    public WebViewConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public Global getGlobal() {
        return EmailAuthGlobal.INSTANCE;
    }

    @Override
    protected BaseViewManager getViewManager(WebViewController controller, WebViewConfig.Value config) {
        return new EmailAuthViewManager(controller, config);
    }

    @Override
    protected NMWebViewClient getWebViewClient(BaseWebViewController controller) {
        return new EmailAuthWebViewClient(controller, emailAuthTrackingId);
    }

    /**
     * A successful result with code 0 becomes -1 "user cancel", and any other successful code,
     * such as 1, becomes 0 with its message and data kept. Unsuccessful results go to the base
     * class unchanged.
     */
    @Override
    protected WebViewResult onClosed(Activity activity, BaseWebViewController controller, WebViewResult result) {
        // Closing with no result (the close or back button) reports RESULT_OK, the player's cancel.
        if (result == null) result = WebViewResult.RESULT_OK;
        if (result != null && result.isSuccess()) {
            if (result.getResultCode() == 0) {
                return new WebViewResult(-1, "user cancel", result.getData());
            } else {
                return new WebViewResult(0, result.getMessage(), result.getData());
            }
        }
        return super.onClosed(activity, controller, result);
    }

    @Override
    protected URLResult onLoadUrl(Context context) {
        return new URLResult(emailAuthUrl, null);
    }
}
