/*
 * Keeps one lazily built WebViewPlugin that relays host lifecycle and session callbacks to the web
 * view code. Each lifecycle callback wraps its arguments in a Bundle, if it has any, and passes
 * them to WebViewBroadcast.sendWithMethodName with the application context of the current
 * activity. Session callbacks also notify Contents.Companion, before the broadcast where both
 * happen. When a session is created, the plugin compares the stored kit version with its own and
 * logs a new-version event only on a change. show() cannot load anything by itself and always
 * reports failure.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.uiview.internal.util.WebViewLog;
import com.zalvovan.uiview.internal.util.WebViewPreference;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WebViewPlugin implements IUIView, IDeepLink {
    private static final String TAG = WebViewPlugin.class.getName();

    public static final Companion companion = new Companion(null);
    /**
     * Static, so every instance shares it; the shown code reads and writes it only through
     * Companion's accessors.
     */
    private static OnWebViewEventListener onDeepLinkListener;
    // Singleton, created lazily on first getInstance()
    private static final Lazy instance = LazyKt.lazy(InstanceFactory.INSTANCE);

    /**
     * The zero-argument function the lazy calls on first access to build the single instance;
     * super(0) gives Lambda an arity of zero.
     */
    static final class InstanceFactory extends Lambda<WebViewPlugin> implements Function0<WebViewPlugin> {
        public static final InstanceFactory INSTANCE = new InstanceFactory();

        InstanceFactory() {
            super(0);
        }

        @Override
        public final WebViewPlugin invoke() {
            return new WebViewPlugin();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public static /* synthetic */ void instance$annotations() {
        }

        /**
         * Default kotlin lazy is synchronized, so concurrent first calls still yield a single
         * WebViewPlugin.
         */
        public final WebViewPlugin getInstance() {
            return (WebViewPlugin) WebViewPlugin.instance.getValue();
        }

        public final OnWebViewEventListener getOnDeepLinkListener() {
            return WebViewPlugin.onDeepLinkListener;
        }

        public final void setOnDeepLinkListener(OnWebViewEventListener onWebViewEventListener) {
            WebViewPlugin.onDeepLinkListener = onWebViewEventListener;
        }
    }

    public WebViewPlugin() {
        Log.i(TAG, "[Plug-in Version] WebView : 4.7.1.3.3");
    }

    /**
     * May return null when ActivityManager has no current activity, which getAppContext handles.
     */
    private final Activity getActivity() {
        ActivityManager instance = ActivityManager.getInstance();
        return instance.getActivity();
    }

    /**
     * Yields null with no activity, so every broadcast below may be sent with a null context.
     */
    private final Context getAppContext() {
        Activity activity = getActivity();
        return activity != null ? activity.getApplicationContext() : null;
    }

    public static final WebViewPlugin getInstance() {
        return companion.getInstance();
    }

    // Saves the current kit version and reports whether it differs from the stored one
    private final boolean isNewVersion(Context context) {
        // First run: the stored value differs from the hardcoded string, so it is saved and true
        // is returned; the next run finds them equal and returns false. A null context returns
        // false without saving, so the check repeats on a later call.
        if (context == null || Intrinsics.areEqual(WebViewPreference.Companion.getKitVersion(context), "4.7.1.3.3")) {
            return false;
        }
        WebViewPreference.Companion.saveKitVersion(context, "4.7.1.3.3");
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri data;
        Bundle bundle = new Bundle();
        bundle.putInt(WebViewBroadcast.getEXTRA_REQUEST_CODE(), requestCode);
        bundle.putInt(WebViewBroadcast.getEXTRA_RESULT_CODE(), resultCode);
        String extra_data = WebViewBroadcast.getEXTRA_DATA();
        // A missing intent or missing data URI becomes an empty string, so the data extra is never
        // null; the extras bundle may still be null.
        String uri = (intent == null || (data = intent.getData()) == null) ? null : data.toString();
        if (uri == null) {
            uri = "";
        }
        bundle.putString(extra_data, uri);
        bundle.putBundle(WebViewBroadcast.getEXTRA_EXTRAS(), intent != null ? intent.getExtras() : null);
        WebViewBroadcast.sendWithMethodName(getAppContext(), bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Bundle bundle = new Bundle();
        // A null configuration is reported as orientation 0.
        bundle.putInt(WebViewBroadcast.getEXTRA_ORIENTATION(), configuration != null ? configuration.orientation : 0);
        WebViewBroadcast.sendWithMethodName(getAppContext(), bundle);
    }

    @Override
    public void onCreatedSession() {
        String tag = TAG;
        com.zalvovan.Log.d(tag, "onCreatedSession");
        // The version log goes out only on a version change, while Contents is notified on every
        // session creation.
        if (isNewVersion(getAppContext())) {
            ConfigurationImpl instance = ConfigurationImpl.getInstance();
            String gameCode = instance.getGameCode();
            WebViewLog.Companion companion = WebViewLog.Companion;
            companion.sendNewVersion("WebView", "4.7.1.3.3", gameCode);
        }
        Contents.Companion.onCreatedSession();
    }

    @Override
    public void onDeepLink(Uri uri) {
        com.zalvovan.Log.d(TAG, "onDeepLink: " + uri);
        // The activity may be null here; Contents receives it as is.
        Contents.Companion.onDeepLink(getActivity(), uri);
    }

    @Override
    public void onDestroy() {
        WebViewBroadcast.sendWithMethodName(getAppContext());
    }

    @Override
    public void onInitializedSession() {
        com.zalvovan.Log.d(TAG, "onInitializedSession");
        // Contents is notified before the broadcast, in the same order as onSignedSession.
        Contents.Companion.onInitializedSession();
        WebViewBroadcast.sendWithMethodName(getAppContext());
    }

    @Override
    public void onPause() {
        WebViewBroadcast.sendWithMethodName(getAppContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bundle bundle = new Bundle();
        bundle.putInt(WebViewBroadcast.getEXTRA_REQUEST_CODE(), requestCode);
        bundle.putStringArray(WebViewBroadcast.getEXTRA_PERMISSIONS(), permissions);
        bundle.putIntArray(WebViewBroadcast.getEXTRA_GRANT_RESULTS(), grantResults);
        WebViewBroadcast.sendWithMethodName(getAppContext(), bundle);
    }

    @Override
    public void onResume() {
        WebViewBroadcast.sendWithMethodName(getAppContext());
    }

    @Override
    public void onSignedSession() {
        com.zalvovan.Log.d(TAG, "onSignedSession");
        Contents.Companion.onSignedSession();
        WebViewBroadcast.sendWithMethodName(getAppContext());
    }

    @Override
    public void onStop() {
        WebViewBroadcast.sendWithMethodName(getAppContext());
    }

    @Override
    public void onUpdatedSession(int actionCode) {
        com.zalvovan.Log.d(TAG, "onUpdatedSession : " + actionCode);
        // The same action code goes to Contents directly and to the broadcast under the
        // action-code extra.
        Contents.Companion.onUpdatedSession(actionCode);
        Bundle bundle = new Bundle();
        bundle.putInt(WebViewBroadcast.getEXTRA_ACTION_CODE(), actionCode);
        WebViewBroadcast.sendWithMethodName(getAppContext(), bundle);
    }

    @Override
    public void setLocation(int x, int y) {
    }

    @Override
    public void show(int type, UIView.UIViewListener listener) {
        // This entry point has no URL to load, so it always fails; with a null listener the
        // failure shows only in these warnings.
        com.zalvovan.Log.w(TAG, "Cannot know url to load");
        com.zalvovan.Log.w(TAG, "Use this API: WebView.contents().show()");
        if (listener != null) {
            listener.onFailed();
        }
    }
}
