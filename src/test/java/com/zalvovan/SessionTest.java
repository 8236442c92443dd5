package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;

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

    /** The arguments of the bridge's native callback, once it has come. */
    public static Object[] awaitNative(String name) throws InterruptedException {
        for (int i = 0; i < 1000 && NativeCalls.last(name) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return NativeCalls.last(name);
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
    public void resetGivesNewPlayerWithoutToken() throws Exception {
        create(activity);
        signIn();
        String before = Session.getInstance().getPlayerID();
        Session.getInstance().resetSession();
        assertNotEquals(before, Session.getInstance().getPlayerID());
        assertNull(Session.getInstance().getGameToken());
    }
}
