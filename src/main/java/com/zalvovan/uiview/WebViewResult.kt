package com.zalvovan.uiview

/**
 * What a web view reports with its state: a code, a message and the data a page handed back.
 * Codes of 0 and above are the view's own results; the SDK's errors are
 * -(6500000 + 1000 * contentsCode + code), so code 5 of the notice (contents code 1) is -6501005.
 */
class WebViewResult @JvmOverloads constructor(val resultCode: Int, val message: String, val data: Any? = null) {

    fun isSuccess(): Boolean = resultCode >= 0

    override fun toString(): String = "WebViewResult(resultCode=$resultCode, message=$message, data=$data)"

    /**
     * Builds one contents' error results; each message starts with the prefix, then the code's
     * text, then the request's code and the detail when given.
     */
    class Factory @JvmOverloads constructor(private val contentsCode: Int, private val messagePrefix: String = "") {
        @JvmOverloads
        fun create(code: Int, data: Any? = null, fromDeepLink: Boolean = false, requestCode: Int? = null,
                   message: String? = null): WebViewResult {
            val text = StringBuilder(messagePrefix)
            if (fromDeepLink) text.append("[DeepLink] ")
            text.append(getErrorMessage(code))
            requestCode?.let { text.append(" | requestCode : ").append(it) }
            message?.let { text.append(" | ").append(it) }
            return WebViewResult(-(6500000 + 1000 * contentsCode + code), text.toString(), data)
        }
    }

    companion object {
        @JvmField
        val RESULT_OK = WebViewResult(0, "")

        const val RESULT_CODE_NOTICE_EMPTY = 5

        const val RESULT_CODE_FORUM_CAFE_NOT_EXIST = 101
        const val RESULT_CODE_FORUM_INTRO_DISABLE = 102
        const val RESULT_CODE_FORUM_NOTICE_EMPTY = 103
        const val RESULT_CODE_FORUM_INVALID_FORUM_TYPE = 104
        const val RESULT_CODE_FORUM_EMPTY_GUILD_ID = 105

        const val RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED = 201
        const val RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED = 202
        const val RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY = 203
        const val RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD = 204
        const val RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST = 205
        const val RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED = 206

        const val RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA = 301
        const val RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION = 302

        @JvmStatic
        fun create(code: Int, contentsCode: Int): WebViewResult = Factory(contentsCode).create(code)

        @JvmStatic
        fun getErrorMessage(code: Int): String = when (code) {
            1 -> "Not signed in"
            2 -> "URL is null or empty"
            3 -> "No activity or session to show on"
            4 -> "Invalid response body"
            RESULT_CODE_NOTICE_EMPTY -> "No notice to show"
            7 -> "Invalid location"
            8 -> "Already showing"
            9 -> "Already waiting to show"
            10 -> "Activity is finishing"
            11 -> "Skipped by the skip count"
            12 -> "Not shown today"
            13 -> "HTTP request failed"
            14 -> "Server error"
            15 -> "Player ID is null or empty"
            16 -> "Game code is null or empty"
            RESULT_CODE_FORUM_CAFE_NOT_EXIST -> "Forum cafe does not exist"
            RESULT_CODE_FORUM_INTRO_DISABLE -> "Intro forum is disabled"
            RESULT_CODE_FORUM_NOTICE_EMPTY -> "No forum notice to show"
            RESULT_CODE_FORUM_INVALID_FORUM_TYPE -> "Invalid forum type"
            RESULT_CODE_FORUM_EMPTY_GUILD_ID -> "Guild ID is null or empty"
            RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED -> "Default location is disabled"
            RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED -> "Impressions exceeded"
            RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY -> "Already shown today"
            RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD -> "All rewards already received"
            RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST -> "Not a guest"
            RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED -> "Guest location is disabled"
            RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA -> "Authentication data is empty"
            RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION -> "Instruction is empty"
            else -> "Unknown error"
        }
    }
}
