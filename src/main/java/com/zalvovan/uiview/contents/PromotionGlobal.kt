package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

internal object PromotionGlobal : Contents.Global() {
    override val contentsCode: Int = 2
    override val contentsName: String = "promotion"
    override val waitForGMC2Loaded: Boolean = true
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Promotion")
}
