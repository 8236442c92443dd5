package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.uiview.WebViewConfig

/**
 * This class contains open "Customer support" pages ({customerSupportUrl}/{gameCode}/{page}); Home
 * opens its home page.
 */
open class CustomerSupport private constructor(private val page: String) : Contents() {

    class Home : CustomerSupport("home")

    override val global: Global
        get() = CustomerSupportGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
            .byGMC2StrokeColor()

    override fun onLoadUrl(context: Context): URLResult {
        checkSignIn()?.let { return it }
        val url = Promotion.pageUrl(context, "customerSupportUrl", page) ?: return resultFactory.create(2).toUrlResult()
        return URLResult(url, null)
    }
}
