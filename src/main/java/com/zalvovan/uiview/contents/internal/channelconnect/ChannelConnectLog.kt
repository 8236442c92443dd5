package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.core.LogImpl

/** The channel-connect page's platform logs: a channel linked from it, its closing. */
internal object ChannelConnectLog {
    private const val LOG_ID = 220

    fun sendChannelConnectedLog(gameCode: String, channelCode: String, channelId: String?) =
        send(1, mapOf("gameCode" to gameCode, "channelCode" to channelCode, "channelId" to channelId))

    fun sendClosedLog(location: Int) = send(2, mapOf("location" to location))

    private fun send(logDetailId: Int, params: Map<String, Any?>) =
        LogImpl.getInstance().sendPlatformLog(LOG_ID, logDetailId, params)
}
