package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

internal object CouponGlobal : Contents.Global() {
    override val contentsCode: Int = 6
    override val contentsName: String = "coupon"
    override val waitForGMC2Loaded: Boolean = true
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Coupon")
}
