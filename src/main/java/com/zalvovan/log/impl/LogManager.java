package com.zalvovan.log.impl;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.logger.Logger;
import com.zalvovan.network.NetworkHelper;
import com.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import kotlin.Unit;

/**
 * Sends the SDK's logs. Each log goes out as an origin log: its data with the log context of its
 * kind (1 platform, 2 game), in a list posted to a log server. When the session has the gateway's
 * constants, the kit logger is turned on and the log contexts go out.
 */
public class LogManager {
    private static final String TAG = "LogManager";
    public static final int LOG_TYPE_PLATFORM = 1;
    public static final int LOG_TYPE_GAME = 2;

    private static final LogManager instance = new LogManager();

    public static LogManager getInstance() {
        return instance;
    }

    /** The session has its constants: the kit logger writes and sends to the kit log server, and the log contexts are made. */
    public void onInitializedSession(Context context) {
        SessionImpl session = SessionImpl.getInstance();
        String kitLogUrl = session.getUrl("kitLogUrl");
        if (!TextUtils.isEmpty(kitLogUrl)) {
            try {
                Logger.setAuthenticateValue(session.getUrl("kitLogAuthenticate"));
                Logger.init(context, new URL(kitLogUrl));
                String periodSeconds = session.getUrl("kitLogPeriodSeconds");
                if (!TextUtils.isEmpty(periodSeconds)) Logger.getConfig().setPeriodSeconds(Long.parseLong(periodSeconds));
                Logger.getConfig().setEnable(true);
            } catch (MalformedURLException e) {
                Log.w(TAG, "kitLogUrl : " + e);
            }
        }
        CommonLogManager.getInstance().start();
    }

    /** The origin log of a log of that type, with the log context of its kind; null if it can't be built. */
    public JSONObject makeOriginLog(int logType, JSONObject logData) {
        CommonLogManager commonLogManager = CommonLogManager.getInstance();
        try {
            JSONObject originLog = new JSONObject();
            originLog.put("logType", logType);
            originLog.put("logContext", logType == LOG_TYPE_GAME ? commonLogManager.getGameLogContext() : commonLogManager.getPlatformLogContext());
            originLog.put("logTime", System.currentTimeMillis());
            originLog.put("logData", logData);
            return originLog;
        } catch (JSONException e) {
            Log.w(TAG, "makeOriginLog : " + e);
            return null;
        }
    }

    public void sendLogListToServer(final String logType, final JSONArray logList, String url) {
        JSONObject body = new JSONObject();
        try {
            body.put("logType", logType);
            body.put("logList", logList);
        } catch (JSONException e) {
            Log.w(TAG, "sendLogListToServer : " + e);
            return;
        }
        NetworkHelper<String> networkHelper = new NetworkHelper<>(url, "POST", NetworkHelper.getCONVERTER_STRING());
        networkHelper.setRequestQueueTag("Log");
        networkHelper.addHeader("Content-Type", "application/json");
        networkHelper.execute(body, (result, response) -> {
            Log.d(TAG, "sendLogListToServer " + logType + " (" + logList.length() + ") : " + result);
            return Unit.INSTANCE;
        });
    }

    /** A game log: its category, sub-category, command and data, sent to the game log server. */
    public void sendGameLog(int category, int subCategory, String command, Map<String, Object> dataSet) {
        String url = SessionImpl.getInstance().getUrl("gameLogUrl");
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "gameLogUrl is null or empty. game log " + command + " is dropped.");
            return;
        }
        JSONObject logData = new JSONObject();
        try {
            logData.put("category", category);
            logData.put("subCategory", subCategory);
            logData.put("command", command);
            logData.put("data", Utils.toJSON(dataSet));
        } catch (JSONException e) {
            Log.w(TAG, "sendGameLog : " + e);
        }
        sendLogListToServer("origin", new JSONArray().put(makeOriginLog(LOG_TYPE_GAME, logData)), url);
    }
}
