package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.core.SessionImpl
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

/** The channels the player has linked, as the channel-connect page and its status request name them. */
internal object ChannelConnectChannelManager {
    /** The channels linked from the page ("facebook", "google", "mailUser"). */
    val connectedChannelsByChannelConnect: MutableSet<String> = CopyOnWriteArraySet()

    /** The auth server's linked channels and those linked from the page, comma-separated ("facebook,google"). */
    fun getConnectedChannels(): String {
        val channels = LinkedHashSet<String>()
        val linked = JSONObject(SessionImpl.getInstance().connectedChannelsByAuthServer)
        for (key in linked.keys()) {
            if (linked.optString(key).isNotEmpty()) channels.add(key)
        }
        channels.addAll(connectedChannelsByChannelConnect)
        return channels.joinToString(",")
    }

    fun isConnectedAnyChannel(): Boolean = getConnectedChannels().isNotEmpty()
}
