package com.zalvovan;

import static org.junit.Assert.assertEquals;

import com.zalvovan.base.GameDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    @Test
    public void settingsFileGivesDefaultsAndRunTimeZoneStays() throws Exception {
        Host.start();
        ActivityManager.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        Configuration.setZone("dev");
        ConfigurationImpl.getInstance().initWithXml();
        assertEquals("marvelfr", Configuration.getGameCode());
        assertEquals("googleplay", Configuration.getMarket());
        assertEquals("dev", Configuration.getZone());
    }

    @Test
    public void setLanguageReachesGameDetailsListeners() {
        ActivityManager.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        GameDetails.INSTANCE.addListener((context, key, newValue, oldValue) -> {
            heard.add(key + "=" + newValue);
            return kotlin.Unit.INSTANCE;
        });
        Configuration.setLanguage(Configuration.Language.FRENCH);
        assertEquals(Configuration.Language.FRENCH, Configuration.getLanguage());
        assertEquals("[language=fr_FR]", heard.toString());
    }
}
