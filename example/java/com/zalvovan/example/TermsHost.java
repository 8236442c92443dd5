package com.zalvovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zalvovan.server.PlatformServer;
import com.zalvovan.termsofservice.R;
import com.zalvovan.uiview.tos.coppa.ChildrenPrivacyProtectionAge;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * What the player does on the terms list, the age question, the parent-declined notice, and the
 * parent-email and buy-limit pages (whose scripts sendParentEmail and chooseLevel play).
 */
public final class TermsHost {
    private TermsHost() {
    }

    /** The bodies of the allow requests the push server got (the push consent). */
    public static List<String> pushAllowRequests() throws Exception {
        List<String> bodies = new java.util.ArrayList<>();
        for (PlatformServer.Request r : Host.start().received("/push/v1/push/allow")) if (r.method.equals("POST")) bodies.add(r.body);
        return bodies;
    }

    /** The last dialog shown that still shows. */
    public static Dialog shown() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) return dialogs.get(i);
        return null;
    }

    /** The row of the shown terms list whose title starts with the text. */
    private static View row(String title) {
        ViewGroup list = shown().findViewById(R.id.nm_tos_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CheckBox check = row.findViewById(R.id.nm_tos_item_check);
            if (check.getText().toString().startsWith(title)) return row;
        }
        throw new IllegalArgumentException("no terms " + title);
    }

    /** The player ticks (or unticks) the terms; its row's text. */
    public static String check(String title) {
        CheckBox check = row(title).findViewById(R.id.nm_tos_item_check);
        check.performClick();
        return check.getText() + (check.isChecked() ? " checked" : " unchecked");
    }

    /** The player opens the terms' page. */
    public static void openDetail(String title) {
        row(title).findViewById(R.id.nm_tos_item_detail).performClick();
    }

    /** The player taps agree; a disabled button takes no tap. */
    public static String agree() {
        View button = shown().findViewById(R.id.nm_tos_agree_button);
        if (!button.isEnabled()) return "agree is disabled";
        button.performClick();
        return "agreed";
    }

    /** The player answers the age question: at the country's age or older, or under it. */
    public static String answerAge(boolean adult) {
        Dialog dialog = shown();
        if (!(dialog instanceof ChildrenPrivacyProtectionAge)) return "no age question is showing";
        View button = dialog.findViewById(adult ? R.id.nm_tos_cpp_age_above : R.id.nm_tos_cpp_age_below);
        button.performClick();
        return String.valueOf(((android.widget.Button) button).getText());
    }

    /** The child gives a parent's address on the shown parent-email page: its script posts the form. */
    public static String sendParentEmail(String parentEmail) throws Exception {
        Uri page = Uri.parse(WebViewHost.shownUrl());
        return post(page, "/coppa/parent", "gameCode=" + Uri.encode(page.getQueryParameter("gameCode")) + "&playerId="
                + Uri.encode(page.getQueryParameter("playerId")) + "&parentEmail=" + Uri.encode(parentEmail));
    }

    /** The player taps the shown alert's button (the parent-declined notice). */
    public static String confirm() {
        AlertDialog dialog = (AlertDialog) shown();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    /** A form posted as the page's script posts it: the server's answer. */
    private static String post(Uri page, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getScheme() + "://" + page.getAuthority() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The player chooses a purchase level on the shown buy-limit page: its script posts the form (the
     * page's hidden fields come from its URL) and follows the link it gets back.
     */
    public static String chooseLevel(int level) throws Exception {
        Uri page = Uri.parse(WebViewHost.shownUrl());
        String form = "gameCode=" + Uri.encode(page.getQueryParameter("gameCode")) + "&gameToken="
                + Uri.encode(page.getQueryParameter("gameToken")) + "&level=" + level;
        String link = new JSONObject(post(page, "/buylimit/level", form)).getString("link");
        WebViewHost.follow(link);
        return link;
    }
}
