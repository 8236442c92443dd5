package com.zalvovan.pushnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.evrivel.ue4.GameActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.SessionTest;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;
import com.zalvovan.example.PushHost;
import com.zalvovan.logger.LoggerTest;
import com.zalvovan.marvelfr.PluginZalvovanSPush;
import com.zalvovan.server.PushPaths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Registration and allow flags (through the bridge where the game reaches them), and the push server's messages. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SessionTest.create(activity);
    }

    /** The server's registration of this player's device, or null. */
    private static JSONObject device() {
        for (JSONObject d : PushPaths.devices.values()) if (d.optString("playerId").equals(Session.getInstance().getPlayerID())) return d;
        return null;
    }

    private JSONObject signInAndRegister() throws Exception {
        SessionTest.signIn();
        assertTrue(LoggerTest.await(10_000, () -> device() != null && PushNotification.INSTANCE.isRegistered(activity)));
        return device();
    }

    /** Makes a bridge call and gives the arguments of the native callback it answers with. */
    private static Object[] bridge(Runnable call, String callback) throws Exception {
        NativeCalls.clear();
        call.run();
        assertTrue(LoggerTest.await(10_000, () -> NativeCalls.last(callback) != null));
        return NativeCalls.last(callback);
    }

    @Test
    public void signInRegistersTheDevice() throws Exception {
        JSONObject device = signInAndRegister();
        assertEquals("marvelfr", device.getString("gameCode"));
        assertEquals("U", device.getString("operateType"));
        assertEquals(1000110, device.getInt("agreements"));
    }

    @Test
    public void setPushAllowThenGetPushAllowGiveTheFlags() throws Exception {
        JSONObject device = signInAndRegister();
        assertArrayEquals(new Object[] {true, 0}, bridge(() -> PluginZalvovanSPush.SetPushAllow(1, 2, 1), "nativeOnSetPushAllow"));
        assertEquals(1000101, device.getInt("agreements"));
        assertArrayEquals(new Object[] {1, 2, 1}, bridge(PluginZalvovanSPush::GetPushAllow, "nativeOnGetPushAllow"));
    }

    @Test
    public void setPushAllowBeforeRegistrationFails() throws Exception {
        assertArrayEquals(new Object[] {false, -9999}, bridge(() -> PluginZalvovanSPush.SetPushAllow(1, 2, 1), "nativeOnSetPushAllow"));
    }

    @Test
    public void allowFlagsOfADeviceTheServerDoesNotKnowFailWithItsCode() throws Exception {
        PushPaths.devices.values().remove(signInAndRegister());
        assertArrayEquals(new Object[] {false, 3001}, bridge(() -> PluginZalvovanSPush.SetPushAllow(1, 2, 1), "nativeOnSetPushAllow"));
        assertArrayEquals(new Object[] {-1, -1, -1}, bridge(PluginZalvovanSPush::GetPushAllow, "nativeOnGetPushAllow"));
    }

    @Test
    public void aFailedTokenIsReportedAndNothingIsRegistered() throws Exception {
        FirebaseInstanceId.playServicesAvailable = false;
        try {
            SessionTest.signIn();
            Result[] box = new Result[1];
            PushNotification.INSTANCE.registerForRemoteNotification(activity, r -> {
                box[0] = r;
                return kotlin.Unit.INSTANCE;
            });
            Result result = SessionTest.await(box);
            assertEquals("GOOGLE_DOMAIN", result.getDomain());
            assertEquals(1048578, result.getCode());
            assertNull(device());
            assertFalse(PushNotification.INSTANCE.isRegistered(activity));
        } finally {
            FirebaseInstanceId.playServicesAvailable = true;
        }
    }

    @Test
    public void aNewWorldRegistersAgainAndALeftWorldIsDeleted() throws Exception {
        signInAndRegister();
        Session.getInstance().setWorld("w-1");
        assertTrue(LoggerTest.await(10_000, () -> device() != null && device().optString("worldId").equals("w-1")));
        Session.getInstance().setWorld(null);
        assertTrue(LoggerTest.await(10_000, () -> device() == null));
    }

    private static Map<String, Object> message(String title, String body) {
        Map<String, Object> data = new HashMap<>();
        data.put("Title", title);
        data.put("Message", body);
        data.put("gameCode", "marvelfr");
        data.put("pushId", "p-" + title);
        return data;
    }

    @Test
    public void inTheBackgroundAMessageIsShownAndItsTapStartsTheGameAndLogsClick() throws Exception {
        PushHost.background(true);
        PushHost.receive(message("Weekend", "Double <b>EXP</b>"));
        assertEquals(Collections.singletonList("1 Weekend | Double EXP"), PushHost.notifications());

        Intent started = PushHost.tap();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(LoggerTest.await(10_000, () -> PushHost.pushLogs().containsAll(Arrays.asList("RECEIVED p-Weekend", "CLICK p-Weekend"))));
    }

    @Test
    public void inTheForegroundAGamePushIsShownOnlyWithGameNotificationsOn() throws Exception {
        PushHost.background(false);
        PushHost.receive(message("Hidden", "off"));
        assertTrue(PushHost.notifications().isEmpty());
        assertTrue(LoggerTest.await(10_000, () -> PushHost.pushLogs().contains("RECEIVED_RUN p-Hidden")));

        PushNotification.INSTANCE.setEnabledForegroundGameNotification(activity, true);
        PushHost.receive(message("Shown", "on"));
        assertEquals(Collections.singletonList("1 Shown | on"), PushHost.notifications());
    }

    @Test
    public void onATurnedOffChannelAMessageIsNotShownAndLogsPushOff() throws Exception {
        PushHost.background(true);
        activity.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("default", "Default channel", 0));
        PushHost.receive(message("Off", "channel"));
        assertTrue(PushHost.notifications().isEmpty());
        assertTrue(LoggerTest.await(10_000, () -> PushHost.pushLogs().contains("PUSH_OFF p-Off")));
    }
}
