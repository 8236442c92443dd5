package com.zalvovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.impl.WorkManagerImpl;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.pushnotification.impl.PushNotificationInitProvider;
import com.zalvovan.server.PlatformServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

/**
 * The host's settings: starts the server stand-in and points the SDK at it, as a device of this
 * machine would be set up: the gateway through PlatformDetails' test setter, a URL fixed in code
 * through the manifest meta-data that the code reads, the device's network, and the process start
 * (the manifest's androidx.startup provider).
 */
public final class Host {
    private Host() {
    }

    public static PlatformServer start() throws Exception {
        PlatformServer server = PlatformServer.start();
        for (Method m : PlatformDetails.class.getDeclaredMethods()) {
            if (m.getName().startsWith("setGateWayUrlForTest")) m.invoke(PlatformDetails.INSTANCE, server.url());
        }
        // URLs fixed in code: their manifest meta-data.
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("net.zalvovan.crash.ConstantsUrl", server.url() + "/crash/constants");
        info.metaData.putString("com.zalvovan.log.AppStartLogUrl", server.url() + "/log/origin");
        // Purchases: the billing proxy and the item catalogue hosts.
        info.metaData.putString("net.zalvovan.m.billing.raven.proxy.host", server.url() + "/billing");
        info.metaData.putString("net.zalvovan.m.billing.raven.sku.host", server.url() + "/billing");
        // A device's app has its native library folder and its process name (Robolectric leaves the
        // folder unset, and the process name too when the manifest gives the application meta-data).
        app.getApplicationInfo().nativeLibraryDir = app.getApplicationInfo().dataDir + "/lib";
        if (app.getApplicationInfo().processName == null) app.getApplicationInfo().processName = app.getPackageName();
        // The device's network is up and has internet (a validated network), as this machine's is.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The process's start: the manifest's androidx.startup provider initialises WorkManager and the
        // process lifecycle. Each test is a new process whose library statics Robolectric keeps, so the
        // last one's are let go first.
        for (Field f : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"), WorkManagerImpl.class.getDeclaredField("sDefaultInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // The push part's provider starts PushNotification.
        Robolectric.setupContentProvider(PushNotificationInitProvider.class, app.getPackageName() + ".pushnotificationinitprovider");
        // The Facebook SDK's provider starts the SDK; its own background requests to Facebook's
        // servers, which this machine can't reach, don't run.
        FacebookSdk.setExecutor(task -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        return server;
    }

    /** The device's Facebook user logs in: the Facebook SDK's current access token becomes this user's. */
    public static void logInFacebook(String userId) {
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        AccessToken.setCurrentAccessToken(new AccessToken("token-of-" + userId, FacebookSdk.getApplicationId(), userId,
                null, null, null, null, null, null, null));
    }

    private static GoogleSignInAccount googleAccount;
    private static Instrumentation watched;

    /**
     * The device's Google user logs in (null: none): play-services-auth's signed-in account becomes this user's,
     * and Google's sign-in screen (Play services', which this machine lacks) answers the app with it, or as
     * cancelled with none. From then on the device also launches the activities the app starts.
     */
    public static void logInGoogle(String userId) {
        Application app = RuntimeEnvironment.getApplication();
        // The library's own account factory: id, id token, email, names, photo, expiry (seconds), obfuscated id, scopes.
        googleAccount = userId == null ? null : GoogleSignInAccount.zaa(userId, "token-of-" + userId, null, null, null, null,
                null, System.currentTimeMillis() / 1000 + 3600, userId, Collections.emptySet());
        // play-services-auth's store of the signed-in account, which its sign-in screen fills and sign-out empties.
        if (googleAccount == null) zbn.zbc(app).zbd();
        else zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, googleAccount);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        if (watched == instrumentation) return;
        watched = instrumentation;
        instrumentation.addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                ComponentName component = intent.getComponent();
                if (component == null || !component.getPackageName().equals(app.getPackageName())) return null;
                // Google's sign-in screen answers the app; any other activity of the app is launched.
                if (component.getClassName().equals(SignInHubActivity.class.getName())) {
                    Intent data = googleAccount == null
                            ? new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))
                            : new Intent().putExtra("googleSignInAccount", googleAccount).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
                    return new Instrumentation.ActivityResult(googleAccount == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return null;
            }
        });
    }
}
