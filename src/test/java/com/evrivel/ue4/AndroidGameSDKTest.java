package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.gamesdk.GameSDKManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidGameSDKTest {
    @After
    public void tearDown() {
        GameSDKManager.version = "3.5";
        GameSDKManager.supportedRefreshRates = new int[] {60, 90, 120};
    }

    @Test
    public void versionBelowThreePointTwoIsUnavailable() {
        assertTrue(new AndroidGameSDK().IsAvailable());
        GameSDKManager.version = "3.1";
        assertFalse(new AndroidGameSDK().IsAvailable());
    }

    @Test
    public void refreshRateIsFirstSupportedAtOrAboveRequest() {
        AndroidGameSDK sdk = new AndroidGameSDK();
        assertTrue(sdk.setRefreshRate(100));
        assertEquals(120, sdk.GetCurrentRefreshRate());
        sdk.setRefreshRate(144);
        assertEquals(60, sdk.GetCurrentRefreshRate());
    }
}
