package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.uiview.WebViewConfig

/**
 * This class contains open "Coupon": the game's coupon page ({couponUrl}/{gameCode}), whose
 * couponinput link pastes the clipboard into the page's input.
 */
class Coupon : Contents() {

    override val global: Global
        get() = CouponGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
            .byGMC2StrokeColor()

    override fun onLoadUrl(context: Context): URLResult {
        checkSignIn()?.let { return it }
        val url = Promotion.pageUrl(context, "couponUrl") ?: return resultFactory.create(2).toUrlResult()
        return URLResult(url, null)
    }
}
