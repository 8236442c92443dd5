package com.zalvovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.zalvovan.base.PlatformDetails;
import com.zalvovan.server.PlatformServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The host's settings: starts the server stand-in and points the SDK at it, as a device of this
 * machine would be set up: the gateway through PlatformDetails' test setter, a URL fixed in code
 * through the manifest meta-data that the code reads, and the app's native library folder, which
 * Robolectric leaves unset.
 */
public final class Host {
    private Host() {
    }

    public static PlatformServer start() throws Exception {
        PlatformServer server = PlatformServer.start();
        for (Method m : PlatformDetails.class.getDeclaredMethods()) {
            if (m.getName().startsWith("setGateWayUrlForTest")) m.invoke(PlatformDetails.INSTANCE, server.url());
        }
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("net.zalvovan.crash.ConstantsUrl", server.url() + "/crash/constants");
        app.getApplicationInfo().nativeLibraryDir = app.getApplicationInfo().dataDir + "/lib";
        return server;
    }
}
