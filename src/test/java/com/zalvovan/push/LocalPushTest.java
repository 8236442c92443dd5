package com.zalvovan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.example.Host;
import com.zalvovan.example.PushHost;
import com.zalvovan.logger.LoggerTest;
import com.zalvovan.marvelfr.PluginZalvovanSPush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Local notifications: the bridge's SendLocalPush on WorkManager, and the engine's LocalPushService. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
        Robolectric.buildActivity(GameActivity.class).setup();
        PushHost.background(true);
    }

    @Test
    public void sendLocalPushShowsItsNotificationAfterItsDelay() throws Exception {
        PluginZalvovanSPush.SendLocalPush(5, 7, "t", "m");
        long start = System.currentTimeMillis();
        assertTrue(LoggerTest.await(15_000, () -> !PushHost.notifications().isEmpty()));
        assertTrue(System.currentTimeMillis() - start >= 4_500);
        assertEquals(Collections.singletonList("1 t | m"), PushHost.notifications());
    }

    @Test
    public void cancelLocalPushCancelsItsNumberAndCancelAllTheRest() throws Exception {
        PluginZalvovanSPush.SendLocalPush(2, 7, "seven", "m");
        PluginZalvovanSPush.SendLocalPush(2, 8, "eight", "m");
        PluginZalvovanSPush.CancleLocalPush(7);
        assertTrue(LoggerTest.await(15_000, () -> !PushHost.notifications().isEmpty()));
        assertEquals(Collections.singletonList("2 eight | m"), PushHost.notifications());

        PluginZalvovanSPush.SendLocalPush(2, 9, "nine", "m");
        PluginZalvovanSPush.CancleAllLocalPush();
        LoggerTest.await(4_000, () -> false);
        assertEquals(1, PushHost.notifications().size());
    }

    @Test
    public void localPushServiceShowsTheMessageItIsStartedWith() {
        PushHost.startLocalPushService("Your castle is ready", 42);
        assertEquals(Collections.singletonList("42 Zalvovan Game | Your castle is ready"), PushHost.notifications());
    }

    @Test
    public void localPushServiceRestartedWithoutIntentShowsNothing() {
        LocalPushService service = Robolectric.buildService(LocalPushService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertTrue(PushHost.notifications().isEmpty());
    }
}
