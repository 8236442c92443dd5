/*
 * Builds POST or GET requests for profile, guild, guild member, extra-value and tag endpoints
 * under a caller-supplied base URL. Each method hands the request to a fresh HttpAsyncTask
 * together with the caller's listener, so results come back through that listener rather than a
 * return value. Each method reads one of the nested detail holders and copies its fields into a
 * JSON body, or into a parameter map for getTag. Optional world or character ids are left out when
 * they are null or empty. No state is kept between calls.
 */
package com.zalvovan.profile;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNetwork {
    private static final String TAG = ProfileNetwork.class.getName();

    /**
     * The fields are package-private, so only code in this package can fill them in before passing
     * the holder to a request method.
     */
    public static class CharacterDetails {
        String gameCode;
        String playerId;
        String worldId;
        String characterId;
    }

    public static class GuildDetails {
        String gameCode;
        String worldId;
        String guildId;
    }

    public static class ExtraValueDetails {
        String gameCode;
        String worldId;
        String extraKey;
    }

    /**
     * Shared by getTag and setTag; getTag reads only appCode, playerId and characterId.
     */
    public static class TagDetails {
        String appCode;
        String tagCode;
        String gameToken;
        String playerId;
        String characterId;
        String joinedCountryCode;
    }

    public static void requestCharacterDetails(
            String baseUrl, CharacterDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestCharacterDetails");

        // For a baseUrl of "base" this gives "base/profile/v4/get"; a trailing slash on baseUrl
        // would produce a double slash.
        String url = String.format("%s/profile/v4/get", baseUrl);

        JSONObject json = new JSONObject();

        try {
            // With org.json, putting a null value removes the key, so a null gameCode or playerId
            // is simply left out of the body.
            json.put("gameCode", details.gameCode);
            json.put("playerId", details.playerId);
            // TextUtils.isEmpty is true for both null and "", so the key is sent only when it has
            // content.
            if (!TextUtils.isEmpty(details.worldId)) {
                json.put("worldId", details.worldId);
            }
            if (!TextUtils.isEmpty(details.characterId)) {
                json.put("characterId", details.characterId);
            }
        } catch (JSONException e) {
            // After a JSONException the stack trace is printed and execution continues, so the
            // request is still sent with the keys added so far.
            e.printStackTrace();
        }

        // The JSONObject passed to execute is the request body, declared as JSON by the
        // Content-Type header.
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.execute(json, listener);
    }

    public static void requestGuildDetails(
            String baseUrl, GuildDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestGuildDetails");

        // Sends the same body as requestGuildMembersDetails; only the path differs.
        String url = String.format("%s/guild/get", baseUrl);

        JSONObject json = new JSONObject();

        try {
            json.put("gameCode", details.gameCode);
            json.put("guildId", details.guildId);
            if (!TextUtils.isEmpty(details.worldId)) {
                json.put("worldId", details.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.execute(json, listener);
    }

    public static void requestGuildMembersDetails(
            String baseUrl, GuildDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestGuildMembersDetails");

        String url = String.format("%s/guild/members/get", baseUrl);

        JSONObject json = new JSONObject();

        try {
            json.put("gameCode", details.gameCode);
            json.put("guildId", details.guildId);
            if (!TextUtils.isEmpty(details.worldId)) {
                json.put("worldId", details.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.execute(json, listener);
    }

    public static void requestExtraValue(
            String baseUrl, ExtraValueDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestExtraValue");

        // worldId is optional here, while gameCode and extraKey are always put, subject to the
        // null-removal rule.
        String url = String.format("%s/extrakv/get", baseUrl);

        JSONObject json = new JSONObject();

        try {
            json.put("gameCode", details.gameCode);
            json.put("extraKey", details.extraKey);
            if (!TextUtils.isEmpty(details.worldId)) {
                json.put("worldId", details.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.execute(json, listener);
    }

    public static void getTag(
            String baseUrl, TagDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "getTag");

        String url = String.format("%s/tag/get", baseUrl);

        // Unlike the JSON methods, a HashMap keeps null values, so a null appCode or playerId
        // stays in the map as a null entry.
        Map<String, String> params = new HashMap<>();

        params.put("appCode", details.appCode);
        params.put("playerId", details.playerId);
        if (!TextUtils.isEmpty(details.characterId)) {
            params.put("characterId", details.characterId);
        }

        // Uses GET with a parameter map instead of a JSON body; tagCode, gameToken and
        // joinedCountryCode are not sent.
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.execute(params, listener);
    }

    public static void setTag(String baseUrl, TagDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "setTag");

        // Only characterId is optional; joinedCountryCode and the other fields are put
        // unconditionally, so they are dropped only when null.
        String url = String.format("%s/tag/client/set", baseUrl);

        JSONObject json = new JSONObject();

        try {
            json.put("appCode", details.appCode);
            json.put("tagCode", details.tagCode);
            json.put("gameToken", details.gameToken);
            json.put("playerId", details.playerId);
            if (!TextUtils.isEmpty(details.characterId)) {
                json.put("characterId", details.characterId);
            }
            json.put("joinedCountryCode", details.joinedCountryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.execute(json, listener);
    }
}
