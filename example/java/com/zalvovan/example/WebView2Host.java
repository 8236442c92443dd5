package com.zalvovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;

import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.contents.ChinaRNAuth;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.WebViewDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * What the bridge's web views leave to the host: the page that the shown view loaded; and the China
 * real-name auth check, which no bridge job makes, opening the auth page when the server asks for it
 * (its answer and view events printed as callbacks).
 */
public final class WebView2Host {
    private WebView2Host() {
    }

    private static void show(Contents contents) {
        WebView.contents(contents).listener((state, result) ->
                NativeCalls.record("WebView.onEvent", state.name(), result.getResultCode(), result.getMessage())).show();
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
