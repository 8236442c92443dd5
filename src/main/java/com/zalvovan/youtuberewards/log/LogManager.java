/*
 * Sends a platform log with this kit's name, version and game code once per kit version, tracked
 * in shared preferences. checkAndSendVersion compares the stored version with the current one and
 * writes the current one on a mismatch. It then calls sendCurrentVersion, which passes the
 * parameters to LogImpl's sendPlatformLog with log id 6.
 */
package com.zalvovan.youtuberewards.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public final class LogManager {
    public static final Companion Companion = new Companion();

    private static final String KEY_FILENAME = "ZalvovanS.YoutubeRewards";

    private static final String KEY_VERSION = "ZalvovanS.YoutubeRewardsVersion";

    private static final String KIT_NAME = "YoutubeRewards";

    private static final String DEFAULT_VERSION = "1.0.0";

    private static final String CURRENT_KIT_VERSION_NAME = "4.7.0.1.4";

    private static final int LOG_ID_SDK_VERSION = 6;

    /**
     * Uses the literal kit name, version and log id rather than the constants, so changing a
     * constant does not change what is logged.
     */
    private final void sendCurrentVersion( String game_code) {
        Map<String, Object> params = new HashMap<>();
        params.put("kitName",  "YoutubeRewards");
        params.put("version",  "4.7.0.1.4");
        params.put("gameCode",  game_code);
        LogImpl.getInstance().sendPlatformLog(6,  1,  params);
    }

    /**
     * On first run the stored value defaults to 1.0.0, which differs from 4.7.0.1.4, so the log is
     * sent. After that the stored value matches and nothing is sent until the version string
     * changes. The version is saved before sending, so this method does not send twice for the
     * same version.
     */
    public final void checkAndSendVersion( Context context,  String gameCode) {
        SharedPreferences pref = context.getSharedPreferences("ZalvovanS.YoutubeRewards",  0);
        if(pref != null && !"4.7.0.1.4".equals(pref.getString("ZalvovanS.YoutubeRewardsVersion",  "1.0.0"))) {
            pref.edit().putString("ZalvovanS.YoutubeRewardsVersion",  "4.7.0.1.4").apply();

            this.sendCurrentVersion(gameCode);
        }
    }

    public static final class Companion {
        private Companion() {
            super();
        }
    }

}
