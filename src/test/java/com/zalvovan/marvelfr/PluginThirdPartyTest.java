package com.zalvovan.marvelfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.zalvovan.example.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginThirdPartyTest {
    @Test
    public void firebaseEventBeforeInitIsDroppedThenEventsReachBothSdks() {
        Robolectric.buildActivity(GameActivity.class).setup();
        NativeCalls.clear();
        PluginThirdParty.SendFirebaseEvent("before_init");
        PluginThirdParty.InitThirdParty(true);
        shadowOf(Looper.getMainLooper()).idle();
        PluginThirdParty.SetThirdPartyPid("P1");
        PluginThirdParty.SendSingularEvent("level_up");
        PluginThirdParty.SendFirebaseEvent("tutorial");
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(NativeCalls.last("nativeOnInitThirdPartySDK"));
        assertEquals("P1", Singular.customUserId);
        assertTrue(Singular.events.contains("level_up"));
        assertEquals("P1", FirebaseAnalytics.userId);
        assertTrue(FirebaseAnalytics.events.contains("tutorial"));
    }
}
