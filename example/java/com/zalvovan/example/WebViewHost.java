package com.zalvovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvovan.Session;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a player does on a shown web view (a link, the close button) and what the device shows; and a
 * session created anew, as the game's next start on a device elsewhere does (the bridge creates its
 * session once a process).
 */
public final class WebViewHost {
    private WebViewHost() {
    }

    public static void createSession(Activity activity) {
        Session.createSession(activity, r -> NativeCalls.record("Session.onCreated", r.getCode()));
    }

    private static android.webkit.WebView shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView());
    }

    private static android.webkit.WebView find(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The URL the shown view loaded. */
    public static String shownUrl() {
        android.webkit.WebView webView = shown();
        return webView == null ? "no view is showing" : shadowOf(webView).getLastLoadedUrl();
    }

    /** The page follows a link: the web-view client decides; true when it kept the link from loading. */
    @SuppressWarnings("deprecation")
    public static boolean follow(String url) {
        android.webkit.WebView webView = shown();
        return webView != null && shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The player taps the view's close button. */
    public static void tapClose() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(com.zalvovan.webview.R.id.nm_webview_close).performClick();
    }

    /** The app the SDK started last (a store page, another game), or none. */
    public static String startedActivity(Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? "none" : intent.getAction() + " " + intent.getData();
    }

    /** Puts an app of that package on the device. */
    public static void installApp(Activity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** The message of the last dialog shown: an alert's, or the confirm dialog's text. */
    public static String lastMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
        View text = dialog == null ? null : dialog.findViewById(com.zalvovan.webview.R.id.dialog_message_text);
        return text instanceof TextView ? ((TextView) text).getText().toString() : "none";
    }
}
