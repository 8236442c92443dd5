package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window

/** The system bars of a window, and a dialog's content kept above the soft keyboard. */
@Suppress("DEPRECATION")
object ViewUtil {
    private const val HIDE_STATUS_BAR = View.SYSTEM_UI_FLAG_FULLSCREEN
    private const val HIDE_NAVIGATION_BAR = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    /** Whether the status bar and the navigation bar show (first, second). */
    fun getSystemBarsVisibility(window: Window?): Pair<Boolean, Boolean> {
        val flags = window?.decorView?.systemUiVisibility ?: 0
        return (flags and HIDE_STATUS_BAR == 0) to (flags and HIDE_NAVIGATION_BAR == 0)
    }

    /** Shows or hides each bar; hidden bars come back only for a swipe (immersive sticky). */
    fun setSystemBarsVisibility(window: Window?, visibility: Pair<Boolean, Boolean>) {
        val decorView = window?.decorView ?: return
        var flags = decorView.systemUiVisibility and (HIDE_STATUS_BAR or HIDE_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY).inv()
        if (!visibility.first) flags = flags or HIDE_STATUS_BAR
        if (!visibility.second) flags = flags or HIDE_NAVIGATION_BAR
        if (!visibility.first || !visibility.second) flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = flags
    }

    /** The height of the window's part that the soft keyboard leaves visible. */
    fun getAdjustResizeContentHeight(window: Window?, view: View?): Int {
        val rect = Rect()
        (view ?: window?.decorView)?.getWindowVisibleDisplayFrame(rect) ?: return 0
        return rect.height()
    }

    fun getAdjustResizeContentHeight(dialog: Dialog): Int =
        getAdjustResizeContentHeight(dialog.window, dialog.findViewById(android.R.id.content))

    /**
     * Resizes the dialog's content to the visible height on every layout, as adjustResize would
     * (a full-screen window gets no resize from the system); the listener is returned for release.
     */
    fun applyAdjustResize(dialog: Dialog): ViewTreeObserver.OnGlobalLayoutListener? {
        val content = dialog.findViewById<View>(android.R.id.content) ?: return null
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val height = getAdjustResizeContentHeight(dialog)
            val params = content.layoutParams ?: return@OnGlobalLayoutListener
            if (height > 0 && params.height != height) {
                params.height = height
                content.layoutParams = params
            }
        }
        content.viewTreeObserver.addOnGlobalLayoutListener(listener)
        return listener
    }

    fun releaseForcedAdjustSize(dialog: Dialog, listener: ViewTreeObserver.OnGlobalLayoutListener?) {
        listener ?: return
        dialog.findViewById<View>(android.R.id.content)?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
    }
}
