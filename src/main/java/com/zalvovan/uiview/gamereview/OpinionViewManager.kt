/*
 * Adds a 48dp back button to the opinion web view's layout and keeps it in step with navigation
 * history and the keyboard. The custom-view setup creates it hidden and inserts it into the safe
 * area. It then relies on `syncTitleBarBack`, which runs when a page finishes loading and whenever
 * keyboard visibility changes. A cutout-aware manager moves the button right by the cutout's left
 * safe inset. When the view is dimmed and has no title bar, both the back-button drawable and the
 * title bar colours change.
 */
package com.zalvovan.uiview.gamereview

import android.graphics.Color
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zalvovan.gamereview.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.util.Utils

internal class OpinionViewManager(
    controller: WebViewController,
    config: WebViewConfig.Value,
    private val useTitleBarBack: Boolean
) : ViewManager(controller, config) {

    /**
     * Created on first access, so the cutout callback and setup share one instance.
     */
    internal val titleBarBack: Button by lazy {
        Button(activity)
    }

    override val cutoutManager: BaseCutoutManager by lazy {
        object : CutoutManager(activity, this, config) {
            override fun onChangedCutout(cutout: DisplayCutout) {
                super.onChangedCutout(cutout)

                // The margin is only applied when the back button is in use and the view is not
                // dimmed. It is also skipped when the current params are not margin params.
                if (useTitleBarBack && !config.useDim) {
                    // Keep the back button clear of the display cutout
                    val params = titleBarBack.layoutParams as? ViewGroup.MarginLayoutParams
                    params?.leftMargin = cutout.safeInsetLeft

                    titleBarBack.layoutParams = params
                }
            }
        }
    }


    override fun initCustomViews(customViews: Map<String, View?>?): Unit =
        super.initCustomViews(customViews).also {
            // Square button of 48dp per side, converted to pixels for the activity's density.
            titleBarBack.layoutParams =
                ViewGroup.LayoutParams(Utils.dpToPixel(48f, activity), Utils.dpToPixel(48f, activity))
            // Starts hidden and becomes visible only through `syncTitleBarBack`.
            titleBarBack.visibility = View.GONE
            titleBarBack.setBackgroundResource(
                if (config.useDim && !config.useTitleBar) R.drawable.nm_gamereview_opinion_dimmed_back_button
                else R.drawable.nm_gamereview_opinion_back_button
            )
            titleBarBack.setOnClickListener {
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                }
            }

            (safeArea?.getChildAt(0) as? ViewGroup)
                ?.run { addView(titleBarBack, 0) }
        }

    override fun initTitleBar(layout: ViewGroup?, titleText: TextView?, titleBarBackground: View?) =
        super.initTitleBar(layout, titleText, titleBarBackground)
            .also {
                // A dimmed view without a title bar gets a light grey bar and black title text.
                if (config.useDim && !config.useTitleBar) {
                    titleBarBackground?.setBackgroundColor(DISABLE_COLOR)
                    layout?.setBackgroundColor(DISABLE_COLOR)
                    titleText?.setTextColor(Color.BLACK)
                }
            }

    override fun onKeyboardVisibilityChanged(visible: Boolean): Unit =
        super.onKeyboardVisibilityChanged(visible).also {
            // An open keyboard is passed as `opened`, which hides the button.
            syncTitleBarBack(visible)
        }

    fun syncTitleBarBack(opened: Boolean = false) = with(titleBarBack) {
        // Shown only when the title bar or the back button is enabled, the web view can go back,
        // and the keyboard is closed. Take an example with the title bar off, the back button on
        // and history present. The title bar and button show with the keyboard closed, and both
        // hide once it opens.
        val visibleValue = if ((config.useTitleBar || useTitleBarBack) && webView?.canGoBack() == true && !opened) {
            titleBar?.visibility = View.VISIBLE
            View.VISIBLE
        } else {
            // A title bar that was configured to show stays visible
            if (!config.useTitleBar) titleBar?.visibility = View.GONE
            View.GONE
        }

        visibility = visibleValue
    }

    companion object {
        private val DISABLE_COLOR: Int = Color.parseColor("#e5e5e5")
    }
}
