package com.zalvovan.uiview.internal.manager

import android.app.Activity
import android.view.DisplayCutout
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import org.json.JSONObject

/**
 * Pads the safe area by the cutout's safe insets (a dimmed view keeps its margins instead) and
 * hands them to the page as setCutoutInfo({"top":..,"left":..,"bottom":..,"right":..}).
 */
open class CutoutManager(activity: Activity, override val viewManager: ViewManager, config: WebViewConfig.Value) :
    BaseCutoutManager(activity, viewManager, config) {

    private var safeInsets: String? = null

    override val jsCutoutFunctionName: String?
        get() = if (safeInsets == null) null else "setCutoutInfo"

    override val jsCutoutFunctionParam: String?
        get() = safeInsets

    override fun onChangedCutout(cutout: DisplayCutout) {
        safeInsets = JSONObject().put("top", cutout.safeInsetTop).put("left", cutout.safeInsetLeft)
            .put("bottom", cutout.safeInsetBottom).put("right", cutout.safeInsetRight).toString()
        if (!viewManager.config.useDim) {
            viewManager.safeArea?.setPadding(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
        }
    }
}
