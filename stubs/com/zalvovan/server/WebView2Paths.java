/*
 * The server stand-in's web-view servers, part 2: each game's coupon, customer-support and promotion
 * pages, the channel-connect page with its channel-reward status (a channel's reward is received
 * once the player has linked it), and the China real-name auth server (each player is judged to
 * need the auth page until the page's report of it comes).
 */
package com.zalvovan.server;

import static com.zalvovan.server.PlatformServer.Response.page;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class WebView2Paths {
    /** The games whose channel reward event has ended. */
    static final Set<String> endedChannelRewards = ConcurrentHashMap.newKeySet();
    /** The trace id of each player's pending real-name auth instruction. */
    static final Map<String, String> rnAuthTraces = new ConcurrentHashMap<>();
    /** The players whose real-name auth was reported. */
    static final Set<String> rnAuthenticated = ConcurrentHashMap.newKeySet();

    private static final String[][] CHANNELS = {{"1", "Facebook"}, {"2", "Google"}, {"5", "Email"}};

    private WebView2Paths() {
    }

    /** Ends the game's channel reward event, or runs it again. */
    public static void endChannelReward(String gameCode, boolean ended) {
        if (ended) endedChannelRewards.add(gameCode);
        else endedChannelRewards.remove(gameCode);
    }

    static void install(PlatformServer server) {
        String url = server.url();
        server.constants.put("couponUrl", url + "/coupon");
        server.constants.put("customerSupportUrl", url + "/cs");
        server.constants.put("promotionUrl", url + "/promotion");
        server.constants.put("channel_connect_domain", url + "/channel");
        server.constants.put("channel_connect_default_location", "true");
        server.constants.put("channel_connect_guest_location", "true");
        server.constants.put("channel_connect_max_default_count", "3");
        server.constants.put("aos_rnauth", "true");
        server.constants.put("china_rnauth_url", url + "/rnauth");

        server.route("GET", "/coupon/{gameCode}", r -> page("Coupon", "<h1>" + r.params.get("gameCode")
                + "</h1><input id=\"code\"><a href=\"couponinput://paste\">Paste</a>"));
        server.route("GET", "/cs/{gameCode}/{page}", r -> page("Customer support", "<h1>" + r.params.get("gameCode")
                + " " + r.params.get("page") + "</h1>"));
        // A promotion page's reward link goes on to the page's rewarded page.
        server.route("GET", "/promotion/{gameCode}/{pageType}", r -> {
            String rewarded = url + r.path + "/rewarded";
            return page("Promotion " + r.params.get("pageType"), "<a href=\"receiverewardok://?action=" + rewarded + "\">Get reward</a>");
        });
        server.route("GET", "/promotion/{gameCode}/{pageType}/rewarded", r -> page("Rewarded", "<h1>" + r.params.get("pageType") + "</h1>"));

        server.route("GET", "/channel/channelreward/status", r -> {
            AuthPaths.Player player = AuthPaths.players.get(String.valueOf(r.query.get("playerId")));
            if (player == null) return AuthPaths.error(200, 2001, "unknown player");
            if (endedChannelRewards.contains(r.query.get("gameCode"))) return AuthPaths.error(200, 3001, "the channel reward event has ended");
            JSONArray rewards = new JSONArray();
            for (String[] c : CHANNELS) {
                rewards.put(new JSONObject().put("channelCode", c[0])
                        .put("status", player.channels.containsKey(ChannelPaths.KEYS.get(c[0])) ? "R" : "N"));
            }
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0)
                    .put("resultData", new JSONObject().put("channelRewards", rewards)));
        });
        // The page: a link for each channel the player has not linked yet.
        server.route("GET", "/channel/channelconnect", r -> {
            AuthPaths.Player player = AuthPaths.players.get(String.valueOf(r.query.get("playerId")));
            StringBuilder items = new StringBuilder("<ul>");
            for (String[] c : CHANNELS) {
                boolean linked = player != null && player.channels.containsKey(ChannelPaths.KEYS.get(c[0]));
                items.append("<li>").append(linked ? c[1] + " linked" : "<a href=\"nm" + r.query.get("gameCode")
                        + "://nmwebview/connect?channelcode=" + c[0] + "\">Link " + c[1] + "</a>").append("</li>");
            }
            return page("Channel connect", items.append("</ul>").toString());
        });

        // Real-name auth: a player not yet reported gets an instruction to open the auth page.
        server.route("POST", "/rnauth/judge/login/{playerId}", r -> {
            String playerId = r.params.get("playerId");
            if (!AuthPaths.players.containsKey(playerId)) return AuthPaths.error(200, 2001, "unknown player");
            JSONArray instructions = new JSONArray();
            String traceId = rnAuthTraces.computeIfAbsent(playerId, k -> UUID.randomUUID().toString());
            if (!rnAuthenticated.contains(playerId)) {
                instructions.put(new JSONObject().put("ruleName", "login").put("url", url + "/rnauth/page/" + playerId));
            }
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0)
                    .put("resultData", new JSONObject().put("traceId", traceId).put("instructions", instructions)));
        });
        server.route("GET", "/rnauth/page/{playerId}", r -> page("Real-name authentication", "<h1>" + r.params.get("playerId") + "</h1>"));
        server.route("POST", "/rnauth/report/execute/{playerId}", r -> {
            String playerId = r.params.get("playerId");
            String traceId = rnAuthTraces.get(playerId);
            if (traceId == null || !traceId.equals(r.json().optString("traceId"))) return AuthPaths.error(200, 400, "no such trace");
            rnAuthenticated.add(playerId);
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0));
        });
    }
}
