package com.zalvovan.uiview.contents.internal.channelconnect

import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.SessionImpl
import java.util.Locale

/** The channel-connect page's settings, from the gateway's constants. */
internal object ChannelConnectConfig {
    private fun constant(key: String): String = SessionImpl.getInstance().getUrl(key) ?: ""

    val channelConnectDomain: String
        get() = constant("channel_connect_domain")

    /**
     * The page: {domain}/channelconnect with the player and the channels linked so far, so a reload
     * after a link shows it ("" without a domain).
     */
    val channelConnectUrl: String
        get() {
            if (channelConnectDomain.isEmpty()) return ""
            val builder = Uri.parse(channelConnectDomain).buildUpon()
                .appendPath("channelconnect")
                .appendQueryParameter("gameCode", Configuration.getGameCode())
                .appendQueryParameter("playerId", SessionImpl.getInstance().playerID)
                .appendQueryParameter("os", "AOS")
                .appendQueryParameter("localeCode", Locale.getDefault().toString())
            characterId?.let { if (it.isNotEmpty()) builder.appendQueryParameter("characterId", it) }
            val channels = ChannelConnectChannelManager.getConnectedChannels()
            if (channels.isNotEmpty()) builder.appendQueryParameter("channels", channels)
            return builder.build().toString()
        }

    val characterId: String?
        get() = NetworkExtensionCache.getInstance().get("NMCharacterID")

    /** How many times the default location shows a player; 3 unless the constants say otherwise. */
    val maxDefaultLocationCount: Int
        get() = constant("channel_connect_max_default_count").toIntOrNull() ?: 3

    fun isDefaultLocationEnabled(): Boolean = constant("channel_connect_default_location").equals("true", true)

    fun isGuestLocationEnabled(): Boolean = constant("channel_connect_guest_location").equals("true", true)
}
