package com.zalvovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;

import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.contents.ChannelConnect;
import com.zalvovan.uiview.contents.ChinaRNAuth;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Promotion;
import com.zalvovan.uiview.internal.WebViewDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Until the bridge joins the build: its ShowCouponView, ShowCustomerSupport, ShowPromotionWebview and
 * ShowChannelConnectView calls, each view event printed as a callback; and the China real-name auth
 * check, which opens the auth page when the server asks for it.
 */
public final class WebView2Host {
    private WebView2Host() {
    }

    private static void show(Contents contents) {
        WebView.contents(contents).listener((state, result) ->
                NativeCalls.record("WebView.onEvent", state.name(), result.getResultCode(), result.getMessage())).show();
    }

    public static void showCoupon() {
        show(new Coupon());
    }

    public static void showCustomerSupport() {
        show(new CustomerSupport.Home());
    }

    /** As the bridge: 1, 2, 3 and 801 by their classes, any other type through Promotion(int). */
    public static void showPromotion(int pageType) {
        switch (pageType) {
            case 1: show(new Promotion.Main()); break;
            case 2: show(new Promotion.Event()); break;
            case 3: show(new Promotion.Etc()); break;
            case 801: show(new Promotion.Monitoring()); break;
            default: show(new Promotion(pageType)); break;
        }
    }

    public static void showChannelConnect(boolean isRegister) {
        show(isRegister ? new ChannelConnect.Guest() : new ChannelConnect.Link());
    }

    /** The page view of the web view showing under any dialogs, or null. */
    public static android.webkit.WebView shownWebView() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog instanceof WebViewDialog && dialog.isShowing()) {
                // The view manager puts the page view first in the main frame.
                ViewGroup frame = dialog.findViewById(com.zalvovan.webview.R.id.nm_webview_main_frame);
                return (android.webkit.WebView) frame.getChildAt(0);
            }
        }
        return null;
    }

    /** The URL that its page loaded last. */
    public static String pageUrl() {
        android.webkit.WebView webView = shownWebView();
        return webView == null ? "no view is showing" : shadowOf(webView).getLastLoadedUrl();
    }

    public static void checkChinaAuth() throws org.json.JSONException {
        ChinaRNAuth.checkAuthentication((result, data) -> {
            NativeCalls.record("ChinaRNAuth.onCheckedAuthentication", result.getResultCode(), result.getMessage());
            if (result.getResultCode() == 0) show(new ChinaRNAuth(data));
        });
    }
}
