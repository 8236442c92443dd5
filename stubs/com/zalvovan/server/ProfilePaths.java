/*
 * The server stand-in's profile servers: the tag server (the tags the SDK sets, by app code, player
 * and character) and the profile API, which answers with the characters, guilds (with their members)
 * and extra values that the game's server wrote; the host and the tests play the game's server
 * through the put* methods.
 */
package com.zalvovan.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ProfilePaths {
    private static final Map<String, Set<String>> tags = new ConcurrentHashMap<>();
    private static final List<JSONObject> characters = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> guilds = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> extraValues = new CopyOnWriteArrayList<>();

    private ProfilePaths() {
    }

    /** The game's server writes a character: playerId, characterId, worldId, profileName, lv, ... */
    public static void putCharacter(JSONObject character) throws JSONException {
        put(characters, character, "playerId", "characterId");
    }

    /** The game's server writes a guild: guildId, worldId, name, lv, ... and its "members". */
    public static void putGuild(JSONObject guild) throws JSONException {
        put(guilds, guild, "guildId", "worldId");
    }

    /** The game's server writes an extra value: extraKey, worldId, extraInfo. */
    public static void putExtraValue(JSONObject extraValue) throws JSONException {
        put(extraValues, extraValue, "extraKey", "worldId");
    }

    /** A write replaces the row of the same key and stamps its syncTime. */
    private static void put(List<JSONObject> rows, JSONObject row, String key1, String key2) throws JSONException {
        rows.removeIf(old -> old.optString(key1).equals(row.optString(key1)) && old.optString(key2).equals(row.optString(key2)));
        rows.add(row.put("syncTime", System.currentTimeMillis()));
    }

    /** The rows that match each of the request's keys that it gives. */
    private static List<JSONObject> find(List<JSONObject> rows, JSONObject request, String... keys) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) {
            boolean match = true;
            for (String key : keys) {
                String wanted = request.optString(key);
                if (!wanted.isEmpty() && !wanted.equals(row.optString(key))) match = false;
            }
            if (match) found.add(row);
        }
        return found;
    }

    private static String tagKey(String appCode, String playerId, String characterId) {
        return appCode + "/" + playerId + "/" + (characterId == null ? "" : characterId);
    }

    /** Success, with resultData when there is any. */
    private static PlatformServer.Response ok(Object resultData) throws JSONException {
        return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("errorMessage", "success").put("resultData", resultData));
    }

    static void install(PlatformServer server) {
        server.constants.put("profilesUrl", server.url() + "/profiles");
        server.constants.put("profile_api_url", server.url() + "/profile-api");
        server.route("POST", "/profiles/tag/client/set", r -> {
            JSONObject body = r.json();
            AuthPaths.Player player = AuthPaths.byToken(body.optString("gameToken"));
            if (player == null || !player.playerId.equals(body.optString("playerId"))) {
                return AuthPaths.error(200, 2001, "the game token does not belong to the player");
            }
            tags.computeIfAbsent(tagKey(body.optString("appCode"), player.playerId, body.optString("characterId")),
                    k -> new CopyOnWriteArraySet<>()).add(body.getString("tagCode"));
            return ok(null);
        });
        server.route("GET", "/profiles/tag/get", r -> {
            JSONArray list = new JSONArray();
            for (String tag : tags.getOrDefault(tagKey(r.query.get("appCode"), r.query.get("playerId"), r.query.get("characterId")),
                    Collections.emptySet())) {
                list.put(new JSONObject().put("tagCode", tag));
            }
            return ok(list);
        });
        server.route("POST", "/profile-api/profile/v4/get",
                r -> ok(new JSONArray(find(characters, r.json(), "playerId", "characterId", "worldId"))));
        server.route("POST", "/profile-api/guild/get", r -> {
            List<JSONObject> found = find(guilds, r.json(), "guildId", "worldId");
            if (found.isEmpty()) return ok(null);
            JSONObject guild = new JSONObject(found.get(0).toString());
            guild.remove("members");
            return ok(guild);
        });
        server.route("POST", "/profile-api/guild/members/get", r -> {
            List<JSONObject> found = find(guilds, r.json(), "guildId", "worldId");
            return ok(found.isEmpty() ? null : found.get(0));
        });
        server.route("POST", "/profile-api/extrakv/get", r -> {
            List<JSONObject> found = find(extraValues, r.json(), "extraKey", "worldId");
            return ok(found.isEmpty() ? null : found.get(0));
        });
    }
}
