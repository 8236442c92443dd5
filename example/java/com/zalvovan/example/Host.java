package com.zalvovan.example;

import com.zalvovan.base.PlatformDetails;
import com.zalvovan.server.PlatformServer;

import java.lang.reflect.Method;

/**
 * The host's settings: starts the server stand-in and points the SDK at it, as a device of this
 * machine would be set up (the gateway through PlatformDetails' test setter).
 */
public final class Host {
    private Host() {
    }

    public static PlatformServer start() throws Exception {
        PlatformServer server = PlatformServer.start();
        for (Method m : PlatformDetails.class.getDeclaredMethods()) {
            if (m.getName().startsWith("setGateWayUrlForTest")) m.invoke(PlatformDetails.INSTANCE, server.url());
        }
        return server;
    }
}
