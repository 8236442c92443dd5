/*
 * Detects whether the soft keyboard is showing in a dialog. It listens to global layout passes on
 * the decor view and compares the resized content height with the root view height, reporting to
 * the callback given to register. register looks up the dialog's content view, so it needs the
 * dialog's content to be set first. unregister removes the one stored listener. With
 * keep-immersive set on API levels below 30, each layout pass also re-hides the status and
 * navigation bars on both the dialog and its owner activity.
 */
package com.zalvovan.uiview.internal.manager;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.zalvovan.Log;
import com.zalvovan.uiview.internal.util.ViewUtil;

import kotlin.Unit;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;

public final class KeyboardManager {
    // MARK: - Companion
    public static final class Companion {
        private Companion() {

        }
    }

    // MARK: - Property

    public static final KeyboardManager.Companion Companion;

    private static final String TAG;
    private static final boolean DEBUG;

    /**
     * Holds the last value passed to the callback and is updated just before each invocation.
     */
    private boolean isKeyboardShowing;

    public final boolean isKeyboardShowing() {
        return this.isKeyboardShowing;
    }

    /**
     * Kept so unregister can remove the listener. A second register call replaces this reference,
     * so only the latest listener can be removed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    private boolean isKeepImmersiveMode;

    public final boolean isKeepImmersiveMode() {
        return this.isKeepImmersiveMode;
    }

    public final void setKeepImmersiveMode(boolean isKeepImmersive) {
        this.isKeepImmersiveMode = isKeepImmersive;
    }

    private final Dialog dialog;
    /**
     * Root and content heights from the last reporting pass; null means nothing has been measured
     * yet.
     */
    private Integer latestScreenHeight;
    private Integer latestContentHeight;

    // MARK: - Method

    public final void register(Function1<? super Boolean, Unit> onKeyboardVisibilityChangeListener) {
        Window window;
        View contentView, decorView;
        ViewTreeObserver viewTreeObserver;
        ViewTreeObserver.OnGlobalLayoutListener newListener;

        window = dialog.getWindow();

        if (window == null) {
            Log.w(TAG,"window is null");
            return;
        }

        contentView = dialog.findViewById(android.R.id.content);
        decorView = window.getDecorView();
        viewTreeObserver = decorView.getViewTreeObserver();

        if (viewTreeObserver == null) {
            Log.w(TAG,"viewTreeObserver is null");
            return;
        }

        // create new OnGlobalLayoutListener
        newListener = this.onGlobalLayoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        Log.d(TAG, "onGlobalLayout");

                        // Re-hide the system bars to keep immersive mode
                        if (Build.VERSION.SDK_INT < 30 && isKeepImmersiveMode()) {
                            ViewUtil.INSTANCE.setSystemBarsVisibility(dialog.getWindow(), TuplesKt.to(Boolean.FALSE, Boolean.FALSE));
                            ViewUtil.INSTANCE.setSystemBarsVisibility(dialog.getOwnerActivity() != null ?
                                    dialog.getOwnerActivity().getWindow() :
                                    null,
                                    TuplesKt.to(Boolean.FALSE, Boolean.FALSE));

                            // While the keyboard is showing, the XOR flips the hide-navigation bit
                            // of the dialog's decor view on each pass, starting from whatever
                            // setSystemBarsVisibility has just applied.
                            if (isKeyboardShowing()) {
                                View currentDecorView = window.getDecorView();
                                currentDecorView.setSystemUiVisibility(currentDecorView.getSystemUiVisibility() ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            }
                        }

                        // detect the keyboard from the resized content height
                        View rootView = decorView.getRootView();

                        int rootViewHeight;
                        boolean hasScreenHeightChanged, isKeyboardShowingChanged, isKeyboardShowing;
                        rootViewHeight = rootView.getHeight();
                        Integer tempScreenHeight = latestScreenHeight;
                        hasScreenHeightChanged = (tempScreenHeight == null) || tempScreenHeight.intValue() != rootViewHeight;

                        // When the root height changes, the stored content height is reset, so the
                        // next comparison always reports.
                        if (hasScreenHeightChanged) {
                            latestScreenHeight = rootViewHeight;
                            latestContentHeight = null;
                        }

                        int contentsAdjustHeight = ViewUtil.INSTANCE.getAdjustResizeContentHeight(dialog.getWindow(), contentView);
                        // The keyboard counts as showing when the content is below 85% of the root
                        // height. For a root of 2000 px the threshold is 1700: content of 1200
                        // means showing, and 1950 means hidden.
                        isKeyboardShowing = contentsAdjustHeight < rootViewHeight * 0.85f;

                        Integer temp = latestContentHeight;
                        // A change is reported whenever the content height differs from the last
                        // reported height, not only when the boolean flips. For example, 1200
                        // followed by 1150 calls back with true twice.
                        isKeyboardShowingChanged =
                                temp == null || temp.intValue() != contentsAdjustHeight;

                        if (isKeyboardShowingChanged) {
                            KeyboardManager.this.isKeyboardShowing = isKeyboardShowing;
                            onKeyboardVisibilityChangeListener.invoke(isKeyboardShowing);
                            latestContentHeight = contentsAdjustHeight;
                        }
                    }
                };

        try {
            // If the observer is no longer alive, the exception is printed and the listener stays
            // stored but is not attached.
            viewTreeObserver.addOnGlobalLayoutListener(newListener);
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public final void unregister() {
        Window window;
        View decorView;
        ViewTreeObserver vto;

        window = dialog.getWindow();

        // Returns quietly when there is no window, decor view or observer, leaving any listener
        // where it is.
        if (window == null || (decorView = window.getDecorView()) == null) {
            return;
        }

        vto = decorView.getViewTreeObserver();

        if (vto == null) {
            return;
        }

        vto.removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    // MARK: - Constructor

    public KeyboardManager(Dialog dialog) {
        super();

        this.dialog = dialog;
    }

    static {
        Companion = new KeyboardManager.Companion();
        TAG = KeyboardManager.class.getName();
        DEBUG = false;
    }
}
