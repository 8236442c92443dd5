package com.zalvovan.uiview.contents.internal.forum

import com.zalvovan.core.SessionImpl

/** The forum's URLs, from the gateway's constants ("" when missing). */
internal object ForumConfig {
    val forumWebViewUrl: String
        get() = SessionImpl.getInstance().getUrl("forumWebViewUrl") ?: ""
    val forumServerUrl: String
        get() = SessionImpl.getInstance().getUrl("forumServerUrl") ?: ""
    val forumApiUrl: String
        get() = SessionImpl.getInstance().getUrl("forumApiUrl") ?: ""
}
