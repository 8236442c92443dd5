package com.zalvovan.example;

import com.zalvovan.marvelfr.PluginZalvovanSSecurity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's native side of PluginZalvovanSSecurity. */
@Implements(PluginZalvovanSSecurity.class)
public class ShadowPluginZalvovanSSecurity {
    @Implementation
    protected static void nativeOnDetectNotify(int detectionNum, String detectionName) {
        NativeCalls.record("PluginZalvovanSSecurity.nativeOnDetectNotify", detectionNum, detectionName);
    }
}
