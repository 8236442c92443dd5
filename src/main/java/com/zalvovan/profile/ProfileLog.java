package com.zalvovan.profile;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/** The profile part's platform log: its version, sent once a new version runs. */
class ProfileLog {
    private static final int LOG_ID_SDK_VERSION = 6;

    static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("kitName", kitName);
        map.put("version", version);
        map.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(LOG_ID_SDK_VERSION, 1, map);
    }
}
