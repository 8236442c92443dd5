package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.SessionTest;
import com.zalvovan.example.Host;
import com.zalvovan.example.PushHost;
import com.zalvovan.logger.LoggerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Messages of the push server, as FCM delivers them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class RemoteMessageTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SessionTest.create(activity);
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
        assertTrue(LoggerTest.await(10_000, () -> PushHost.pushLogs().containsAll(Arrays.asList("RECEIVED", "CLICK"))));
    }

    @Test
    public void inTheForegroundAGamePushIsShownOnlyWithGameNotificationsOn() throws Exception {
        PushHost.background(false);
        PushHost.receive(message("Hidden", "off"));
        assertTrue(PushHost.notifications().isEmpty());
        assertTrue(LoggerTest.await(10_000, () -> PushHost.pushLogs().contains("RECEIVED_RUN")));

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
        assertTrue(LoggerTest.await(10_000, () -> PushHost.pushLogs().contains("PUSH_OFF")));
    }
}
