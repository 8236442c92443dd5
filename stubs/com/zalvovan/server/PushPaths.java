/*
 * The server stand-in's push server: each device's registration (POST /push/v4/devices, kept by
 * registration id with everything it was sent; a "D" request takes it out of the world it names)
 * and its allow flags (GET and POST /push/v1/push/allow), kept in the registration's agreements
 * (1000000 + notice * 100 + game * 10 + night notice, 1 allowed, 0 not).
 */
package com.zalvovan.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushPaths {
    /** The devices' registrations by registration id. */
    public static final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    private static final String[] FLAGS = {"allowNoticePush", "allowGamePush", "allowNightNoticePush"};
    private static final int[] DIGITS = {100, 10, 1};

    private PushPaths() {
    }

    /** The registration of that id, for that player and game, or null. */
    private static JSONObject device(String registrationId, String playerId, String gameCode) {
        JSONObject device = registrationId == null ? null : devices.get(registrationId);
        if (device == null || !device.optString("playerId").equals(playerId) || !device.optString("gameCode").equals(gameCode)) return null;
        return device;
    }

    private static PlatformServer.Response allowError(int errorCode, String message) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("success", false).put("errorCode", errorCode).put("errorMessage", message));
    }

    static void install(PlatformServer server) {
        server.constants.put("pushUrl", server.url() + "/push");
        server.route("POST", "/push/v4/devices", r -> {
            JSONObject body = r.json();
            AuthPaths.Player player = AuthPaths.byToken(r.header("AccessToken"));
            if (player == null || !player.playerId.equals(body.optString("playerId"))) {
                return AuthPaths.error(401, 2001, "the access token does not belong to the player");
            }
            String registrationId = body.optString("registrationId");
            if (registrationId.isEmpty() || r.header("GameCode") == null) return AuthPaths.error(400, 1001, "registrationId or GameCode is missing");
            if (body.optString("operateType").equals("D")) {
                devices.computeIfPresent(registrationId, (id, d) -> d.optString("worldId").equals(body.optString("worldId")) ? null : d);
            } else {
                devices.put(registrationId, body.put("gameCode", r.header("GameCode")));
            }
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("errorMessage", "success"));
        });
        server.route("GET", "/push/v1/push/allow", r -> {
            JSONObject device = device(r.query.get("registrationId"), r.query.get("userKey"), r.query.get("serviceCode"));
            if (device == null) return allowError(3001, "the device is not registered");
            JSONObject flags = new JSONObject();
            for (int i = 0; i < FLAGS.length; i++) flags.put(FLAGS[i], device.optInt("agreements") / DIGITS[i] % 10 == 1);
            return PlatformServer.Response.json(new JSONObject().put("success", true).put("resultData", flags));
        });
        server.route("POST", "/push/v1/push/allow", r -> {
            JSONObject body = r.json();
            AuthPaths.Player player = AuthPaths.byToken(r.header("gameToken"));
            if (player == null || !player.playerId.equals(body.optString("userKey"))) return allowError(2001, "the game token does not belong to the player");
            JSONObject device = device(body.optString("registrationId"), body.optString("userKey"), body.optString("serviceCode"));
            if (device == null) return allowError(3001, "the device is not registered");
            int agreements = 1_000_000;
            for (int i = 0; i < FLAGS.length; i++) {
                boolean allowed = body.has(FLAGS[i]) ? body.getBoolean(FLAGS[i]) : device.optInt("agreements") / DIGITS[i] % 10 == 1;
                agreements += allowed ? DIGITS[i] : 0;
            }
            device.put("agreements", agreements);
            return PlatformServer.Response.json(new JSONObject().put("success", true));
        });
    }
}
