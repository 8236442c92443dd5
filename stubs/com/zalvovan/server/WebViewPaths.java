/*
 * The server stand-in's web-view servers: each game's notices (their count and list page), its
 * guide page, its forum (the official cafe, the intro notice check, the cafe pages behind the
 * "oven" sign-in redirect), the store details of other games, and plain pages for common web views.
 */
package com.zalvovan.server;

import static com.zalvovan.server.PlatformServer.Response.page;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WebViewPaths {
    /** Each game's notices (titles), by game code. */
    static final Map<String, List<String>> notices = new ConcurrentHashMap<>();
    /** Each game's official forum cafe id, by game code. */
    static final Map<String, String> cafes = new ConcurrentHashMap<>();
    /** Each game's package on the store, by game code. */
    static final Map<String, String> games = new ConcurrentHashMap<>();

    private WebViewPaths() {
    }

    public static void addNotice(String gameCode, String title) {
        notices.computeIfAbsent(gameCode, k -> new CopyOnWriteArrayList<>()).add(title);
    }

    public static void clearNotices(String gameCode) {
        notices.remove(gameCode);
    }

    /** Opens the game's official cafe, or closes it (null). */
    public static void openCafe(String gameCode, String cafeId) {
        if (cafeId == null) cafes.remove(gameCode);
        else cafes.put(gameCode, cafeId);
    }

    public static void registerGame(String gameCode, String packageName) {
        games.put(gameCode, packageName);
    }

    /** A value of the Cookie header ("a=1; b=2"), or null. */
    private static String cookie(PlatformServer.Request r, String name) {
        String header = r.header("Cookie");
        if (header == null) return null;
        for (String pair : header.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    static void install(PlatformServer server) {
        String url = server.url();
        server.constants.put("noticeUrl", url + "/notice");
        server.constants.put("webviewUrl", url + "/webview");
        server.constants.put("gameGuideUrl", url + "/guide");
        server.constants.put("ovenUrl", url + "/oven");
        server.constants.put("gameInfoUrl", url + "/gameinfo");
        server.constants.put("forumWebViewUrl", url + "/forum");
        server.constants.put("forumServerUrl", url + "/forumserver");
        server.constants.put("forumApiUrl", url + "/forumapi");
        server.constants.put("forumIntroEnable", "true");

        server.route("POST", "/webview/mobileNotice/{gameCode}/getNoticeCount", r -> {
            List<String> list = notices.get(r.params.get("gameCode"));
            return PlatformServer.Response.json(new JSONObject().put("rtnCode", 0).put("totalCount", list == null ? 0 : list.size()));
        });
        server.route("GET", "/notice/{gameCode}/list", r -> {
            StringBuilder items = new StringBuilder("<ul>");
            List<String> list = notices.get(r.params.get("gameCode"));
            if (list != null) for (String title : list) items.append("<li>").append(title).append("</li>");
            return page("Notice", items.append("</ul>").toString());
        });
        server.route("GET", "/guide/{gameCode}", r -> page("Game guide", "<h1>" + r.params.get("gameCode") + "</h1>"));

        // The forum's server knows the player by the game token of the Cookie header.
        server.route("GET", "/forumserver/cafe/officialCafeId", r -> {
            if (AuthPaths.byToken(cookie(r, "NMGameToken")) == null) {
                return PlatformServer.Response.json(new JSONObject().put("resultCode", "NOT_AUTHENTICATED").put("resultMessage", "unknown game token"));
            }
            String cafeId = cafes.get(String.valueOf(cookie(r, "NMGameCode")));
            if (cafeId == null) {
                return PlatformServer.Response.json(new JSONObject().put("resultCode", "CAFE_NOT_EXIST").put("resultMessage", "no official cafe"));
            }
            return PlatformServer.Response.json(new JSONObject().put("resultCode", "SUCCESS").put("cafeId", cafeId));
        });
        server.route("GET", "/forumapi/api/game/{gameCode}/information/exist", r -> {
            String cafeId = cafes.get(r.params.get("gameCode"));
            return PlatformServer.Response.json(new JSONObject().put("code", 0).put("exist", cafeId != null).put("cafeId", cafeId == null ? "" : cafeId));
        });
        // The sign-in redirect in front of the forum: it goes on to redirect_url.
        server.route("GET", "/oven", r -> {
            String target = String.valueOf(r.query.get("redirect_url"));
            return PlatformServer.Response.html("<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + target
                    + "\"></head><body><a href=\"" + target + "\">" + target + "</a></body></html>");
        });
        server.route("GET", "/forum/{cafe}", r -> page("Forum " + r.params.get("cafe"), "<h1>" + r.params.get("cafe") + "</h1>"));

        server.route("GET", "/gameinfo/extend", r -> {
            String gameCode = r.query.get("gameCode");
            JSONArray list = new JSONArray();
            String packageName = gameCode == null ? null : games.get(gameCode);
            if (packageName != null) {
                list.put(new JSONObject()
                        .put("gameCode", gameCode)
                        .put("packageName", new JSONObject().put("googlePackage", packageName))
                        .put("appStores", new JSONArray().put(new JSONObject().put("appStoreType", "googleMobile")
                                .put("appStoreUrl", "market://details?id=" + packageName))));
            }
            return PlatformServer.Response.json(new JSONObject().put("games", list));
        });
        server.route("GET", "/pages/{name}", r -> page(r.params.get("name"), "<h1>" + r.params.get("name") + "</h1>"));
    }
}
