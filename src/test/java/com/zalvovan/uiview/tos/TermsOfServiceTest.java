package com.zalvovan.uiview.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.AppEvents;
import com.zalvovan.Session;
import com.zalvovan.SessionTest;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;
import com.zalvovan.example.TermsHost;
import com.zalvovan.example.WebViewHost;
import com.zalvovan.marvelfr.PluginZalvovanSIAPJava;
import com.zalvovan.marvelfr.PluginZalvovanSJava;
import com.zalvovan.server.GatewayPaths;
import com.zalvovan.server.PlatformServer;
import com.zalvovan.server.PushPaths;
import com.zalvovan.server.TermsPaths;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.tos.coppa.ChildrenPrivacyProtectionAge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {
    private PlatformServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        TermsPaths.clearTerms("marvelfr");
        TermsPaths.addTerms("marvelfr", "tos_ko", "Terms of Service", true, null, null);
        TermsPaths.addTerms("marvelfr", "game_news_and_offers_ko", "Game news", false, null, null);
        NativeCalls.clear();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        GatewayPaths.country = "KR";
        AppEvents.setDeepLinkListener(null);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the callback, as the host prints it. */
    private static void heard(String call) throws InterruptedException {
        until(() -> NativeCalls.all().toString().contains(call));
    }

    private static String player() {
        return "marvelfr/" + Session.getInstance().getPlayerID();
    }

    /** A new player, signed in or not. */
    private void newPlayer(boolean signIn) throws InterruptedException {
        SessionTest.create(activity);
        Session.getInstance().resetSession();
        if (signIn) SessionTest.signIn();
    }

    /** A new player of a COPPA country (the US, age 13), signed in. */
    private void signInInTheUS() throws InterruptedException {
        GatewayPaths.country = "US";
        newPlayer(true);
    }

    @Test
    public void agreedTermsCloseWithTheAgreementsKeptAndThePushConsentSet() throws Exception {
        newPlayer(true);
        String playerId = Session.getInstance().getPlayerID();
        until(() -> PushPaths.devices.values().stream().anyMatch(d -> d.optString("playerId").equals(playerId)));
        PluginZalvovanSJava.ShowTermServiceView();
        heard("nativeOnViewOpened(2)");
        assertEquals("agree is disabled", TermsHost.agree());
        TermsHost.check("Terms of Service");
        TermsHost.check("Game news");
        assertEquals("agreed", TermsHost.agree());

        heard("nativeOnViewOpened(1)");
        until(() -> TermsPaths.agreements.containsKey(player()));
        assertEquals(true, TermsPaths.agreements.get(player()).get("game_news_and_offers_ko"));
        // The push term's answer is the push consent of notice pushes.
        until(() -> server.received("/push/v1/push/allow").stream().anyMatch(r -> r.method.equals("POST")
                && r.body.contains("\"userKey\":\"" + playerId + "\"") && r.body.contains("\"allowNoticePush\":true")));
    }

    @Test
    public void termsAgreedOnTheServerShowNothing() throws Exception {
        newPlayer(false);
        Map<String, Boolean> agreed = new HashMap<>();
        agreed.put("tos_ko", true);
        agreed.put("game_news_and_offers_ko", false);
        TermsPaths.agreements.put(player(), agreed);
        PluginZalvovanSJava.ShowTermServiceView();
        heard("nativeOnViewOpened(1)");
        assertFalse(NativeCalls.all().toString().contains("nativeOnViewOpened(2)"));
    }

    @Test
    public void adultAgeClosesCoppaAndIsTheCoppaState() throws Exception {
        signInInTheUS();
        PluginZalvovanSJava.InitSDK();
        PluginZalvovanSJava.ShowCoppaPopup();
        heard("nativeOnViewOpened(2)");
        assertEquals("I am 13 or older", TermsHost.answerAge(true));
        heard("nativeOnViewOpened(1)");
        PluginZalvovanSJava.CheckCoppaState();
        heard("nativeOnCheckCoppaState(2)");
    }

    @Test
    public void childAgeOpensTheParentPageWhoseBackAsksTheAgeAgain() throws Exception {
        signInInTheUS();
        PluginZalvovanSJava.ShowCoppaPopup();
        heard("nativeOnViewOpened(2)");
        TermsHost.answerAge(false);
        until(() -> WebViewHost.shownUrl().contains("/coppa/coppa?"));
        assertTrue(WebViewHost.shownUrl().endsWith("&countryCode=US&coppaAge=13"));

        ShadowDialog.getLatestDialog().findViewById(com.zalvovan.termsofservice.R.id.nm_tos_floating_back).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof ChildrenPrivacyProtectionAge && ShadowDialog.getLatestDialog().isShowing());
        TermsHost.answerAge(true);
        heard("nativeOnViewOpened(1)");
    }

    @Test
    public void parentDeclinedShowsTheNoticeWhoseOkAsksTheGameToResetTheSession() throws Exception {
        signInInTheUS();
        PluginZalvovanSJava.ShowCoppaPopup();
        heard("nativeOnViewOpened(2)");
        TermsHost.answerAge(false);
        until(() -> WebViewHost.shownUrl().contains("/coppa/coppa?"));
        TermsHost.sendParentEmail("parent-of-" + Session.getInstance().getPlayerID() + "@example.org");
        WebView.close();
        assertTrue(TermsPaths.answerParent("parent-of-" + Session.getInstance().getPlayerID() + "@example.org", false));

        AppEvents.setDeepLinkListener(uri -> NativeCalls.record("AppEvents.onDeepLink", uri.getPath()));
        PluginZalvovanSJava.ShowCoppaPopup();
        until(() -> TermsHost.shown() instanceof AlertDialog);
        TermsHost.confirm();
        heard("AppEvents.onDeepLink(\"/coppa/resetsession\")");
    }

    @Test
    public void buyLimitPageKeepsTheChosenLevelThatCheckBuyLimitAnswers() throws Exception {
        newPlayer(true);
        PluginZalvovanSJava.InitSDK();
        PluginZalvovanSJava.ShowBillingTermServiceView();
        heard("nativeOnBillingTermViewOpened(2)");
        assertTrue(WebViewHost.shownUrl().contains("/buylimit/buylimit?gameCode=marvelfr"));
        TermsHost.chooseLevel(2);
        heard("nativeOnBillingTermViewOpened(1)");
        JSONObject level = TermsPaths.levels.get(player());
        assertEquals(2, level.getInt("userLevel"));

        PluginZalvovanSIAPJava.CheckBuyLimit();
        heard("nativeOnCheckBuyLimit(2)");
    }

    @Test
    public void theBillingPartsLinkToTheBuyLimitOpensItsPage() throws Exception {
        newPlayer(true);
        // IAP's deep link when a purchase needs the player's level.
        Session.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("nmmarvelfr://termsofservice/show?location=11004&productCode=gem100")));
        until(() -> WebViewHost.shownUrl().contains("/buylimit/buylimit?"));
        WebView.close();
    }

    @Test
    public void withoutSignInTheBuyLimitFails() throws Exception {
        newPlayer(false);
        PluginZalvovanSJava.ShowBillingTermServiceView();
        heard("nativeOnBillingTermViewOpened(0)");
        assertEquals(-1, TermsOfService.execute(1, new HashMap<>()));
    }

    @Test
    public void singleTermsWithoutActivityFailInsteadOfThrowing() throws Exception {
        SessionTest.create(activity);
        ActivityManager.getInstance().setActivity(null);
        try {
            TermsOfService.show("tos_ko", new com.zalvovan.uiview.TermsListener() {
                @Override
                public void onOpened() {
                }

                @Override
                public void onClosed(int resultCode, String resultMessage, Map<String, Boolean> data) {
                }

                @Override
                public void onFailed(int failCode, String description, Object parameters) {
                    NativeCalls.record("TermsListener.onFailed", failCode);
                }
            });
            heard("TermsListener.onFailed(-5102003)");
        } finally {
            ActivityManager.getInstance().setActivity(activity);
        }
    }
}
