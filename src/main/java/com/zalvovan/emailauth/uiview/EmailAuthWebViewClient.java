/*
 * Intercepts page loads in the email-auth web view and handles deep links of the shared scheme
 * named inprogress, authenticate and sendlog. inprogress and authenticate toggle the in-progress
 * indicator on the view manager reached through the controller. authenticate then reads the
 * sign-in outcome from query parameters and either logs a failure or closes the controller with
 * the account data. sendlog turns query parameters into one of three log calls, each tracking
 * entry carries the tracking id given at construction, and any other URL goes to the base client.
 */
package com.zalvovan.emailauth.uiview;

import android.net.Uri;
import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.emailauth.EmailAuthLog;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.template.BaseViewManager;
import com.zalvovan.uiview.internal.template.BaseWebViewController;
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil;
import com.zalvovan.uiview.internal.webkit.NMWebViewClient;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.HashMap;

public final class EmailAuthWebViewClient extends NMWebViewClient {

    public static final Companion Companion = new Companion();
    private static final String TAG = EmailAuthWebViewClient.class.getName();
    private final String trackingId;

    public EmailAuthWebViewClient(BaseWebViewController controller, String trackingId) {
        super(controller);
        this.trackingId = trackingId;
    }

    /**
     * Returning true consumes the URL so the web view does not load it; a null url is treated as
     * an empty string and falls through to the base client.
     */
    @Override
    protected boolean onPageLoading(WebView webView, String url) {
        Uri uri = Uri.parse(url != null ? url : "");

        if (isMatchedUrl(url != null ? url : "", WebViewDeepLinkUtil.INSTANCE.getSCHEME(), null, "inprogress")) {
            EmailAuthViewManager viewManager = getViewManager();
            if (viewManager != null) {
                viewManager.setInProgressVisible(true);
            }

            return true;
        } else if (isMatchedUrl(url != null ? url : "", WebViewDeepLinkUtil.INSTANCE.getSCHEME(), null, "authenticate")) {
            EmailAuthViewManager viewManager = getViewManager();
            if (viewManager != null) {
                viewManager.setInProgressVisible(false);
            }

            authenticate(uri, trackingId);

            return true;
        } else if (isMatchedUrl(url != null ? url : "", WebViewDeepLinkUtil.INSTANCE.getSCHEME(), null, "sendlog")) {
            sendLog(uri, trackingId);

            return true;
        }

        return super.onPageLoading(webView, url);
    }

    /**
     * Returns null when the controller is not a WebViewController or its view manager is not an
     * EmailAuthViewManager, so callers must check before use.
     */
    private final EmailAuthViewManager getViewManager() {
        BaseWebViewController webViewController = getController();
        WebViewController controller = webViewController instanceof WebViewController ? (WebViewController) webViewController : null;

        BaseViewManager viewManager = controller != null ? controller.getViewManager() : null;
        return viewManager instanceof EmailAuthViewManager ? (EmailAuthViewManager) viewManager : null;
    }

    private final void authenticate(Uri uri, String trackingId) {
        try {
            // A missing resultCode keeps -1, which takes the failure path below.
            int resultCode = -1;

            String code = uri.getQueryParameter("resultCode");
            if (code != null) {
                resultCode = Integer.parseInt(code);
            }

            uri.getQueryParameter("resultMessage");

            String loginType = uri.getQueryParameter("loginType");
            if (loginType == null) {
                loginType = "";
            }

            // Any non-zero code is only logged and the screen stays open. loginType is parsed only
            // here, so a missing one ("") throws NumberFormatException and nothing is logged.
            if (resultCode != 0) {
                EmailAuthLog.signIn(resultCode, Integer.parseInt(loginType), trackingId);
                return;
            }

            // Missing account fields are sent as empty strings rather than left out of the map.
            String emailAddress = uri.getQueryParameter("emailAddress");
            if (emailAddress == null) {
                emailAddress = "";
            }

            String userKey = uri.getQueryParameter("userKey");
            if (userKey == null) {
                userKey = "";
            }

            String accessToken = uri.getQueryParameter("accessToken");
            if (accessToken == null) {
                accessToken = "";
            }

            String refreshToken = uri.getQueryParameter("refreshToken");
            if (refreshToken == null) {
                refreshToken = "";
            }

            String expiresIn = uri.getQueryParameter("expiresIn");
            if (expiresIn == null) {
                expiresIn = "";
            }

            HashMap<String, Object> data =
                    MapsKt.hashMapOf(
                            TuplesKt.to("loginType", loginType),
                            TuplesKt.to("emailAddress", emailAddress),
                            TuplesKt.to("userKey", userKey),
                            TuplesKt.to("accessToken", accessToken),
                            TuplesKt.to("refreshToken", refreshToken),
                            TuplesKt.to("expiresIn", expiresIn)
                    );
            // Code 1 marks sign-in; EmailAuthContents.onClosed rewrites a successful non-zero code
            // such as this one to 0.
            WebViewResult resultSuccess = new WebViewResult(1, "success", data);
            getController().close(resultSuccess);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private final void sendLog(Uri uri, String trackingId) {
        // Absent ids become "" and fail to parse, so such links are dropped by the catch below.
        String logId = uri.getQueryParameter("logId");
        if (logId == null) {
            logId = "";
        }
        String logDetailId = uri.getQueryParameter("logDetailId");
        if (logDetailId == null) {
            logDetailId = "";
        }

        try {
            int logIdValue = Integer.parseInt(logId);
            int logDetailIdValue = Integer.parseInt(logDetailId);

            // Only log id 1 is handled; the detail id then picks the log call.
            if (logIdValue != 1) {
                Log.w(TAG, "invalid LogId.");
                return;
            }

            String sendType = "";
            String authorizationCode = "";
            String resultCode = "";

            // 54 logs a sent email from sendType and authorizationCode, while 56 logs a password
            // change and 57 a recovery-email setting, both from resultCode. A missing numeric
            // parameter throws, and that entry is not logged.
            switch (logDetailIdValue) {
                case 54:
                    sendType = uri.getQueryParameter("sendType");
                    if (sendType == null) {
                        sendType = "";
                    }

                    authorizationCode = uri.getQueryParameter("authorizationCode");
                    if (authorizationCode == null) {
                        authorizationCode = "";
                    }
                    EmailAuthLog.sendEmail(Integer.parseInt(sendType), authorizationCode, trackingId);
                    break;
                case 56:
                    resultCode = uri.getQueryParameter("resultCode");
                    if (resultCode == null) {
                        resultCode = "";
                    }
                    uri.getQueryParameter("resultMessage");

                    EmailAuthLog.changePassword(Integer.parseInt(resultCode), trackingId);
                    break;
                case 57:
                    resultCode = uri.getQueryParameter("resultCode");
                    if (resultCode == null) {
                        resultCode = "";
                    }
                    uri.getQueryParameter("resultMessage");

                    EmailAuthLog.setRecoveryEmail(Integer.parseInt(resultCode), trackingId);
                    break;
                default:
                    Log.w(TAG, "invalid LogDetailId.");
                    break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty holder with a private constructor; its single instance is the static Companion
     * field.
     */
    public static final class Companion {
        private Companion() {}
    }
}
