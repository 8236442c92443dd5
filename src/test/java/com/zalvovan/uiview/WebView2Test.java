package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.SessionTest;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;
import com.zalvovan.example.WebView2Host;
import com.zalvovan.marvelfr.PluginZalvovanSJava;
import com.zalvovan.server.GatewayPaths;
import com.zalvovan.server.PlatformServer;
import com.zalvovan.server.WebView2Paths;
import com.zalvovan.uiview.contents.ChannelConnect;
import com.zalvovan.uiview.contents.ChinaRNAuth;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Promotion;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WebView2Test {
    private PlatformServer server;
    private final WebViewTest.Events events = new WebViewTest.Events();

    @Before
    public void setUp() throws Exception {
        // Views that earlier tests left open (the SDK's state outlives a test) close first.
        WebView.close();
        server = Host.start();
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SessionTest.create(activity);
        assertTrue(SessionTest.signIn().isSuccess());
    }

    private WebViewResult show(Contents contents, WebViewState until, int n) throws InterruptedException {
        WebView.contents(contents).listener(events).show();
        return events.await(until, n);
    }

    /** The page follows the link, which the view keeps from loading. */
    @SuppressWarnings("deprecation")
    private static void follow(String url) {
        android.webkit.WebView webView = WebView2Host.shownWebView();
        ShadowAlertDialog.reset();
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    private static <T> T await(T[] box) throws InterruptedException {
        for (int i = 0; i < 1000 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return box[0];
    }

    /** The message of the alert dialog shown since the link. */
    private static String message() throws InterruptedException {
        AlertDialog[] box = new AlertDialog[1];
        for (int i = 0; i < 1000 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            box[0] = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(10);
        }
        return shadowOf(box[0]).getMessage().toString();
    }

    private static Result connect(String channel) throws InterruptedException {
        Result[] box = new Result[1];
        Session.getInstance().connectToChannel(channel, (r, options) -> box[0] = r);
        return SessionTest.await(box);
    }

    @Test
    public void couponCustomerSupportAndPromotionOpenTheirPagesThenClose() throws Exception {
        Runnable[] shows = {PluginZalvovanSJava::ShowCouponView, PluginZalvovanSJava::ShowCustomerSupport,
                () -> PluginZalvovanSJava.ShowPromotionWebview(801), () -> PluginZalvovanSJava.ShowPromotionWebview(7)};
        String[] pages = {"/coupon/marvelfr", "/cs/marvelfr/home", "/promotion/marvelfr/801", "/promotion/marvelfr/7"};
        for (int i = 0; i < shows.length; i++) {
            NativeCalls.clear();
            shows[i].run();
            assertEquals(2, SessionTest.awaitNative("nativeOnViewOpened")[0]);
            assertEquals(server.url() + pages[i], WebView2Host.pageUrl());
            NativeCalls.clear();
            WebView.close();
            assertEquals(1, SessionTest.awaitNative("nativeOnViewOpened")[0]);
        }
    }

    @Test
    public void promotionRewardLinkReportsRewardedAndGoesOnToItsAction() throws Exception {
        show(new Promotion.Main(), WebViewState.OPENED, 1);
        String rewarded = server.url() + "/promotion/marvelfr/1/rewarded";
        follow("receiverewardok://?action=" + rewarded);
        events.await(WebViewState.REWARDED, 1);
        assertEquals(rewarded, WebView2Host.pageUrl());
    }

    @Test
    public void connectLinkLinksTheChannelAndReloadsThenTheGuestLocationFails() throws Exception {
        Host.logInFacebook(UUID.randomUUID().toString());
        show(new ChannelConnect.Guest(), WebViewState.OPENED, 1);
        follow("nmmarvelfr://nmwebview/connect?channelcode=1");
        assertEquals("Linked to Facebook.", message());
        assertEquals("facebook", Uri.parse(WebView2Host.pageUrl()).getQueryParameter("channels"));
        WebView.close();
        assertEquals(-6509205, show(new ChannelConnect.Guest(), WebViewState.FAILED, 1).getResultCode());
    }

    @Test
    public void connectLinkForAUserOfAnotherPlayerKeepsThePlayer() throws Exception {
        Host.logInFacebook(UUID.randomUUID().toString());
        assertTrue(connect("Facebook").isSuccess());
        Session.getInstance().resetSession();
        SessionTest.signIn();
        String player = Session.getInstance().getPlayerID();
        show(new ChannelConnect.Link(), WebViewState.OPENED, 1);
        follow("nmmarvelfr://nmwebview/connect?channelcode=1");
        assertEquals("This account is already linked to another player.", message());
        assertEquals(player, Session.getInstance().getPlayerID());
        assertEquals("{}", Session.getInstance().getConnectedChannelsByAuthServer());
    }

    /** The reward status's server error reports the server's code; the default location shows once a day. */
    @Test
    public void defaultLocationFailsOnAStatusErrorAndShowsOnceADay() throws Exception {
        Host.logInFacebook(UUID.randomUUID().toString());
        assertTrue(connect("Facebook").isSuccess());
        WebView2Paths.endChannelReward("marvelfr", true);
        try {
            WebViewResult failed = show(new ChannelConnect.Default(), WebViewState.FAILED, 1);
            assertEquals(-6509014, failed.getResultCode());
            assertTrue(failed.getMessage(), failed.getMessage().contains("(3001) the channel reward event has ended"));
        } finally {
            WebView2Paths.endChannelReward("marvelfr", false);
        }
        show(new ChannelConnect.Default(), WebViewState.OPENED, 1);
        WebView.close();
        events.await(WebViewState.CLOSED, 1);
        assertEquals(-6509203, show(new ChannelConnect.Default(), WebViewState.FAILED, 2).getResultCode());
    }

    @Test
    public void chinaAuthOpensTheServersPageWhoseCloseReportsIt() throws Exception {
        GatewayPaths.country = "CN";
        try {
            // The session answers from the constants it keeps, then learns the country from the gateway.
            SessionTest.create(Robolectric.buildActivity(GameActivity.class).setup().get());
            for (int i = 0; i < 1000 && !"CN".equals(Session.getInstance().getCountryCode()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Session.getInstance().resetSession();
            SessionTest.signIn();
            WebViewResult[] check = new WebViewResult[1];
            JSONObject[] data = new JSONObject[1];
            ChinaRNAuth.checkAuthentication((r, d) -> { check[0] = r; data[0] = d; });
            assertEquals(0, await(check).getResultCode());

            show(new ChinaRNAuth(data[0]), WebViewState.OPENED, 1);
            assertEquals(server.url() + "/rnauth/page/" + Session.getInstance().getPlayerID(), WebView2Host.pageUrl());
            WebView.close();
            events.await(WebViewState.CLOSED, 1);
            WebViewResult[] again = new WebViewResult[1];
            ChinaRNAuth.checkAuthentication((r, d) -> again[0] = r);
            assertEquals("Already authenticated", await(again).getMessage());
        } finally {
            GatewayPaths.country = "KR";
        }
    }
}
