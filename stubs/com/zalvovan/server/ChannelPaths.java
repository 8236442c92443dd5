/*
 * The server stand-in's channel paths of the auth server: which player each channel user (a
 * Facebook, Google or email user) is linked to, kept on the players of AuthPaths. A device that
 * links a channel user to the player that user already belongs to may then sign in as that player:
 * that is how a device loads another player.
 */
package com.zalvovan.server;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class ChannelPaths {
    /** The auth server's channel codes, with the key under which a player lists its user of each. */
    static final Map<String, String> KEYS = new HashMap<>();

    static {
        KEYS.put("1", "facebookKey");
        KEYS.put("2", "googleKey");
        KEYS.put("5", "mailUserKey");
    }

    private ChannelPaths() {
    }

    /** The player that the channel user is linked to, or null. */
    private static AuthPaths.Player owner(String key, String userId) {
        for (AuthPaths.Player p : AuthPaths.players.values()) if (userId.equals(p.channels.get(key))) return p;
        return null;
    }

    static void install(PlatformServer server) {
        server.route("GET", "/mobileauth/v2/channels/{channelCode}/channelKeys/{userId}", r -> {
            String key = KEYS.get(r.params.get("channelCode"));
            if (AuthPaths.byToken(r.header("AccessToken")) == null) return AuthPaths.error(401, 401, "the game token is not valid");
            if (key == null) return AuthPaths.error(400, 400, "no channel " + r.params.get("channelCode"));
            AuthPaths.Player owner = owner(key, r.params.get("userId"));
            if (owner == null) return AuthPaths.error(404, 404, "the channel user is linked to no player");
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("resultData", new JSONObject()
                    .put("playerId", owner.playerId)
                    .put("gameRegion", owner.region)
                    .put("joinedCountryCode", owner.joinedCountryCode)));
        });
        // Links the channel user to the requesting player, or lets the requesting device load the player the user belongs to.
        server.route("POST", "/mobileauth/v2/players/{playerId}/channels/{channelCode}", r -> {
            AuthPaths.Player requester = AuthPaths.byToken(r.header("AccessToken"));
            AuthPaths.Player target = AuthPaths.players.get(r.params.get("playerId"));
            String key = KEYS.get(r.params.get("channelCode"));
            JSONObject body = r.json();
            String userId = body.optString("userId");
            if (requester == null) return AuthPaths.error(401, 401, "the game token is not valid");
            if (target == null || key == null || userId.isEmpty()) return AuthPaths.error(400, 400, "no such player, channel or user");
            AuthPaths.Player owner = owner(key, userId);
            if (owner == null && target == requester) {
                target.channels.put(key, userId);
            } else if (owner == target && target != requester) {
                target.loadedDeviceKeys.add(body.optString("deviceKey"));
            } else if (owner != target) {
                return AuthPaths.error(403, 403, "the channel user is not that player's");
            }
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0));
        });
        server.route("DELETE", "/mobileauth/v2/players/{playerId}/channels/{channelCode}", r -> {
            AuthPaths.Player requester = AuthPaths.byToken(r.header("AccessToken"));
            String key = KEYS.get(r.params.get("channelCode"));
            if (requester == null || !requester.playerId.equals(r.params.get("playerId"))) {
                return AuthPaths.error(401, 401, "the game token is not valid");
            }
            if (key == null || requester.channels.remove(key) == null) return AuthPaths.error(404, 404, "no user of the channel is linked");
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0));
        });
    }
}
