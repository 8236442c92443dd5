package com.zalvovan.marvelfr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.example.NativeCalls;

import nmss.app.NmssSa;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @After
    public void tearDown() {
        NmssSa.apkFalsified = false;
    }

    @Test
    public void falsifiedApkReachesNativeDetection() {
        Robolectric.buildActivity(GameActivity.class).setup();
        NativeCalls.clear();

        PluginZalvovanSSecurity.DetectAppFalsification(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(NativeCalls.last("nativeOnDetectNotify"));

        NmssSa.apkFalsified = true;
        PluginZalvovanSSecurity.DetectAppFalsification(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] {NmssSa.DETECT_APK_FALSIFIED, "ApkIntegrityError"},
                NativeCalls.last("nativeOnDetectNotify"));
    }
}
