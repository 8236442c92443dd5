/*
 * Sends a kit's name, version and game code as a platform log entry through LogImpl, passing
 * SDK_VERSION 6 and the number 1 with the map.
 */
package com.zalvovan.uiview.internal.util;

import com.zalvovan.core.LogImpl;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.HashMap;

public final class WebViewLog {
    private static final int SDK_VERSION = 6;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds a three-entry map keyed kitName, version and gameCode; a null argument is stored
         * as a null value.
         */
        public final void sendNewVersion(String kitName, String version, String gameCode) {
            HashMap map = MapsKt.hashMapOf(new Pair<>("kitName", kitName), new Pair<>("version", version), new Pair<>("gameCode", gameCode));
            LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, map);
        }
    }
}
