/*
 * The server stand-in's auth server: players by id, each with the device key it signed in with, its
 * game token, region, joined country and the channel users linked to it (see ChannelPaths).
 */
package com.zalvovan.server;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AuthPaths {
    static final class Player {
        final String playerId;
        final String deviceKey;
        /** The device keys of other devices that loaded the player through a channel (ChannelPaths). */
        final Set<String> loadedDeviceKeys = ConcurrentHashMap.newKeySet();
        final String region;
        final String joinedCountryCode;
        final Map<String, String> channels = new LinkedHashMap<>();
        String gameToken;

        Player(String playerId, String deviceKey, String region, String joinedCountryCode) {
            this.playerId = playerId;
            this.deviceKey = deviceKey;
            this.region = region;
            this.joinedCountryCode = joinedCountryCode;
        }

        JSONObject toJSON() throws Exception {
            JSONObject json = new JSONObject()
                    .put("playerId", playerId)
                    .put("deviceKey", deviceKey)
                    .put("gameRegion", region)
                    .put("joinedCountryCode", joinedCountryCode);
            for (Map.Entry<String, String> c : channels.entrySet()) json.put(c.getKey(), c.getValue());
            return json;
        }
    }

    static final Map<String, Player> players = new ConcurrentHashMap<>();

    private AuthPaths() {
    }

    /** The player whose game token this is, or null. */
    static Player byToken(String gameToken) {
        for (Player p : players.values()) if (p.gameToken != null && p.gameToken.equals(gameToken)) return p;
        return null;
    }

    static PlatformServer.Response error(int status, int errorCode, String message) throws Exception {
        return PlatformServer.Response.json(status, new JSONObject().put("errorCode", errorCode).put("errorMessage", message));
    }

    static void install(PlatformServer server) {
        server.route("POST", "/mobileauth/v2/players/{playerId}/deviceKeys/{deviceKey}/accessToken", r -> {
            String playerId = r.params.get("playerId");
            String deviceKey = r.params.get("deviceKey");
            if (r.header("GameCode") == null) return error(400, 1001, "GameCode header is missing");
            String country = r.json().optString("countryCode", "");
            Player player = players.computeIfAbsent(playerId,
                    id -> new Player(id, deviceKey, country.isEmpty() ? GatewayPaths.country : country, country));
            if (!player.deviceKey.equals(deviceKey) && !player.loadedDeviceKeys.contains(deviceKey)) {
                return error(401, 1008, "the device key does not belong to the player");
            }
            player.gameToken = UUID.randomUUID().toString();
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("resultData",
                    new JSONObject().put("accessToken", player.gameToken).put("player", player.toJSON())));
        });
    }
}
