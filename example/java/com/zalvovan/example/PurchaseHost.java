package com.zalvovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.zalvovan.AppEvents;
import com.zalvovan.Configuration;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.marvelfr.PluginZalvovanSIAPJava;
import com.zalvovan.server.PlatformServer;

import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.refer.IAP;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game's side of a purchase that the bridge leaves to it: its server registering the item for
 * the player (whose answer the game hands to Purchase), the subscription status it asks for before a
 * subscription, and the deep links it is given; and what the pay page shown over the game does (its
 * script loads the result link that the page holds).
 */
public final class PurchaseHost {
    private PurchaseHost() {
    }

    /** The game's server registers the item for the signed-in player; the game buys it with the answer. */
    public static String buy(String itemId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PlatformServer.start().url() + "/billing/v1/regist").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("PlayerId", SessionImpl.getInstance().getPlayerID());
        connection.setRequestProperty("AccessToken", SessionImpl.getInstance().getGameToken());
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"gameCode\":\"" + Configuration.getGameCode() + "\",\"itemId\":\"" + itemId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        String answer;
        try (InputStream in = connection.getInputStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        PluginZalvovanSIAPJava.Purchase(answer);
        return answer;
    }

    /** The game asks for the player's subscriptions (kept for the subscription purchases). */
    public static void subscriptionStatus() {
        IAP.getSubscriptionStatus((result, list) -> NativeCalls.record("IAP.onGetSubscriptionStatus", result.getResponse(), list.size()));
    }

    /** The game's own deep links that the SDK starts are shown (the game's listener still gets them). */
    public static void watchDeepLinks() throws Exception {
        Field field = AppEvents.class.getDeclaredField("deepLinkListener");
        field.setAccessible(true);
        AppEvents.DeepLinkListener game = (AppEvents.DeepLinkListener) field.get(null);
        AppEvents.setDeepLinkListener(uri -> {
            NativeCalls.record("AppEvents.onDeepLink", uri.toString());
            if (game != null) game.onDeepLink(uri);
        });
    }

    /** The pay page showing over the game (PayView's web view), or null. */
    private static WebView payPage() {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof PayView && !activity.isFinishing()) return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        }
        return null;
    }

    /** The URL the pay page loaded. */
    public static String payPageUrl() {
        WebView page = payPage();
        return page == null ? "no pay page is showing" : shadowOf(page).getLastLoadedUrl();
    }

    /** The pay page's script loads the result link the page holds: the link, as the page's client got it. */
    public static String followPayResult() throws Exception {
        WebView page = payPage();
        if (page == null) return "no pay page is showing";
        String html;
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(nm[^\"]*)\"").matcher(html);
        if (!link.find()) return "the page holds no result link";
        Uri uri = Uri.parse(link.group(1).replace("&amp;", "&"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return uri;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
        return uri.toString();
    }
}
