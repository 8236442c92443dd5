package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private Session session;
    private final List<Session.ChannelConnectOption> options = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SessionTest.create(activity);
        session = Session.getInstance();
        session.resetSession();
        SessionTest.signIn();
    }

    private Result connect(String channel) throws InterruptedException {
        Result[] box = new Result[1];
        session.connectToChannel(channel, (r, list) -> {
            options.clear();
            options.addAll(list);
            box[0] = r;
        });
        return SessionTest.await(box);
    }

    private Result select(Session.ChannelConnectOptionType type) throws InterruptedException {
        Result[] box = new Result[1];
        for (Session.ChannelConnectOption o : options) if (o.getType() == type) session.selectChannelConnectOption(o, r -> box[0] = r);
        return SessionTest.await(box);
    }

    private String linked(String key) throws Exception {
        return new JSONObject(session.getConnectedChannelsByAuthServer()).optString(key);
    }

    @Test
    public void connectLinksTheFacebookUserAndDisconnectUnlinksIt() throws Exception {
        String user = UUID.randomUUID().toString();
        Host.logInFacebook(user);
        assertTrue(connect("Facebook").isSuccess());
        assertEquals(user, session.getChannelID("Facebook"));
        assertEquals(user, linked("facebook"));

        Result[] box = new Result[1];
        session.disconnectFromChannel("Facebook", r -> box[0] = r);
        assertTrue(SessionTest.await(box).isSuccess());
        assertEquals("", linked("facebook"));
        box[0] = null;
        session.disconnectFromChannel("Facebook", r -> box[0] = r);
        assertEquals(404, SessionTest.await(box).getDetailCode());
    }

    @Test
    public void userOfAnotherPlayerGivesTheChoiceToKeepOrLoadThatPlayer() throws Exception {
        String user = UUID.randomUUID().toString();
        Host.logInFacebook(user);
        connect("Facebook");
        String first = session.getPlayerID();
        session.resetSession();
        SessionTest.signIn();
        String second = session.getPlayerID();

        assertEquals(327682, connect("Facebook").getCode());
        assertEquals(Session.ChannelConnectOptionType.LoadChannelConnection, options.get(0).getType());
        assertEquals(first, options.get(0).getPlayerID());
        assertEquals(Session.ChannelConnectOptionType.Cancel, options.get(1).getType());
        assertTrue(select(Session.ChannelConnectOptionType.Cancel).isSuccess());
        assertEquals(second, session.getPlayerID());

        String token = session.getGameToken();
        assertEquals(327682, connect("Facebook").getCode());
        assertTrue(select(Session.ChannelConnectOptionType.LoadChannelConnection).isSuccess());
        assertEquals(first, session.getPlayerID());
        assertNotEquals(token, session.getGameToken());
        assertEquals(user, linked("facebook"));
    }

    @Test
    public void busyNoUserOrNoSignInAreErrorCodes() throws Exception {
        Host.logInFacebook(UUID.randomUUID().toString());
        Result[] first = new Result[1];
        session.connectToChannel("Facebook", (r, list) -> first[0] = r);
        assertEquals(196614, connect("Facebook").getCode());
        assertTrue(options.isEmpty());
        assertTrue(SessionTest.await(first).isSuccess());

        assertEquals(131073, connect("GooglePlus").getCode());
        assertEquals(196610, connect("GameCenter").getCode());
    }
}
