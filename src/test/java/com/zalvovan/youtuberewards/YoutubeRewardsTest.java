package com.zalvovan.youtuberewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrivel.ue4.GameActivity;
import com.google.android.gms.games.Games;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.SessionTest;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;
import com.zalvovan.marvelfr.PluginZalvovanSJava;
import com.zalvovan.server.PlatformServer;
import com.zalvovan.server.YoutubeRewardPaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class YoutubeRewardsTest {
    private PlatformServer server;
    private boolean rewarded;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        SessionTest.create(Robolectric.buildActivity(GameActivity.class).setup().get());
        Session.getInstance().resetSession();
        SessionTest.signIn();
        Host.logInGoogle(UUID.randomUUID().toString());
        Games.currentPlayerId = "g" + UUID.randomUUID();
    }

    @After
    public void tearDown() {
        YoutubeRewardPaths.errorStatus = 0;
        YoutubeRewardPaths.proxyPage = null;
        Games.currentPlayerId = null;
        Host.logInGoogle(null);
    }

    private Result check() throws InterruptedException {
        Result[] box = new Result[1];
        YoutubeRewards.getInstance().checkReward((r, isRewarded) -> {
            rewarded = isRewarded;
            box[0] = r;
        });
        return SessionTest.await(box);
    }

    @Test
    public void firstCheckRewardsThePlayerAndLaterOnesDoNot() throws Exception {
        NativeCalls.clear();
        PluginZalvovanSJava.CheckYoutubeReward();
        assertEquals(true, SessionTest.awaitNative("nativeOnCheckYoutubeReward")[0]);
        List<PlatformServer.Request> sent = server.received("/youtube-reward/v1/reward");
        assertEquals(Games.currentPlayerId, sent.get(sent.size() - 1).json().getString("googlePlayGamesId"));

        NativeCalls.clear();
        PluginZalvovanSJava.CheckYoutubeReward();
        assertEquals(false, SessionTest.awaitNative("nativeOnCheckYoutubeReward")[0]);
    }

    @Test
    public void serverErrorAndNonJsonAnswerAreFailures() throws Exception {
        YoutubeRewardPaths.errorStatus = 503;
        Result error = check();
        assertEquals(65538, error.getCode());
        assertEquals(503, error.getHttpStatusCode());

        YoutubeRewardPaths.errorStatus = 0;
        YoutubeRewardPaths.proxyPage = "<html>maintenance</html>";
        Result page = check();
        assertEquals(196613, page.getCode());
        assertEquals(-1501004, page.getDetailCode());
    }

    @Test
    public void failedSignInsAreReportedAndTheNextCheckRuns() throws Exception {
        Games.currentPlayerId = null;
        Result noPlayer = check();
        assertEquals("GOOGLEPLUS_DOMAIN", noPlayer.getDomain());
        assertEquals(-1501205, noPlayer.getDetailCode());

        Host.logInGoogle(null);
        assertEquals(-1501204, check().getDetailCode());

        Host.logInGoogle(UUID.randomUUID().toString());
        Games.currentPlayerId = "g" + UUID.randomUUID();
        assertTrue(check().isSuccess());
        assertTrue(rewarded);
    }

    @Test
    public void checksWhileOneRunsAreAnsweredAlreadyWorking() throws Exception {
        Result[] first = new Result[1];
        List<Result> later = new ArrayList<>();
        YoutubeRewards.getInstance().checkReward((r, isRewarded) -> first[0] = r);
        YoutubeRewards.getInstance().checkReward((r, isRewarded) -> later.add(r));
        YoutubeRewards.getInstance().checkReward((r, isRewarded) -> later.add(r));
        assertEquals(2, later.size());
        assertEquals(-1501102, later.get(1).getDetailCode());
        assertTrue(SessionTest.await(first).isSuccess());
    }
}
