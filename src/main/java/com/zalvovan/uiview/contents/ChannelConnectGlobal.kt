package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object ChannelConnectGlobal : Contents.Global() {
    override val contentsCode: Int = 9
    override val contentsName: String = "channelconnect"
    override val waitForGMC2Loaded: Boolean = true
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.ChannelConnect")

    /** /show?contents=channelconnect&location=22001|22002|22003 opens Default, Guest or Link. */
    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? =
        when (val location = getLocation(showPathUri)) {
            22001 -> ChannelConnect.Default()
            22002 -> ChannelConnect.Guest()
            22003 -> ChannelConnect.Link()
            else -> {
                onInvalidLocation(activity, location)
                null
            }
        }

    /** The channels linked from the page belong to the player signed in before. */
    override fun onSignedSession() {
        ChannelConnectChannelManager.connectedChannelsByChannelConnect.clear()
    }
}
