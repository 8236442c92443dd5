package com.zalvovan.example;

import com.zalvovan.marvelfr.PluginZalvovanSPush;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's native side of PluginZalvovanSPush. */
@Implements(PluginZalvovanSPush.class)
public class ShadowPluginZalvovanSPush {
    @Implementation
    protected static void nativeOnGetPushAllow(int notice, int game, int nightNotice) {
        NativeCalls.record("PluginZalvovanSPush.nativeOnGetPushAllow", notice, game, nightNotice);
    }

    @Implementation
    protected static void nativeOnSetPushAllow(boolean result, int detailCode) {
        NativeCalls.record("PluginZalvovanSPush.nativeOnSetPushAllow", result, detailCode);
    }
}
