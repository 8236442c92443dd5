package com.zalvovan.example;

import com.zalvovan.marvelfr.PluginThirdParty;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's native side of PluginThirdParty. */
@Implements(PluginThirdParty.class)
public class ShadowPluginThirdParty {
    @Implementation
    protected static void nativeOnInitThirdPartySDK() {
        NativeCalls.record("PluginThirdParty.nativeOnInitThirdPartySDK");
    }

    @Implementation
    protected static void nativeOnInitSingularSDK() {
        NativeCalls.record("PluginThirdParty.nativeOnInitSingularSDK");
    }
}
