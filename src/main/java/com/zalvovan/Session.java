package com.zalvovan;

import android.app.Activity;
import android.content.Intent;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

/**
 * The game's session: created once per zone by createSession, then signed in. Its player, token and
 * country are kept across launches; the parts of the SDK hear its events.
 */
public class Session {
    public interface CreateSessionListener {
        void onComplete(Result result);
    }

    public interface SignInListener {
        void onSignIn(Result result);
    }

    private static Session instance;

    private final SessionImpl impl = SessionImpl.getInstance();

    /** The session, or null before createSession. */
    public static Session getInstance() {
        return instance;
    }

    public static void createSession(Activity activity, final CreateSessionListener listener) {
        if (instance == null) instance = new Session();
        instance.impl.create(activity, result -> {
            if (listener != null) listener.onComplete(result);
        });
    }

    public void signIn(final SignInListener listener) {
        impl.signIn(result -> {
            if (listener != null) listener.onSignIn(result);
        });
    }

    public void resetSession() {
        impl.reset();
    }

    public String getPlayerID() {
        return impl.getPlayerID();
    }

    public String getGameToken() {
        return impl.getGameToken();
    }

    public String getJoinedCountryCode() {
        return impl.getJoinedCountryCode();
    }

    public String getCountryCode() {
        return impl.getCountryCode();
    }

    public String getIPAddress() {
        return impl.getClientIP();
    }

    public String getWorld() {
        return impl.getWorld();
    }

    public void setWorld(String world) {
        impl.setWorld(world);
    }

    /** JSON of the channels the auth server links to the player ("google", "facebook", "mailUser"); "{}" for none. */
    public String getConnectedChannelsByAuthServer() {
        return impl.getConnectedChannelsByAuthServer();
    }

    public void onPause() {
        impl.onPause();
    }

    public void onResume() {
        impl.onResume();
    }

    public void onStop() {
        impl.onStop();
    }

    public void onDestroy() {
        impl.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        impl.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        impl.onNewIntent(intent);
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        impl.onConfigurationChanged(newConfig);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        impl.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
