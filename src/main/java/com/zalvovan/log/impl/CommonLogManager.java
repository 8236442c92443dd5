package com.zalvovan.log.impl;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.CommonLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import kotlin.Unit;

/**
 * The common log's state: the game and the platform log context, which the logs of each kind
 * carry. Their values follow the session (player, world, character, country, ...): each new value
 * gets a new key and goes to the log context server (LogContextSender), whose answer is the log
 * context (none until it answers). A new game log context is told to the game (CommonLogEventListener), which reads it
 * with the game's values as the common log's elements.
 */
public class CommonLogManager {
    private static final String TAG = "CommonLogManager";
    private static final CommonLogManager instance = new CommonLogManager();

    private String gameLogContextKey;
    private String platformLogContextKey;
    private JSONObject gameLogContextValue;
    private JSONObject platformLogContextValue;
    private String gameLogContext;
    private String platformLogContext;
    private CommonLog.CommonLogEventListener commonLogEventListener;
    private boolean started;

    public static CommonLogManager getInstance() {
        return instance;
    }

    public synchronized String getGameLogContextKey() {
        return gameLogContextKey;
    }

    public synchronized String getPlatformLogContextKey() {
        return platformLogContextKey;
    }

    public synchronized String getGameLogContext() {
        return gameLogContext;
    }

    public synchronized String getPlatformLogContext() {
        return platformLogContext;
    }

    public void setCommonLogEventListener(CommonLog.CommonLogEventListener listener) {
        commonLogEventListener = listener;
    }

    /** The game's values and its log context, as JSON. */
    public void getElements(CommonLog.ElementListener listener) {
        JSONObject elements = makeGameLogContextValue();
        try {
            elements.put("logContext", getGameLogContext());
        } catch (JSONException e) {
            Log.w(TAG, "getElements : " + e);
        }
        listener.onGetElements(elements.toString());
    }

    /** Sends the log contexts now, and again whenever the player's data changes. */
    public void start() {
        if (!started) {
            started = true;
            AuthDataManager.INSTANCE.addListener((keys, newValues, oldValues) -> {
                update();
                return Unit.INSTANCE;
            });
        }
        update();
    }

    private synchronized void update() {
        JSONObject game = makeGameLogContextValue();
        JSONObject platform = makePlatformLogContextValue();
        boolean newGame = !game.toString().equals(String.valueOf(gameLogContextValue));
        boolean newPlatform = !platform.toString().equals(String.valueOf(platformLogContextValue));
        if (!newGame && !newPlatform) return;
        if (newGame) {
            gameLogContextValue = game;
            gameLogContextKey = UUID.randomUUID().toString();
            gameLogContext = null;
        }
        if (newPlatform) {
            platformLogContextValue = platform;
            platformLogContextKey = UUID.randomUUID().toString();
            platformLogContext = null;
        }
        LogContextSender sender = new LogContextSender();
        sender.setOnSendListener(new OnSendListener(gameLogContextKey, platformLogContextKey));
        if (newGame && newPlatform) {
            sender.send(gameLogContextKey, platformLogContextKey, game, platform);
        } else if (newGame) {
            sender.send(true, gameLogContextKey, game);
        } else {
            sender.send(false, platformLogContextKey, platform);
        }
    }

    private JSONObject makeGameLogContextValue() {
        SessionImpl session = SessionImpl.getInstance();
        Context context = ActivityManager.getInstance().getApplicationContext();
        JSONObject value = new JSONObject();
        try {
            value.put("gameCode", Configuration.getGameCode());
            value.put("playerId", session.getPlayerID());
            value.put("worldId", session.getWorld());
            value.put("characterId", context == null ? null : AuthDataManager.INSTANCE.getCharacterID(context));
        } catch (JSONException e) {
            Log.w(TAG, "makeGameLogContextValue : " + e);
        }
        return value;
    }

    private JSONObject makePlatformLogContextValue() {
        SessionImpl session = SessionImpl.getInstance();
        JSONObject value = new JSONObject();
        try {
            value.put("gameCode", Configuration.getGameCode());
            value.put("playerId", session.getPlayerID());
            value.put("zone", Configuration.getZone());
            value.put("sdkVersion", Configuration.getSDKVersion());
            value.put("os", "AOS");
            value.put("region", session.getRegion());
            value.put("countryCode", session.getCountryCode());
            value.put("joinedCountryCode", session.getJoinedCountryCode());
            value.put("language", Configuration.getLanguage().getValue());
        } catch (JSONException e) {
            Log.w(TAG, "makePlatformLogContextValue : " + e);
        }
        return value;
    }

    /** Takes the log contexts of the keys it was made with, while they are the current ones. */
    private class OnSendListener implements LogContextSender.OnSendListener {
        private final String gameKey;
        private final String platformKey;

        OnSendListener(String gameKey, String platformKey) {
            this.gameKey = gameKey;
            this.platformKey = platformKey;
        }

        @Override
        public void onSuccessGame(String logContext) {
            synchronized (CommonLogManager.this) {
                if (!gameKey.equals(gameLogContextKey)) return;
                gameLogContext = logContext;
            }
            Log.d(TAG, "game log context : " + logContext);
            CommonLog.CommonLogEventListener listener = commonLogEventListener;
            if (listener != null) listener.onUpdated();
        }

        @Override
        public void onSuccessPlatform(String logContext) {
            synchronized (CommonLogManager.this) {
                if (platformKey.equals(platformLogContextKey)) platformLogContext = logContext;
            }
            Log.d(TAG, "platform log context : " + logContext);
        }

        @Override
        public void onFailureGame() {
            Log.w(TAG, "the game log context is not sent : " + gameKey);
        }

        @Override
        public void onFailurePlatform() {
            Log.w(TAG, "the platform log context is not sent : " + platformKey);
        }
    }
}
