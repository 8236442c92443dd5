package com.zalvovan.uiview.contents.internal.notice

import com.zalvovan.core.LogImpl

/** The notice's platform logs: a game run from it, a deep link followed, its closing. */
internal object NoticeLog {
    private const val LOG_ID = 500

    fun sendRunGameLog(gameCode: String) = send(1, mapOf("runGameCode" to gameCode))

    fun sendDeepLinkLog() = send(2, emptyMap())

    fun sendClosedLog(openedTime: Long) = send(3, mapOf("remainTime" to System.currentTimeMillis() - openedTime))

    private fun send(logDetailId: Int, params: Map<String, Any?>) =
        LogImpl.getInstance().sendPlatformLog(LOG_ID, logDetailId, params)
}
