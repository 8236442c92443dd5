/*
 * The server stand-in's review and email-auth servers: each game's review page, whose form goes to
 * its result page; the email-auth page, whose sign-in makes (or finds) the mail user of an address
 * and hands the page the SDK's authenticate link with that user's key and tokens; and each player's
 * recovery address (the address the player last signed in with on the page).
 */
package com.zalvovan.server;

import static com.zalvovan.server.PlatformServer.Response.page;

import android.net.Uri;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EmailReviewPaths {
    /** Each mail user's key, by address. */
    static final Map<String, String> mailUsers = new ConcurrentHashMap<>();
    /** Each player's recovery address, by player id. */
    static final Map<String, String> recoveryEmails = new ConcurrentHashMap<>();

    private EmailReviewPaths() {
    }

    /** The page's sign-in: the authenticate link for the game's scheme, with the user's login or the failure. */
    private static String signIn(String gameCode, String gameToken, String emailAddress) {
        Uri.Builder link = new Uri.Builder().scheme("nm" + gameCode).authority("nmwebview").path("authenticate")
                .appendQueryParameter("loginType", "1");
        AuthPaths.Player player = AuthPaths.byToken(gameToken);
        if (player == null || emailAddress == null || !emailAddress.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return link.appendQueryParameter("resultCode", player == null ? "401" : "400")
                    .appendQueryParameter("resultMessage", player == null ? "unknown game token" : "invalid email address").toString();
        }
        recoveryEmails.put(player.playerId, emailAddress);
        return link.appendQueryParameter("resultCode", "0")
                .appendQueryParameter("emailAddress", emailAddress)
                .appendQueryParameter("userKey", mailUsers.computeIfAbsent(emailAddress, a -> UUID.randomUUID().toString()))
                .appendQueryParameter("accessToken", UUID.randomUUID().toString())
                .appendQueryParameter("refreshToken", UUID.randomUUID().toString())
                .appendQueryParameter("expiresIn", "3600").toString();
    }

    static void install(PlatformServer server) {
        server.constants.put("gameReviewUrl", server.url() + "/review");
        server.constants.put("emailAuthUrl", server.url() + "/emailauth");

        server.route("GET", "/review/{gameCode}", r -> {
            String gameCode = r.params.get("gameCode");
            return page("Review", "<form action=\"/review/" + gameCode + "/result\"><input name=\"rating\" type=\"number\" min=\"1\" max=\"5\">"
                    + "<button>Send</button></form><a href=\"nm" + gameCode + "://nmwebview/closereview\">Close</a>");
        });
        server.route("GET", "/review/{gameCode}/result", r -> page("Thank you", "<p>Thank you for rating "
                + r.params.get("gameCode") + " " + r.query.get("rating") + ".</p>"));

        // The page shows the in-progress link while its script posts the form, then follows the answer's link.
        server.route("GET", "/emailauth", r -> {
            String gameCode = r.query.get("gameCode");
            return page("Email sign-in", "<form id=\"f\"><input type=\"hidden\" name=\"gameCode\" value=\"" + gameCode + "\">"
                    + "<input type=\"hidden\" name=\"gameToken\" value=\"" + r.query.get("gameToken") + "\">"
                    + "<input name=\"emailAddress\" type=\"email\"><button>Sign in</button></form><script>"
                    + "f.onsubmit = e => { e.preventDefault(); location.href = 'nm" + gameCode + "://nmwebview/inprogress';"
                    + " fetch('/emailauth/signin', {method: 'POST', body: new URLSearchParams(new FormData(f))})"
                    + ".then(a => a.json()).then(a => location.href = a.link); };</script>");
        });
        server.route("POST", "/emailauth/signin", r -> PlatformServer.Response.json(
                new JSONObject().put("link", signIn(r.field("gameCode"), r.field("gameToken"), r.field("emailAddress")))));
        server.route("GET", "/emailauth/players/{playerId}/recoveryEmail", r -> {
            AuthPaths.Player player = AuthPaths.byToken(r.header("AccessToken"));
            if (player == null || !player.playerId.equals(r.params.get("playerId"))) {
                return AuthPaths.error(401, 401, "the game token is not valid");
            }
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0)
                    .put("emailAddress", recoveryEmails.getOrDefault(player.playerId, "")));
        });
    }
}
