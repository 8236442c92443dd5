package com.zalvovan.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.Auth;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.auth.Credential;
import com.zalvovan.base.PlatformDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * The channels a player can link, by name: each with the auth server's channel code, the key under
 * which the server lists the player's user of it ("facebookKey") and the sign-in that tells which
 * user of it is signed in on this device (the channel SDK's current login). Connecting links that
 * user to the current player through Auth; a user that belongs to another player asks the game to
 * choose (327682), and choosing LoadChannelConnection loads that player.
 */
public class ChannelManager {
    private static final String TAG = "ChannelManager";
    private static final ChannelManager instance = new ChannelManager();

    /** The channel's user signed in on this device, with the proof of it for the auth server ("userId" and a token), or null. */
    interface SignIn {
        Map<String, Object> get(Context context);
    }

    public static class Channel {
        private final String code;
        private final String name;
        private final String idKey;
        private final SignIn signIn;

        Channel(String code, String name, String idKey, SignIn signIn) {
            this.code = code;
            this.name = name;
            this.idKey = idKey;
            this.signIn = signIn;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getIdKey() {
            return idKey;
        }
    }

    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean working;
    /** The credential of the last connect that asked for a choice. */
    private Credential pending;

    private ChannelManager() {
        add(new Channel("1", "Facebook", "facebookKey", ChannelManager::facebook));
        add(new Channel("2", "GooglePlus", "googleKey", ChannelManager::google));
        // No sign-in of these on Android.
        add(new Channel("3", "GameCenter", null, null));
        add(new Channel("4", "EveryZalvovan", null, null));
        add(new Channel("5", "EmailAuth", "mailUserKey", ChannelManager::email));
    }

    public static ChannelManager getInstance() {
        return instance;
    }

    private void add(Channel channel) {
        channels.put(channel.name, channel);
    }

    public Set<String> getChannelKeys() {
        return channels.keySet();
    }

    public Channel getChannel(String key) {
        return channels.get(key);
    }

    /** The id of the channel's user signed in on this device, or "". */
    public String getChannelID(String name) {
        Channel channel = channels.get(name);
        Map<String, Object> user = channel == null || channel.signIn == null ? null : channel.signIn.get(context());
        return user == null ? "" : (String) user.get("userId");
    }

    private static Map<String, Object> facebook(Context context) {
        AccessToken token = FacebookSdk.isInitialized() ? AccessToken.getCurrentAccessToken() : null;
        return token == null || token.isExpired() ? null : user(token.getUserId(), "accessToken", token.getToken());
    }

    private static Map<String, Object> google(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account == null || account.getId() == null ? null : user(account.getId(), "idToken", account.getIdToken());
    }

    /** The email sign-in's login, which the email-auth page stores under its own names (userKey, accessToken, ...). */
    private static Map<String, Object> email(Context context) {
        String userKey = AuthDataManager.INSTANCE.getString(context, "userKey");
        return userKey == null || userKey.isEmpty() ? null
                : user(userKey, "accessToken", AuthDataManager.INSTANCE.getString(context, "accessToken"));
    }

    private static Map<String, Object> user(String userId, String tokenName, String token) {
        Map<String, Object> user = new HashMap<>();
        user.put("userId", userId);
        if (token != null) user.put(tokenName, token);
        return user;
    }

    public void connect(String name, final Session.ConnectToChannelListener listener) {
        final List<Session.ChannelConnectOption> options = new ArrayList<>();
        final Context context = context();
        Channel channel = channels.get(name);
        if (working) {
            answer(() -> listener.onConnect(new Result(196614, "A channel job is already running."), options));
            return;
        }
        if (channel == null || channel.signIn == null) {
            answer(() -> listener.onConnect(new Result(196610, "There is no sign-in of channel " + name + " here."), options));
            return;
        }
        Map<String, Object> user = channel.signIn.get(context);
        if (user == null) {
            answer(() -> listener.onConnect(new Result(131073, "No " + name + " user signed in."), options));
            return;
        }
        final Credential credential = new Credential(Integer.parseInt(channel.code), channel.idKey, (String) user.get("userId"), user);
        final Auth auth = new Auth();
        working = true;
        auth.fetchLinkedStateWithCredential(context, credential, (result, linkedState, player) -> {
            switch (linkedState) {
                case LINK_CURRENT_PLAYER:
                    auth.linkWithCredential(context, credential, linkResult -> {
                        working = false;
                        answer(() -> listener.onConnect(toSessionResult(linkResult), options));
                    });
                    return;
                case LOAD_EXIST_PLAYER:
                case LOAD_NEW_PLAYER:
                    pending = credential;
                    String playerID = player.getPlayerID() == null ? "" : player.getPlayerID();
                    options.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.LoadChannelConnection, playerID));
                    options.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.Cancel, null));
                    result = new Result(327682, "The " + name + " user is not this player's : " + linkedState);
                    break;
                default:
                    break;
            }
            working = false;
            Result sessionResult = toSessionResult(result);
            answer(() -> listener.onConnect(sessionResult, options));
        });
    }

    /** Cancel keeps the current player; LoadChannelConnection loads the player of the last connect's user. */
    public void select(Session.ChannelConnectOption option, Session.SelectChannelConnectOptionListener selectListener) {
        // ChannelConnect selects Cancel with no listener.
        final Session.SelectChannelConnectOptionListener listener = selectListener != null ? selectListener
                : result -> Log.d(TAG, "select " + option.getType() + " : " + result);
        if (option.getType() == Session.ChannelConnectOptionType.Cancel) {
            pending = null;
            answer(() -> listener.onSelect(new Result(0, "The current player is kept.")));
        } else if (working) {
            answer(() -> listener.onSelect(new Result(196614, "A channel job is already running.")));
        } else if (pending == null) {
            answer(() -> listener.onSelect(new Result(196610, "No connect waits for a choice.")));
        } else {
            Credential credential = pending;
            pending = null;
            working = true;
            new Auth().loadWithCredential(context(), credential, loadResult -> {
                working = false;
                answer(() -> listener.onSelect(toSessionResult(loadResult)));
            });
        }
    }

    /** Unlinks the player's user of the channel on the auth server and forgets it here. */
    public void disconnect(final String name, final Session.DisconnectFromChannelListener listener) {
        final Context context = context();
        final Channel channel = channels.get(name);
        String playerID = AuthDataManager.INSTANCE.getPlayerID(context);
        String gameToken = AuthDataManager.INSTANCE.getGameToken(context);
        if (working) {
            answer(() -> listener.onDisconnect(new Result(196614, "A channel job is already running.")));
            return;
        }
        if (channel == null || channel.idKey == null) {
            answer(() -> listener.onDisconnect(new Result(196610, "There is no channel " + name + " to disconnect.")));
            return;
        }
        if (gameToken == null) {
            answer(() -> listener.onDisconnect(new Result(196609, "'gameToken' is null or empty")));
            return;
        }
        working = true;
        ChannelNetwork.INSTANCE.deleteChannel(PlatformDetails.INSTANCE.getGateWayUrl(), Configuration.getGameCode(), playerID,
                gameToken, Integer.parseInt(channel.code), (result, json) -> {
                    working = false;
                    if (result.isSuccess()) {
                        Map<String, String> linked = AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(context);
                        Map<String, String> left = linked == null ? new HashMap<>() : new HashMap<>(linked);
                        left.remove(channel.idKey);
                        AuthDataManager.INSTANCE.setConnectedChannelsByAuthServer(context, left);
                    } else if (result.getCode() == 65538) {
                        // The server's own error code reaches the game as the detail.
                        result = new Result(65538, json.optInt("errorCode"), json.optString("errorMessage", result.getMessage()));
                    }
                    Result disconnectResult = result;
                    answer(() -> listener.onDisconnect(disconnectResult));
                    return Unit.INSTANCE;
                });
    }

    /** Auth reports a failed request as 1048580; the game knows it as a network error. */
    private static Result toSessionResult(Result result) {
        return result.getCode() == 1048580 ? new Result(65539, result.getDetailCode(), result.getMessage()) : result;
    }

    private void answer(Runnable callback) {
        handler.post(callback);
    }

    private static Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }
}
