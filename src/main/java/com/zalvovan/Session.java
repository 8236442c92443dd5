package com.zalvovan;

import android.app.Activity;
import android.content.Intent;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;

import java.util.List;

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

    /** The options list is never null: it holds the choices when the result is 327682, else nothing. */
    public interface ConnectToChannelListener {
        void onConnect(Result result, List<ChannelConnectOption> options);
    }

    public interface SelectChannelConnectOptionListener {
        void onSelect(Result result);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }

    /** The game's choices when a channel's user belongs to another player; the game passes the values back. */
    public enum ChannelConnectOptionType {
        Cancel(0),
        LoadChannelConnection(1);

        private final int value;

        ChannelConnectOptionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** A choice after a connect: load the player that the channel's user belongs to, or keep the current one. */
    public static class ChannelConnectOption {
        private final ChannelConnectOptionType type;
        private final String playerID;

        public ChannelConnectOption(ChannelConnectOptionType type, String playerID) {
            this.type = type;
            this.playerID = playerID;
        }

        public ChannelConnectOptionType getType() {
            return type;
        }

        public String getPlayerID() {
            return playerID;
        }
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

    /** Links the channel's user signed in on this device ("Facebook", "GooglePlus", "EmailAuth", ...) to the player. */
    public void connectToChannel(String channel, ConnectToChannelListener listener) {
        ChannelManager.getInstance().connect(channel, listener);
    }

    public void selectChannelConnectOption(ChannelConnectOption option, SelectChannelConnectOptionListener listener) {
        ChannelManager.getInstance().select(option, listener);
    }

    public void disconnectFromChannel(String channel, DisconnectFromChannelListener listener) {
        ChannelManager.getInstance().disconnect(channel, listener);
    }

    /** The id of the channel's user signed in on this device, or "". */
    public String getChannelID(String channel) {
        return ChannelManager.getInstance().getChannelID(channel);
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
