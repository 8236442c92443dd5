/*
 * Hosts a web content screen in a full-screen dialog, with the screen itself supplied by a
 * controller that the contents' global object builds. The constructor prepares the window: no
 * title, an optional dim, hardware acceleration, and the activity's display cutout mode. It also
 * captures the activity's system bar visibility and pushes session cookies. onCreate marks the
 * contents as showing, sets the controller's view, registers a broadcast receiver and a keyboard
 * listener, and then loads the URL. dismiss undoes these registrations and restores the activity's
 * bars. The controller, keyboard manager, receiver and bar state are created lazily on first
 * access and cached from then on.
 */
package com.zalvovan.uiview.internal;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.internal.manager.KeyboardManager;
import com.zalvovan.uiview.internal.util.CookieUtil;
import com.zalvovan.uiview.internal.util.ViewUtil;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.uiview.internal.util.WebViewBroadcast.WebViewBroadcastReceiver;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WebViewDialog extends Dialog {

    // MARK: - Companion
    public static final class Companion {
        private Companion() {}

        // MARK: - Property

        public static int getTHEME() {
            return WebViewDialog.THEME;
        }

        // MARK: - Etc

        private final void addShowing(Contents contents) {
            // Appends the tracking id under the contents name and creates the list on first use. A
            // duplicate id is appended again, and removeShowing drops only its first occurrence,
            // so two adds need two removes.
            HashMap<String, ArrayList<String>> map = showingMap;
            String contentsName = contents.getGlobal().getContentsName();
            ArrayList<String> showing = map.get(contentsName);

            if (showing == null) {
                showing = new ArrayList<>();
                map.put(contentsName, showing);
            }

            showing.add(contents.getTrackingId());
        }

        private final void removeShowing(Contents contents) {
            ArrayList<String> showingTrackingIds = showingMap.get(contents.getGlobal().getContentsName());

            if (showingTrackingIds != null) {
                showingTrackingIds.remove(contents.getTrackingId());
            }
        }

        /**
         * True while at least one tracking id is recorded under this contents name, from the
         * matching onCreate until dismiss. A list that has been emptied by removals counts as not
         * showing.
         */
        public static boolean isShowing(Contents contents) {
            ArrayList<String> showing = showingMap.get(contents.getGlobal().getContentsName());

            return showing != null && showing.size() > 0;
        }
    }

    // MARK: - Property

    public static final Companion Companion;

    private static final String TAG;
    private static final int THEME;
    /**
     * Shared by every dialog instance and keyed by contents name. Each list holds the tracking ids
     * of the dialogs currently shown for that name.
     */
    private static final HashMap<String, ArrayList<String>> showingMap;

    private final Activity activity;

    // MARK: - Delegates
    private final Lazy<WebViewController> controllerDelegate;
    private final Lazy<KeyboardManager> keyboardManagerDelegate;
    private final Lazy<WebViewBroadcastReceiver> receiverDelegate;
    /**
     * Holds the activity window's status bar (first) and navigation bar (second) visibility. The
     * constructor reads it before the dialog changes any bars, so dismiss restores the activity's
     * original state.
     */
    private final Lazy<Pair<Boolean, Boolean>> activitySystemBarsVisibilityDelegate;

    private WebViewController getController() {
        return controllerDelegate.getValue();
    }

    private KeyboardManager getKeyboardManager() {
        return this.keyboardManagerDelegate.getValue();
    }

    private WebViewBroadcastReceiver getReceiver() {
        return this.receiverDelegate.getValue();
    }

    private Pair<Boolean, Boolean> getActivitySystemBarsVisibility() {
        return this.activitySystemBarsVisibilityDelegate.getValue();
    }

    // MARK: - Constructor

    public WebViewDialog(final Activity activity, final Contents contents, final OnWebViewEventListener listener, final WebViewConfig.Value config) {
        super(activity, THEME);

        this.activity = activity;

        // MARK: - Delegates
        this.controllerDelegate = LazyKt.lazy(new Function0<WebViewController>() {
            @Override public final WebViewController invoke() {
                return contents.getGlobal()
                        .getWebViewControllerInternal(activity, WebViewDialog.this, contents, listener, config);
            }
        });

        this.keyboardManagerDelegate = LazyKt.lazy(new Function0<KeyboardManager>() {
            @Override public final KeyboardManager invoke() {
                return new KeyboardManager(WebViewDialog.this);
            }
        });

        // The receiver belongs to the controller, so reading it also creates the controller if it
        // does not exist yet.
        this.receiverDelegate = LazyKt.lazy(new Function0<WebViewBroadcastReceiver>() {
            @Override public final WebViewBroadcastReceiver invoke() {
                return getController().getBroadcastReceiver();
            }
        });

        this.activitySystemBarsVisibilityDelegate = LazyKt.lazy(new Function0<Pair<Boolean, Boolean>>() {
            @Override
            public final Pair<Boolean, Boolean> invoke() {
                return ViewUtil.INSTANCE.getSystemBarsVisibility(activity.getWindow());
            }
        });

        setOwnerActivity(this.activity);

        Window w = getWindow();

        if (w != null) {
            // A window feature must be requested before content is added, and content is only set
            // later in onCreate.
            w.requestFeature(Window.FEATURE_NO_TITLE);

            // MARK: - set dim
            if (config.getUseDim()) {
                // Gives the dialog window a translucent black background, shown only when the
                // config asks for dim.
                w.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            }

            w.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }

        // Hands the activity's bar state to the controller. This is also the first read of the
        // lazy pair, which freezes the pre-dialog values for dismiss.
        getController().initSystemBarsVisibility(getActivitySystemBarsVisibility());

        // On API 28 and above, the dialog window takes the activity window's display cutout mode,
        // so its content sits relative to the cutout the same way the activity's does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes;

            w = getWindow();

            if (w != null && (attributes = w.getAttributes()) != null) {
                w = activity.getWindow();
                WindowManager.LayoutParams screenWindowAttributes;
                Integer num;

                if (w != null && (screenWindowAttributes = w.getAttributes()) != null) {
                    num = screenWindowAttributes.layoutInDisplayCutoutMode;
                } else {
                    num = null;
                }

                attributes.layoutInDisplayCutoutMode = num;
            }
        }

        // For any contents other than Forum, the session's common cookies are passed to CookieUtil
        // together with the activity. This happens before onCreate loads the URL.
        if (!(contents instanceof Forum)) {
            CookieUtil cookieUtil = CookieUtil.INSTANCE;
            SessionImpl session = SessionImpl.getInstance();

            Map<String, String> commomCookies = session.getCommonCookies();

            cookieUtil.setZalvovanCookies(activity, commomCookies);
        }
    }

    // MARK: - Method

    @Override public void dismiss() {

        // Removes the receiver and the layout listener first, so no broadcast or keyboard event
        // reaches the controller while it is being dismissed.
        Log.d(TAG, "dismiss");
        WebViewBroadcast.unregisterReceiver(getReceiver());
        getKeyboardManager().unregister();

        // runOnUiThread runs the block at once on the UI thread and queues it otherwise, so the
        // window and controller calls stay on the UI thread whichever thread calls dismiss.
        activity.runOnUiThread(new Runnable() {
            @Override public final void run() {
                ViewUtil.INSTANCE.setSystemBarsVisibility(activity.getWindow(), getActivitySystemBarsVisibility());
                getController().onDismiss();
            }
        });

        // Clears the showing entry before super.dismiss. Any exception from super.dismiss is
        // swallowed, so the entry is cleared even when the window is already gone.
        Companion.removeShowing(getController().getContents());
        try {
            super.dismiss();
        }
        catch (Exception e) {
            // Do nothing
        }
    }

    @Override public void onBackPressed() {
        // Skips the default Dialog handling, so back does not cancel the dialog here; whether it
        // closes is up to the controller.
        getController().onBackPressed();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Notifies the controller and records the tracking id before any view is built, so
        // isShowing turns true from this point.
        getController().onOpened();

        Log.d(TAG, "onCreate");
        Companion.addShowing(getController().getContents());

        // Use a separate WebView data directory when running outside the main process
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName;
            boolean matchPackageNameWithProcessName;

            processName = Application.getProcessName();

            matchPackageNameWithProcessName = Intrinsics.areEqual(activity.getPackageName(), processName);

            // A process other than the main one gets a data directory suffix equal to its own
            // process name. For example, a process named "app.pkg:web" for package "app.pkg" uses
            // the suffix "app.pkg:web". The main process keeps the default directory.
            if (matchPackageNameWithProcessName == false) {
                try {
                    WebView.setDataDirectorySuffix(processName == null ? "" : processName);
                }
                catch (IllegalStateException e) {
                    // WebView is already initialized in this process, so the suffix can no longer change.
                    Log.d(TAG, "data directory suffix not set : " + e.getMessage());
                }
            }
        }

        // The window feature was requested in the constructor, so the content view can be set
        // right after the base onCreate.
        super.onCreate(savedInstanceState);

        setContentView(getController().getContentView());

        getController().initSoftInputMode(this);

        // Paired with unregisterReceiver in dismiss.
        WebViewBroadcast.registerReceiver(getReceiver());

        // MARK: - register KeyboardManager
        Pair<Boolean, Boolean> systemBarsVisibility;
        KeyboardManager keyboardManager;
        keyboardManager = getKeyboardManager();
        // Reads the dialog's own window once its content is set. Only when both the status bar and
        // the navigation bar are hidden does the keyboard manager keep re-hiding them on each
        // layout pass.
        systemBarsVisibility = ViewUtil.INSTANCE.getSystemBarsVisibility(getWindow());

        boolean isStatusBarHidden = !systemBarsVisibility.getFirst();
        boolean isNavigationBarHidden = !systemBarsVisibility.getSecond();

        if (isStatusBarHidden && isNavigationBarHidden) {
            keyboardManager.setKeepImmersiveMode(true);
        }

        keyboardManager.register(new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean aBoolean) {
                // The boxed callback unboxes the value and delegates, so the controller receives a
                // plain boolean.
                invoke(aBoolean.booleanValue());
                return Unit.INSTANCE;
            }

            public final void invoke(boolean isKeyboardShowing) {
                Log.d(TAG, "keyboard : " + isKeyboardShowing);
                getController().onKeyboardVisibilityChanged(isKeyboardShowing);
            }
        });

        String url, cookie;
        url = getController().getUrl();

        Log.d(TAG, "WebViewDialog url : " + url);
        cookie = CookieManager.getInstance().getCookie(getController().getUrl());
        // Logs only whether a cookie exists, never its value.
        Log.d(TAG, "cookie : " + (cookie == null ? "null" : "<hidden>"));

        // The URL loads last, after the receiver and keyboard listener are in place, so events
        // from the first page load are not missed.
        getController().loadUrlOnCreate();
    }

    @Override
    public void show() {
        // Keep the dialog unfocusable while it is being shown
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        // The window is added while it is not focusable, and the flag is cleared right afterwards
        // so the dialog can take input.
        super.show();

        Window finallyBlockWindow = getWindow();
        if (finallyBlockWindow != null) {
            finallyBlockWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    // region Static Property

    // MARK: - static { }
    static {
        Companion = new Companion();

        TAG = WebViewDialog.class.getName();
        // Every dialog passes this theme to the Dialog constructor. API 21 and above use the
        // Material no-action-bar theme, and older versions use the device default.
        THEME = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                android.R.style.Theme_Material_NoActionBar :
                android.R.style.Theme_DeviceDefault_NoActionBar ;
        showingMap = new HashMap<String, ArrayList<String>>();
    }

    // endregion
}
