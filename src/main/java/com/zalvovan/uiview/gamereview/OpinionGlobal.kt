package com.zalvovan.uiview.gamereview

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object OpinionGlobal : Contents.Global() {
    override val contentsCode: Int = 0
    override val contentsName: String = "gamereview"
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.GameReview")
}
