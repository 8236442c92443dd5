package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

internal object CustomerSupportGlobal : Contents.Global() {
    override val contentsCode: Int = 8
    override val contentsName: String = "customersupport"
    override val waitForGMC2Loaded: Boolean = true
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.CustomerSupport")
}
