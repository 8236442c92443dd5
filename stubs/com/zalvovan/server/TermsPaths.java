/*
 * The server stand-in's terms, COPPA and buy-limit servers: each game's terms (the list, one terms,
 * their pages) and each player's agreements; the COPPA parent-email page, whose form records that
 * the parent was asked (the parent answers by email: answerParent), and each player's COPPA status; the buy-limit page, whose form keeps the
 * player's purchase level for 30 days and hands the page the SDK's level link, and each player's level.
 */
package com.zalvovan.server;

import static com.zalvovan.server.PlatformServer.Response.page;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class TermsPaths {
    /** Each game's terms, by game code. */
    static final Map<String, List<JSONObject>> terms = new ConcurrentHashMap<>();
    /** Each player's agreements (terms code to agreed), by game code and player id ("gameCode/playerId"). */
    public static final Map<String, Map<String, Boolean>> agreements = new ConcurrentHashMap<>();
    /** Each player's COPPA status (3: the parent was asked, 4: the parent agreed, 5: declined), by "gameCode/playerId". */
    public static final Map<String, Integer> coppaStates = new ConcurrentHashMap<>();
    /** The child ("gameCode/playerId") each parent was asked for, by the parent's email address. */
    static final Map<String, String> parents = new ConcurrentHashMap<>();
    /** Each player's buy-limit level and its expiration, by "gameCode/playerId". */
    public static final Map<String, JSONObject> levels = new ConcurrentHashMap<>();

    private TermsPaths() {
    }

    /** Adds a terms to the game's list: a required one, or an optional one with its agree and disagree notices. */
    public static void addTerms(String gameCode, String termsCode, String title, boolean required, String agreeNotice, String disagreeNotice) throws Exception {
        String url = PlatformServer.start().url() + "/terms/page/" + termsCode;
        terms.computeIfAbsent(gameCode, k -> new CopyOnWriteArrayList<>()).add(new JSONObject()
                .put("termsCode", termsCode).put("title", title).put("url", url)
                .put("required", required ? "Y" : "N").put("contentExists", "Y").put("useAgree", "Y")
                .put("useNotice", agreeNotice == null ? "N" : "Y")
                .put("agreeNotice", agreeNotice).put("disagreeNotice", disagreeNotice));
    }

    /** The parent answers the email the parent-email page sent: agrees or declines the child's play. */
    public static boolean answerParent(String parentEmail, boolean agreed) {
        String child = parents.get(parentEmail);
        if (child != null) coppaStates.put(child, agreed ? 4 : 5);
        return child != null;
    }

    public static void clearTerms(String gameCode) {
        terms.remove(gameCode);
    }

    private static String player(String gameCode, String playerId) {
        return gameCode + "/" + playerId;
    }

    private static JSONObject terms(String gameCode, String termsCode) {
        for (JSONObject t : terms.getOrDefault(gameCode, List.of())) if (t.optString("termsCode").equals(termsCode)) return t;
        return null;
    }

    /** A player's COPPA status or level: resultCode 200 with it, 1000 when the player has none. */
    private static PlatformServer.Response result(Object data) throws Exception {
        return PlatformServer.Response.json(data == null ? new JSONObject().put("resultCode", 1000).put("resultMessage", "not found")
                : new JSONObject().put("resultCode", 200).put("resultData", data));
    }

    static void install(PlatformServer server) {
        String url = server.url();
        server.constants.put("termsUrl", url + "/terms");
        server.constants.put("agreementUrl", url + "/terms");
        server.constants.put("termsMigrationCountry", "KR,JP");
        server.constants.put("useCoppa", "true");
        server.constants.put("coppaUrl", url + "/coppa");
        server.constants.put("coppaCountries", "{\"US\":13}");
        server.constants.put("useBuyLimit", "true");
        server.constants.put("buyLimitUrl", url + "/buylimit");
        server.constants.put("buyLimitCountries", "KR,JP");

        // resultCode -1: the game has no terms.
        server.route("GET", "/terms/game/{gameCode}/terms", r -> {
            List<JSONObject> list = terms.getOrDefault(r.params.get("gameCode"), List.of());
            return PlatformServer.Response.json(new JSONObject().put("resultCode", list.isEmpty() ? -1 : 0)
                    .put("resultMessage", list.isEmpty() ? "terms is empty" : "success").put("resultData", new JSONArray(list)));
        });
        server.route("GET", "/terms/game/{gameCode}/terms/{termsCode}", r -> {
            JSONObject t = terms(r.params.get("gameCode"), r.params.get("termsCode"));
            return PlatformServer.Response.json(new JSONObject().put("resultCode", t == null ? -1 : 0)
                    .put("resultMessage", t == null ? "terms is empty" : "success").putOpt("resultData", t));
        });
        server.route("GET", "/terms/page/{termsCode}", r -> {
            for (List<JSONObject> list : terms.values()) {
                for (JSONObject t : list) if (t.optString("termsCode").equals(r.params.get("termsCode"))) return page(t.optString("title"), "<h1>" + t.optString("title") + "</h1>");
            }
            return new PlatformServer.Response(404, "text/plain", "no terms " + r.params.get("termsCode"));
        });
        // errorCode 30001: the player has agreed to nothing yet.
        server.route("GET", "/terms/agreement/multiple", r -> {
            Map<String, Boolean> agreed = agreements.get(player(r.query.get("gameCode"), r.query.get("playerId")));
            JSONArray list = new JSONArray();
            if (agreed != null) for (Map.Entry<String, Boolean> a : agreed.entrySet()) list.put(new JSONObject().put("type", a.getKey()).put("agreementFlag", a.getValue() ? "Y" : "N"));
            return PlatformServer.Response.json(new JSONObject().put("errorCode", agreed == null ? 30001 : 0)
                    .put("errorMessage", agreed == null ? "agreement is empty" : "success").put("agreementList", list));
        });
        server.route("POST", "/terms/agreement/multiple", r -> {
            JSONObject body = r.json();
            String playerId = body.optString("playerId");
            if (!AuthPaths.players.containsKey(playerId)) {
                return PlatformServer.Response.json(new JSONObject().put("errorCode", 2001).put("errorMessage", "unknown player").put("errorCause", playerId));
            }
            Map<String, Boolean> agreed = agreements.computeIfAbsent(player(body.optString("gameCode"), playerId), k -> new ConcurrentHashMap<>());
            JSONArray list = body.optJSONArray("agreementList");
            for (int i = 0; list != null && i < list.length(); i++) {
                agreed.put(list.getJSONObject(i).getString("type"), list.getJSONObject(i).optString("agreementFlag").equals("Y"));
            }
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("errorMessage", "success"));
        });

        // The parent-email page: its script posts the form to /coppa/parent.
        server.route("GET", "/coppa/coppa", r -> page("Parental consent", "<p>Ask a parent to agree (age "
                + r.query.get("coppaAge") + ", " + r.query.get("countryCode") + ").</p><form id=\"f\">"
                + "<input type=\"hidden\" name=\"gameCode\" value=\"" + r.query.get("gameCode") + "\">"
                + "<input type=\"hidden\" name=\"playerId\" value=\"" + r.query.get("playerId") + "\">"
                + "<input name=\"parentEmail\" type=\"email\"><button>Send</button></form><script>f.onsubmit = e => {"
                + " e.preventDefault(); fetch('/coppa/parent', {method: 'POST', body: new URLSearchParams(new FormData(f))}); };</script>"));
        server.route("POST", "/coppa/parent", r -> {
            if (!AuthPaths.players.containsKey(r.field("playerId")) || r.field("parentEmail") == null) {
                return PlatformServer.Response.json(new JSONObject().put("resultCode", 400).put("resultMessage", "unknown player or no parent email"));
            }
            coppaStates.put(player(r.field("gameCode"), r.field("playerId")), 3);
            parents.put(r.field("parentEmail"), player(r.field("gameCode"), r.field("playerId")));
            return result(new JSONObject().put("state", 3));
        });
        server.route("GET", "/coppa/status", r -> {
            Integer state = coppaStates.get(player(r.query.get("gameCode"), r.query.get("playerId")));
            return result(state == null ? null : new JSONObject().put("state", state));
        });

        // The buy-limit page: its script posts the chosen level to /buylimit/level and follows the answer's link.
        server.route("GET", "/buylimit/buylimit", r -> {
            String gameCode = r.query.get("gameCode");
            return page("Purchase limit", "<form id=\"f\"><input type=\"hidden\" name=\"gameToken\" value=\"" + r.query.get("gameToken") + "\">"
                    + "<input type=\"hidden\" name=\"gameCode\" value=\"" + gameCode + "\"><select name=\"level\">"
                    + "<option value=\"0\">20 or older</option><option value=\"2\">16 to 19</option><option value=\"1\">under 16</option>"
                    + "</select><button>OK</button></form><script>f.onsubmit = e => { e.preventDefault();"
                    + " fetch('/buylimit/level', {method: 'POST', body: new URLSearchParams(new FormData(f))})"
                    + ".then(a => a.json()).then(a => location.href = a.link); };</script>");
        });
        server.route("POST", "/buylimit/level", r -> {
            AuthPaths.Player player = AuthPaths.byToken(r.field("gameToken"));
            String gameCode = r.field("gameCode");
            if (player == null) return PlatformServer.Response.json(new JSONObject().put("resultCode", 401).put("resultMessage", "unknown game token"));
            JSONObject level = new JSONObject().put("userLevel", Integer.parseInt(r.field("level")))
                    .put("expiration", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
            levels.put(player(gameCode, player.playerId), level);
            return PlatformServer.Response.json(new JSONObject().put("resultCode", 200).put("link", new Uri.Builder().scheme("nm" + gameCode)
                    .authority("nmwebview").path("buylimit").appendQueryParameter("level", level.getString("userLevel"))
                    .appendQueryParameter("expire", level.getString("expiration")).toString()));
        });
        server.route("GET", "/buylimit/level", r -> result(levels.get(player(r.query.get("gameCode"), r.query.get("playerId")))));
    }
}
