package com.zalvovan.uiview.contents.internal.forum

import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager

/** The forum's views: the common ones, under the forum's forced config. */
internal class ForumViewManager(controller: WebViewController, config: WebViewConfig.Value) : ViewManager(controller, config)
