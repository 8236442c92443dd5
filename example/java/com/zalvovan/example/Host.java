package com.zalvovan.example;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.server.PlatformServer;

import org.robolectric.RuntimeEnvironment;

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

    /** The device's Facebook user logs in: the Facebook SDK's current access token becomes this user's. */
    public static void logInFacebook(String userId) {
        if (!FacebookSdk.isInitialized()) {
            // The SDK's own background requests to Facebook's servers, which this machine can't reach, don't run.
            FacebookSdk.setExecutor(task -> { });
            FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        }
        AccessToken.setCurrentAccessToken(new AccessToken("token-of-" + userId, FacebookSdk.getApplicationId(), userId,
                null, null, null, null, null, null, null));
    }
}
