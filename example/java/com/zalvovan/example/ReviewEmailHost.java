package com.zalvovan.example;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.server.LogPaths;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * What a player does on the review and email pages or dialogs that the bridge shows (ShowReviewView,
 * ShowEmailOption, ShowEmailRecovery), and what the servers got. The page's own script (the sign-in
 * form) is played by signInByEmail, as a browser runs it; links go through WebViewHost.follow.
 */
public final class ReviewEmailHost {
    private ReviewEmailHost() {
    }

    /** The player sends the shown review page's form: the page goes to its result page. */
    public static boolean sendReview(int rating) {
        return WebViewHost.follow(WebViewHost.shownUrl() + "/result?rating=" + rating);
    }

    /**
     * The player signs in with the address on the shown email page: its script shows the in-progress
     * link, posts the form (the page's hidden fields come from its URL) and follows the link it gets back.
     */
    public static String signInByEmail(String emailAddress) throws Exception {
        Uri page = Uri.parse(WebViewHost.shownUrl());
        WebViewHost.follow("nm" + page.getQueryParameter("gameCode") + "://nmwebview/inprogress");
        String form = "gameCode=" + Uri.encode(page.getQueryParameter("gameCode")) + "&gameToken="
                + Uri.encode(page.getQueryParameter("gameToken")) + "&emailAddress=" + Uri.encode(emailAddress);
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getScheme() + "://" + page.getEncodedAuthority()
                + "/emailauth/signin").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        String link = new JSONObject(body.toString("UTF-8")).getString("link");
        WebViewHost.follow(link);
        return link;
    }

    /** The player taps a button of the shown email page or recovery dialog (back, close, confirm). */
    public static void tap(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int id = dialog.getContext().getResources().getIdentifier("nm_email_auth_" + button, "id", dialog.getContext().getPackageName());
        dialog.findViewById(id).performClick();
    }

    /** The player presses the device's back key on the shown dialog. */
    public static void pressBack() {
        ShadowDialog.getLatestDialog().onBackPressed();
    }

    /** The address that the shown recovery dialog shows. */
    public static String recoveryAddress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null
                : dialog.findViewById(com.zalvovan.emailauth.R.id.nm_email_auth_recovery_email_address);
        return text == null ? "no recovery dialog is showing" : "\"" + text.getText() + "\"";
    }

    /** The platform logs of the email page (log id 1) and the review (700) that the log server got. */
    public static String platformLogs() {
        StringBuilder found = new StringBuilder();
        synchronized (LogPaths.logs) {
            for (JSONObject origin : LogPaths.logs) {
                JSONObject log = origin.optJSONObject("logData");
                int id = log == null ? 0 : log.optInt("I_LogId");
                if (id == 1 || id == 700) found.append("\n    ").append(id).append('/').append(log.opt("I_LogDetailId")).append(' ').append(log.opt("I_LogDes"));
            }
        }
        return found.toString();
    }

    /** The login that the email sign-in stored for the EmailAuth channel (its user is the channel's id). */
    public static String storedLogin() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return "userKey=" + AuthDataManager.INSTANCE.getString(context, "userKey")
                + " accessToken=" + AuthDataManager.INSTANCE.getString(context, "accessToken")
                + " EmailAuth channel id=" + Session.getInstance().getChannelID("EmailAuth");
    }
}
