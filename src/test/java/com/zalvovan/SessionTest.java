package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    public static Result await(Result[] box) throws InterruptedException {
        for (int i = 0; i < 1000 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return box[0];
    }

    public static Result create(Activity activity) throws InterruptedException {
        Result[] box = new Result[1];
        Session.createSession(activity, r -> box[0] = r);
        return await(box);
    }

    public static Result signIn() throws InterruptedException {
        Result[] box = new Result[1];
        Session.getInstance().signIn(r -> box[0] = r);
        return await(box);
    }

    @Test
    public void createThenSignInGivesTokenAndJoinedCountry() throws Exception {
        assertTrue(create(activity).isSuccess());
        Session session = Session.getInstance();
        assertTrue(session.getPlayerID().matches("[0-9A-Z]{32}"));
        assertEquals("KR", session.getCountryCode());
        assertEquals("Seoul", PlatformDetails.INSTANCE.getCity(activity));
        assertEquals("127.0.0.1", session.getIPAddress());

        assertTrue(signIn().isSuccess());
        assertEquals(36, session.getGameToken().length());
        assertEquals("KR", session.getJoinedCountryCode());
    }

    @Test
    public void deviceKeyOfAnotherPlayerGivesServerCodeUnder65538() throws Exception {
        create(activity);
        assertTrue(signIn().isSuccess());
        AuthDataManager.INSTANCE.setDeviceKey(activity, "0123456789ABCDEF0123456789ABCDEF");
        Result result = signIn();
        assertEquals(65538, result.getCode());
        assertEquals(1008, result.getDetailCode());
    }

    @Test
    public void resetGivesNewPlayerWithoutToken() throws Exception {
        create(activity);
        signIn();
        String before = Session.getInstance().getPlayerID();
        Session.getInstance().resetSession();
        assertNotEquals(before, Session.getInstance().getPlayerID());
        assertNull(Session.getInstance().getGameToken());
    }

    @Test
    public void unreachableGatewayFailsCreateThenSignInAsksForANewSession() throws Exception {
        for (java.lang.reflect.Method m : PlatformDetails.class.getDeclaredMethods()) {
            if (m.getName().startsWith("setGateWayUrlForTest")) m.invoke(PlatformDetails.INSTANCE, "http://127.0.0.1:1");
        }
        try {
            assertEquals(65539, create(activity).getCode());
            assertEquals(-101104, signIn().getCode());
        } finally {
            Host.start();
        }
    }

    @Test
    public void gameDeepLinksGoToRewardOrDeepLinkListener() throws Exception {
        create(activity);
        StringBuilder heard = new StringBuilder();
        AppEvents.setRewardListener(() -> heard.append("reward;"));
        AppEvents.setDeepLinkListener(uri -> heard.append(uri.getPath()).append(';'));
        String scheme = "nm" + Configuration.getGameCode();
        Session.getInstance().onNewIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(scheme + "://app.event.manager/reward")));
        Session.getInstance().onNewIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(scheme + "://game/coppa/resetsession")));
        Session.getInstance().onNewIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("other://game/reward")));
        assertEquals("reward;/coppa/resetsession;", heard.toString());
    }
}
