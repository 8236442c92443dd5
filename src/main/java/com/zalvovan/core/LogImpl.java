package com.zalvovan.core;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.log.impl.LogManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** The SDK's platform logs: one origin log a call (with the platform log context), posted to the log server that the constants name. */
public class LogImpl {
    private static final String TAG = "LogImpl";
    private static final LogImpl instance = new LogImpl();

    public static LogImpl getInstance() {
        return instance;
    }

    public void sendPlatformLog(int logId, int logDetailId, Map<String, ?> logDes) {
        SessionImpl session = SessionImpl.getInstance();
        String url = session.getUrl("platformLogUrl");
        if (url == null || url.isEmpty()) {
            Log.w(TAG, "platformLogUrl is null or empty. log " + logId + "/" + logDetailId + " is dropped.");
            return;
        }
        JSONObject log = new JSONObject();
        try {
            log.put("I_LogId", logId);
            log.put("I_LogDetailId", logDetailId);
            log.put("I_PCSeq", "0");
            log.put("I_LogDes", logDes == null ? new JSONObject() : new JSONObject(logDes));
            log.put("gameCode", Configuration.getGameCode());
            log.put("playerId", session.getPlayerID());
            log.put("countryCode", session.getCountryCode());
        } catch (JSONException e) {
            Log.w(TAG, String.valueOf(e));
        }
        LogManager.getInstance().sendLogListToServer("origin", new JSONArray().put(LogManager.getInstance().makeOriginLog(LogManager.LOG_TYPE_PLATFORM, log)), url);
    }
}
