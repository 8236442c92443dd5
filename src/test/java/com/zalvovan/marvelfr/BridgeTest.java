package com.zalvovan.marvelfr;

import static com.zalvovan.SessionTest.awaitNative;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.UUID;

/** The bridge's session, channel and deep-link jobs, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private ActivityController<GameActivity> controller;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // A new process: the game hasn't set its zone yet.
        Field called = PluginZalvovanSJava.class.getDeclaredField("IsCalledSetZone");
        called.setAccessible(true);
        called.set(null, false);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        NativeCalls.clear();
    }

    private static void unreachableGateway() throws Exception {
        for (java.lang.reflect.Method m : PlatformDetails.class.getDeclaredMethods()) {
            if (m.getName().startsWith("setGateWayUrlForTest")) m.invoke(PlatformDetails.INSTANCE, "http://127.0.0.1:1");
        }
    }

    private static String startAndSignIn() throws InterruptedException {
        PluginZalvovanSJava.SetZone("dev");
        PluginZalvovanSJava.SignIn(false);
        return (String) awaitNative("nativeOnSignIn")[0];
    }

    @Test
    public void setZoneFailsAsNetworkErrorUntilTheGatewayAnswersThenKeepsItsPlayer() throws Exception {
        unreachableGateway();
        PluginZalvovanSJava.SetZone("dev");
        assertArrayEquals(new Object[] {"", 1000, 1000}, awaitNative("nativeOnSetZoneFailed"));
        // Signing in without a created session starts over.
        PluginZalvovanSJava.SignIn(false);
        assertArrayEquals(new Object[] {"", 1001, 1001}, awaitNative("nativeOnSignInFailed"));

        Host.start();
        PluginZalvovanSJava.SetZone("dev");
        String player = (String) awaitNative("nativeOnSetZone")[0];
        assertEquals(Session.getInstance().getPlayerID(), player);
        NativeCalls.clear();
        PluginZalvovanSJava.SetZone("dev");
        assertEquals(player, awaitNative("nativeOnSetZone")[0]);
    }

    @Test
    public void signInWithTheDeviceKeyOfAnotherPlayerResetsTheSession() throws Exception {
        String player = startAndSignIn();
        AuthDataManager.INSTANCE.setDeviceKey(controller.get(), "0123456789ABCDEF0123456789ABCDEF");
        PluginZalvovanSJava.SignIn(false);
        assertArrayEquals(new Object[] {"", 1000, 1000}, awaitNative("nativeOnSignInFailed"));
        assertNotEquals(player, Session.getInstance().getPlayerID());
    }

    @Test
    public void channelLinkedThroughTheBridgeIsListedAndOfferedToAnotherPlayer() throws Exception {
        String first = startAndSignIn();
        String user = UUID.randomUUID().toString();
        Host.logInFacebook(user);
        PluginZalvovanSJava.ConnectToChannel(1);
        assertEquals(0, awaitNative("nativeOnConnectToChannel").length);
        PluginZalvovanSJava.GetChannelId(1);
        assertEquals(user, awaitNative("nativeOnGetChannelId")[0]);
        PluginZalvovanSJava.GetChannelIdList();
        assertArrayEquals(new Object[] {false, true, false}, awaitNative("nativeOnIsConnectChannelList"));
        assertTrue(PluginZalvovanSJava.IsConnectedChannelBefore());

        PluginZalvovanSJava.ResetSession();
        NativeCalls.clear();
        PluginZalvovanSJava.SignIn(false);
        awaitNative("nativeOnSignIn");
        assertFalse(PluginZalvovanSJava.IsConnectedChannelBefore());
        PluginZalvovanSJava.ConnectToChannel(1);
        assertArrayEquals(new Object[] {327682, first}, awaitNative("nativeOnConnectToChannelFailed"));
        PluginZalvovanSJava.SelectChannelConnectOption(5);
        assertArrayEquals(new Object[] {-1}, awaitNative("nativeOnSelectChannelConnectOptionFailed"));
        PluginZalvovanSJava.DisconnectFromChannel(6);
        assertArrayEquals(new Object[] {-1}, awaitNative("nativeOnDisConnectToChannelFailed"));
    }

    @Test
    public void gameDeepLinksAfterInitSdkRewardOrRestartWithANewPlayer() throws Exception {
        String player = startAndSignIn();
        PluginZalvovanSJava.InitSDK();
        awaitNative("nativeOnInitSDK");
        shadowOf(Looper.getMainLooper()).idle();
        String scheme = "nm" + com.zalvovan.Configuration.getGameCode();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://app.event.manager/reward")));
        awaitNative("nativeOnRewardRM");
        NativeCalls.clear();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://game/reward")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://game/reward")));
        awaitNative("nativeOnRewardRM");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://game/coppa/resetsession")));
        awaitNative("nativeOnCoppaRestart");
        assertNotEquals(player, Session.getInstance().getPlayerID());
        assertEquals(1, NativeCalls.all().stream().filter(c -> c.name.endsWith(".nativeOnRewardRM")).count());
    }

    @Test
    public void facebookTokenOfTheDeviceOrNoneWhichAsksToLogInAgain() throws Exception {
        startAndSignIn();
        Host.logInFacebook("fb-1");
        PluginZalvovanSJava.GetFacebookAccessToken();
        assertEquals("token-of-fb-1", awaitNative("nativeOnGetFacebookAccessToken")[0]);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        NativeCalls.clear();
        AccessToken.setCurrentAccessToken(null);
        PluginZalvovanSJava.GetFacebookAccessToken();
        assertEquals("", awaitNative("nativeOnGetFacebookAccessToken")[0]);
        Intent login = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // The device launches it: its layout and its login fragment come from Facebook's resources.
        assertNotNull(Robolectric.buildActivity(FacebookActivity.class, login).setup().get().getCurrentFragment());
    }
}
