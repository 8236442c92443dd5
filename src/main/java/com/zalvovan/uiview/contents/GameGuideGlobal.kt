package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

internal object GameGuideGlobal : Contents.Global() {
    override val contentsCode: Int = 3
    override val contentsName: String = "gameguide"
    override val waitForGMC2Loaded: Boolean = true
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.GameGuide")
}
