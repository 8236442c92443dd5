package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.emailauth.R;
import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;
import com.zalvovan.example.ReviewEmailHost;
import com.zalvovan.example.WebViewHost;
import com.zalvovan.marvelfr.PluginZalvovanSJava;
import com.zalvovan.server.PlatformServer;
import com.zalvovan.uiview.GameReview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReviewEmailTest {
    private PlatformServer server;
    private Activity activity;
    private final List<Object> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SessionTest.create(activity);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The view events the bridge gave the game, in order. */
    private static String viewEvents() {
        return NativeCalls.all().stream().filter(c -> c.name.endsWith(".nativeOnViewOpened")).map(c -> c.args[0]).collect(Collectors.toList()).toString();
    }

    /** The n-th thing heard (from 1), once heard. */
    private Object await(int n) throws InterruptedException {
        until(() -> heard.size() >= n);
        return heard.get(n - 1);
    }

    /** Runs the action; shows its page or dialog (the view of that id), else answers the n-th thing heard. */
    private int execute(int action, int viewId, int n) throws InterruptedException {
        Request request = new Request();
        request.action = action;
        request.callback = heard::add;
        EmailAuth.execute(request);
        if (n > 0) return ((Response) await(n)).resultCode;
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return 0;
    }

    @Test
    public void reviewOpensTheOpinionPageThatItsCloseLinkOrResultPageCloses() throws Exception {
        SessionTest.signIn();
        NativeCalls.clear();
        PluginZalvovanSJava.ShowReviewView();
        until(() -> viewEvents().equals("[2]"));
        assertEquals(server.url() + "/review/marvelfr", WebViewHost.shownUrl());
        assertTrue(WebViewHost.follow("nmmarvelfr://nmwebview/closereview"));
        until(() -> viewEvents().equals("[2, 1]"));

        PluginZalvovanSJava.ShowReviewView();
        until(() -> viewEvents().equals("[2, 1, 2]"));
        ReviewEmailHost.sendReview(5);
        until(() -> viewEvents().equals("[2, 1, 2, 1]"));
    }

    @Test
    public void emailOptionSignsInStoringTheChannelsLoginOrTheBackButtonCancels() throws Exception {
        SessionTest.signIn();
        execute(22, R.id.nm_email_auth_webview, 0);
        Uri page = Uri.parse(WebViewHost.shownUrl());
        assertEquals(server.url() + "/emailauth", page.buildUpon().clearQuery().build().toString());
        assertEquals(Session.getInstance().getGameToken(), page.getQueryParameter("gameToken"));
        ReviewEmailHost.tap("back");
        assertEquals(-1, ((Response) await(1)).resultCode);

        execute(22, R.id.nm_email_auth_webview, 0);
        Uri link = Uri.parse(ReviewEmailHost.signInByEmail("player@example.org"));
        assertEquals(0, ((Response) await(2)).resultCode);
        assertEquals(link.getQueryParameter("accessToken"), AuthDataManager.INSTANCE.getString(activity, "accessToken"));
        assertEquals(link.getQueryParameter("userKey"), Session.getInstance().getChannelID("EmailAuth"));
    }

    @Test
    public void failedEmailSignInKeepsThePageOpenAfterItsInProgressView() throws Exception {
        SessionTest.signIn();
        execute(22, R.id.nm_email_auth_webview, 0);
        WebViewHost.follow("nmmarvelfr://nmwebview/inprogress");
        View inProgress = ShadowDialog.getLatestDialog().findViewById(R.id.nm_email_auth_inprogress_frame);
        assertEquals(View.VISIBLE, inProgress.getVisibility());
        assertTrue(WebViewHost.follow("nmmarvelfr://nmwebview/authenticate?loginType=1&resultCode=400"));
        assertEquals(View.GONE, inProgress.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.emptyList(), heard);
        ReviewEmailHost.pressBack();
        assertEquals(-1, ((Response) await(1)).resultCode);
    }

    @Test
    public void recoveryShowsThePlayersAddressConfirmAnswers0CloseOrBackMinus1() throws Exception {
        SessionTest.signIn();
        execute(22, R.id.nm_email_auth_webview, 0);
        ReviewEmailHost.signInByEmail("keeper@example.org");
        await(1);
        execute(23, R.id.nm_email_auth_recovery_confirm, 0);
        assertEquals("\"keeper@example.org\"", ReviewEmailHost.recoveryAddress());
        ReviewEmailHost.tap("recovery_confirm");
        assertEquals(0, ((Response) await(2)).resultCode);
        execute(23, R.id.nm_email_auth_recovery_close, 0);
        ReviewEmailHost.tap("recovery_close");
        assertEquals(-1, ((Response) await(3)).resultCode);
        execute(23, R.id.nm_email_auth_recovery_close, 0);
        ReviewEmailHost.pressBack();
        assertEquals(-1, ((Response) await(4)).resultCode);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recoveryFailsWithoutSignInOrWithATokenTheServerRefuses() throws Exception {
        Session.getInstance().resetSession();
        assertEquals(-6500001, execute(23, 0, 1));
        SessionTest.signIn();
        AuthDataManager.INSTANCE.set(activity, Collections.singletonMap(AuthDataManager.KEY_GAME_TOKEN, "expired"));
        assertEquals(-6500013, execute(23, 0, 2));
    }
}
