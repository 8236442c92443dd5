package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.Session;
import com.zalvovan.SessionTest;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;
import com.zalvovan.marvelfr.PluginZalvovanSJava;
import com.zalvovan.server.PlatformServer;
import com.zalvovan.server.WebViewPaths;
import com.zalvovan.uiview.contents.CommonWebView;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.GameGuide;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.internal.WebViewDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private PlatformServer server;
    private Activity activity;
    private final Events events = new Events();

    /** What the listener heard, in order. */
    static final class Events implements OnWebViewEventListener {
        final List<WebViewState> states = new CopyOnWriteArrayList<>();
        final List<WebViewResult> results = new CopyOnWriteArrayList<>();

        @Override
        public void onEvent(WebViewState state, WebViewResult result) {
            states.add(state);
            results.add(result);
        }

        /** The result of the n-th event of that state (from 1), once heard. */
        WebViewResult await(WebViewState state, int n) throws InterruptedException {
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                int seen = 0;
                for (int j = 0; j < states.size(); j++) {
                    if (states.get(j) == state && ++seen == n) return results.get(j);
                }
                Thread.sleep(10);
            }
            throw new AssertionError(state + " not heard: " + states + results);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SessionTest.create(activity);
    }

    /** Signs in after the server's state is set: the notice count is fetched at sign-in. */
    private static void signIn() throws InterruptedException {
        assertTrue(SessionTest.signIn().isSuccess());
    }

    private WebViewResult show(Contents contents, WebViewState until) throws InterruptedException {
        WebView.contents(contents).listener(events).show();
        return events.await(until, 1);
    }

    /** The page view of the last dialog shown. */
    private static android.webkit.WebView shownWebView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebViewDialog);
        return find(dialog.getWindow().getDecorView(), android.webkit.WebView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void introNoticeOpensTheListAndTheCloseButtonClosesIt() throws Exception {
        WebViewPaths.addNotice("marvelfr", "Maintenance at 10:00");
        signIn();
        NativeCalls.clear();
        PluginZalvovanSJava.ShowNoticeView(false);
        assertEquals(2, SessionTest.awaitNative("nativeOnViewOpened")[0]);
        assertEquals(server.url() + "/notice/marvelfr/list", shadowOf(shownWebView()).getLastLoadedUrl());

        NativeCalls.clear();
        ShadowDialog.getLatestDialog().findViewById(com.zalvovan.webview.R.id.nm_webview_close).performClick();
        assertEquals(1, SessionTest.awaitNative("nativeOnViewOpened")[0]);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void introNoticeWithNothingToShowFailsNoticeEmpty() throws Exception {
        WebViewPaths.clearNotices("marvelfr");
        signIn();
        NativeCalls.clear();
        PluginZalvovanSJava.ShowNoticeView(false);
        assertEquals(4, SessionTest.awaitNative("nativeOnViewOpened")[0]);
    }

    @Test
    public void gameGuideOpensAtTheMenu() throws Exception {
        signIn();
        show(new GameGuide("12"), WebViewState.OPENED);
        assertEquals(server.url() + "/guide/marvelfr#cont/12", shadowOf(shownWebView()).getLastLoadedUrl());
    }

    @Test
    public void commonWebViewOpensItsUrlAndAnEmptyOneFails() throws Exception {
        signIn();
        show(new CommonWebView(server.url() + "/pages/event"), WebViewState.OPENED);
        assertEquals(server.url() + "/pages/event", shadowOf(shownWebView()).getLastLoadedUrl());
        WebView.contents(new CommonWebView("")).listener(events).show();
        assertEquals(-6505002, events.await(WebViewState.FAILED, 1).getResultCode());
    }

    @Test
    public void forumOpensTheOfficialCafeOrTheGuildThroughTheSignInRedirect() throws Exception {
        WebViewPaths.openCafe("marvelfr", "cafe7");
        signIn();
        show(new Forum.Official(), WebViewState.OPENED);
        Uri official = Uri.parse(shadowOf(shownWebView()).getLastLoadedUrl());
        assertEquals(server.url() + "/oven", official.buildUpon().clearQuery().build().toString());
        assertEquals(server.url() + "/forum/cafe7", official.getQueryParameter("redirect_url"));
        assertEquals(Session.getInstance().getGameToken(), official.getQueryParameter("gameToken"));

        WebView.close();
        WebView.contents(new Forum.Guild("g42")).listener(events).show();
        events.await(WebViewState.OPENED, 2);
        Uri guild = Uri.parse(shadowOf(shownWebView()).getLastLoadedUrl());
        assertEquals(server.url() + "/forum/marvelfr_g42", guild.getQueryParameter("redirect_url"));
    }

    @Test
    public void forumFailsCafeNotExistWithoutOfficialCafeAndSignInFirst() throws Exception {
        WebViewPaths.openCafe("marvelfr", null);
        Session.getInstance().resetSession();
        WebView.contents(new Forum.Official()).listener(events).show();
        assertEquals(-6504001, events.await(WebViewState.FAILED, 1).getResultCode());
        signIn();
        WebView.contents(new Forum.Official()).listener(events).show();
        assertEquals(-6504101, events.await(WebViewState.FAILED, 2).getResultCode());
    }

    @Test
    public void guildDeepLinkWithoutGuildIdShowsTheFailureCode() throws Exception {
        signIn();
        Session.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("nmmarvelfr://nmwebview/show?contents=forum&type=2&guildId=")));
        shadowOf(Looper.getMainLooper()).idle();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.endsWith("[-6504105]"));
    }

    @Test
    public void noticeRunLinkOpensTheStoreOfAGameNotInstalled() throws Exception {
        WebViewPaths.addNotice("marvelfr", "New game");
        WebViewPaths.registerGame("othergame", "com.example.othergame");
        signIn();
        show(new Notice.InGame(), WebViewState.OPENED);
        android.webkit.WebView webView = shownWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "run://othergame?from=notice"));
        Intent store = null;
        for (int i = 0; i < 500 && store == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            store = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertNotNull(store);
        assertEquals("com.example.othergame", store.getData().getQueryParameter("id"));
        assertEquals("utm_source=marvelfr&utm_content=0", store.getData().getQueryParameter("referrer"));
    }

    @Test
    public void nmwebviewShowLinkOpensTheNamedPageOverTheView() throws Exception {
        signIn();
        show(new GameGuide(null), WebViewState.OPENED);
        android.webkit.WebView webView = shownWebView();
        String page = server.url() + "/pages/event";
        // A page that is not on the web opens nothing.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "nmmarvelfr://nmwebview/show?url=" + Uri.encode("file:///android_asset/event.html")));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "nmmarvelfr://nmwebview/show?url=" + Uri.encode(page)));
        events.await(WebViewState.OPENED, 2);
        assertEquals(page, shadowOf(shownWebView()).getLastLoadedUrl());
        assertEquals(2, Collections.frequency(events.states, WebViewState.OPENED));
    }
}
