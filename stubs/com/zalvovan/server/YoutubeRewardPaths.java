/*
 * The server stand-in's YouTube reward server: it rewards each player of a game once (resultCode 0),
 * and answers resultCode 1 to every later check of that player. The host can make it fail: with
 * errorStatus set it answers that HTTP status with an error, and with proxyPage set a proxy in front
 * of it answers that page (200, not JSON) instead.
 */
package com.zalvovan.server;

import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class YoutubeRewardPaths {
    public static int errorStatus;
    public static String proxyPage;
    /** The players rewarded, as "gameCode/playerId". */
    static final Set<String> rewarded = ConcurrentHashMap.newKeySet();

    private YoutubeRewardPaths() {
    }

    static void install(PlatformServer server) {
        server.route("POST", "/youtube-reward/v1/reward", r -> {
            if (proxyPage != null) return PlatformServer.Response.html(proxyPage);
            if (errorStatus != 0) return AuthPaths.error(errorStatus, errorStatus, "the reward server is unavailable");
            JSONObject body = r.json();
            String gameCode = r.header("GameCode");
            String playerId = body.optString("playerId");
            if (gameCode == null || playerId.isEmpty() || body.optString("googlePlayGamesId").isEmpty()) {
                return AuthPaths.error(400, 1001, "GameCode, playerId and googlePlayGamesId are required");
            }
            boolean first = rewarded.add(gameCode + "/" + playerId);
            return PlatformServer.Response.json(new JSONObject().put("resultCode", first ? 0 : 1)
                    .put("resultMessage", first ? "rewarded" : "already rewarded"));
        });
    }
}
