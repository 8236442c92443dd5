package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.AppEvents;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.auth.Auth;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.log.impl.AppOpenLogManager;
import com.zalvovan.log.impl.LogManager;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.profile.ProfileImpl;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.WebViewPlugin;
import com.zalvovan.util.Utils;

import net.zalvovan.m.billing.raven.refer.IAP;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;

/**
 * The session behind the Session facade: its status and queue, the player's state (held by
 * AuthDataManager), the gateway's constants (held by PlatformDetails) and the SDK's parts, which hear
 * the session's events, the game's lifecycle and their deep links.
 */
public class SessionImpl {
    private static final String TAG = "SessionImpl";
    private static final SessionImpl instance = new SessionImpl();

    /** What an asynchronous session call answers with. */
    public interface ResultListener {
        void onResult(Result result);
    }

    private volatile SessionStatus status = SessionStatus.NONE;
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final List<IRequest> parts = new ArrayList<>();
    private final Map<String, IDeepLink> deepLinkParts = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean partsRegistered;

    public static SessionImpl getInstance() {
        return instance;
    }

    /** The SDK's parts, created and held by the session; each IUIView gets its own range of view locations. */
    private void registerParts() {
        if (partsRegistered) return;
        partsRegistered = true;
        register(WebViewPlugin.getInstance(), "nmwebview");
        register(TermsOfService.getInstance(), "termsofservice");
        register(ProfileImpl.getInstance(), null);
        register(IAP.getInstance(), "iap");
        AuthDataManager.INSTANCE.setSessionEventListener(event -> {
            for (IRequest part : parts) part.onUpdatedSession(event);
        });
    }

    private void register(IRequest part, String deepLinkAuthority) {
        if (part instanceof IUIView) {
            int uiViews = 0;
            for (IRequest p : parts) if (p instanceof IUIView) uiViews++;
            // The kits' locations: 10001 on for the web views (the notice's 10001, 10002), 11001 on for
            // the terms (the billing part's deep links show the buy limit at 11004).
            ((IUIView) part).setLocation(10001 + uiViews * 1000, 0);
        }
        parts.add(part);
        if (deepLinkAuthority != null && part instanceof IDeepLink) {
            deepLinkParts.put(deepLinkAuthority, (IDeepLink) part);
        }
    }

    /** Creates (or creates again) the session for the game's activity. */
    public void create(Activity activity, ResultListener listener) {
        ActivityManager.getInstance().setActivity(activity);
        Context context = ActivityManager.getInstance().getApplicationContext();

        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        configuration.initWithXml();
        configuration.disableUseLogIfRealZone();
        configuration.disableUsePushIfNChina();
        configuration.setDefaultLanguage();
        configuration.checkDynamicConfiguration();
        AppOpenLogManager.INSTANCE.sendAppOpenLog();

        if (AuthDataManager.INSTANCE.getPlayerID(context) == null || AuthDataManager.INSTANCE.getDeviceKey(context) == null) {
            Map<String, Object> ids = new HashMap<>();
            ids.put(AuthDataManager.KEY_PLAYER_ID, newId());
            ids.put(AuthDataManager.KEY_DEVICE_KEY, newId());
            AuthDataManager.INSTANCE.set(context, ids);
        }
        AuthDataManager.INSTANCE.addCreatedSessionCount(context);

        registerParts();
        initialize(true, listener);
    }

    /** Loads the gateway's constants; the status moves to INITIALIZED on success, and the queue drains. */
    public void initialize() {
        initialize(false, null);
    }

    /** On a new session the parts hear onCreatedSession once the constants are loaded (or failed). */
    private void initialize(final boolean created, final ResultListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        status = SessionStatus.INITIALIZING;
        PlatformDetails.Configuration configuration = new PlatformDetails.Configuration(
                Configuration.getGameCode(), Configuration.getZone(), Configuration.getSDKVersion(), Configuration.getSDKType());
        PlatformDetails.INSTANCE.initialize(context, configuration, new PlatformDetails.InitializeListener() {
            @Override
            public void onGet(Result result) {
                status = result.isSuccess() ? SessionStatus.INITIALIZED : SessionStatus.NONE;
                if (created) {
                    for (IRequest part : parts) part.onCreatedSession();
                }
                if (result.isSuccess()) {
                    for (IRequest part : parts) part.onInitializedSession();
                    LogManager.getInstance().onInitializedSession(context);
                }
                Runnable queued;
                while ((queued = queue.poll()) != null) queued.run();
                if (listener != null) listener.onResult(result);
            }

            @Override
            public void onRefreshed(Result result) {
                Log.d(TAG, "constants refreshed : " + result);
            }
        });
    }

    /** Signs the player in: the token, region, joined country and channels are stored, then the parts hear of it. */
    public void signIn(final ResultListener listener) {
        if (status == SessionStatus.INITIALIZING) {
            queue.add(() -> signIn(listener));
            return;
        }
        if (status != SessionStatus.INITIALIZED) {
            answer(listener, new Result(-101104, "The session is not initialized. Create the session again."));
            return;
        }
        final Context context = ActivityManager.getInstance().getApplicationContext();
        final Auth auth = new Auth();
        Utils.getAdvertisingId(context, advertisingId -> auth.signIn(
                Configuration.getGameCode(), getPlayerID(), AuthDataManager.INSTANCE.getDeviceKey(context),
                Utils.getAndroidID(context), getCountryCode() == null ? "" : getCountryCode(), advertisingId,
                (result, gameToken, player, cipherKeyList) -> {
                    onSignIn(context, auth, result, gameToken, player, cipherKeyList, listener);
                    return Unit.INSTANCE;
                }));
    }

    private void onSignIn(Context context, Auth auth, Result result, String gameToken, JSONObject player,
                          JSONArray cipherKeyList, ResultListener listener) {
        if (!result.isSuccess()) {
            // The server's own error codes reach the game as 65538 with the server's code as detail.
            if (result.getCode() == 1048577 || result.getCode() == 1048579) {
                result = new Result(65538, result.getDetailCode(), result.getMessage());
            }
            answer(listener, result);
            return;
        }
        Map<String, Object> values = new HashMap<>();
        values.put(AuthDataManager.KEY_GAME_TOKEN, gameToken);
        values.put(AuthDataManager.KEY_REGION, player.optString("gameRegion", null));
        values.put(AuthDataManager.KEY_JOINED_COUNTRY_CODE, player.optString("joinedCountryCode", null));
        values.put(AuthDataManager.KEY_CIPHER_KEY_LIST, cipherKeyList);
        values.put(AuthDataManager.KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER, auth.makeConnectedChannelsFromPlayer(player));
        AuthDataManager.INSTANCE.set(context, values);
        AuthDataManager.INSTANCE.sendSessionEvent(AuthDataManager.SESSION_EVENT_SIGNIN);
        for (IRequest part : parts) part.onSignedSession();
        answer(listener, result);
    }

    /** Forgets the player: a new player id and device key, no token, world or channels. */
    public void reset() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        Map<String, Object> values = new HashMap<>();
        values.put(AuthDataManager.KEY_PLAYER_ID, newId());
        values.put(AuthDataManager.KEY_DEVICE_KEY, newId());
        values.put(AuthDataManager.KEY_GAME_TOKEN, null);
        values.put(AuthDataManager.KEY_REGION, null);
        values.put(AuthDataManager.KEY_JOINED_COUNTRY_CODE, null);
        values.put(AuthDataManager.KEY_WORLD_ID, null);
        values.put(AuthDataManager.KEY_CIPHER_KEY_LIST, null);
        values.put(AuthDataManager.KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER, null);
        AuthDataManager.INSTANCE.set(context, values);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    private void answer(final ResultListener listener, final Result result) {
        Log.d(TAG, String.valueOf(result));
        handler.post(() -> listener.onResult(result));
    }

    public SessionStatus getStatus() {
        return status;
    }

    public Queue<Runnable> getQueue() {
        return queue;
    }

    /** A constant from the gateway: null before the constants load, "" for an unknown key. */
    public String getUrl(String key) {
        return PlatformDetails.INSTANCE.get(key);
    }

    private Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    public String getPlayerID() {
        Context context = context();
        return context == null ? null : AuthDataManager.INSTANCE.getPlayerID(context);
    }

    public String getGameToken() {
        Context context = context();
        return context == null ? null : AuthDataManager.INSTANCE.getGameToken(context);
    }

    public String getJoinedCountryCode() {
        Context context = context();
        return context == null ? null : AuthDataManager.INSTANCE.getJoinedCountryCode(context);
    }

    public String getRegion() {
        Context context = context();
        return context == null ? null : AuthDataManager.INSTANCE.getRegion(context);
    }

    public String getWorld() {
        Context context = context();
        return context == null ? null : AuthDataManager.INSTANCE.getWorldID(context);
    }

    public void setWorld(String world) {
        AuthDataManager.INSTANCE.setWorldID(context(), world);
    }

    public String getCountryCode() {
        Context context = context();
        return context == null ? null : PlatformDetails.INSTANCE.getCountryCode(context);
    }

    public String getClientIP() {
        Context context = context();
        return context == null ? null : PlatformDetails.INSTANCE.getClientIP(context);
    }

    /** The channels the auth server links to the player, keyed by channel ("google", "facebook", "mailUser"). */
    public String getConnectedChannelsByAuthServer() {
        Context context = context();
        Map<String, String> channels = context == null ? null : AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(context);
        JSONObject json = new JSONObject();
        if (channels != null) {
            try {
                for (Map.Entry<String, String> e : channels.entrySet()) json.put(e.getKey().replace("Key", ""), e.getValue());
            } catch (Exception e) {
                Log.w(TAG, String.valueOf(e));
            }
        }
        return json.toString();
    }

    /** The cookies that the SDK's web pages get. */
    public Map<String, String> getCommonCookies() {
        Map<String, String> cookies = new LinkedHashMap<>();
        cookies.put("gameCode", Configuration.getGameCode());
        cookies.put("playerId", getPlayerID());
        cookies.put("gameToken", getGameToken());
        cookies.put("region", getRegion());
        cookies.put("countryCode", getCountryCode());
        cookies.put("joinedCountryCode", getJoinedCountryCode());
        cookies.put("worldId", getWorld());
        cookies.put("languageCode", Configuration.getLanguage().getValue());
        return cookies;
    }

    /** The common cookies and the character, for the promotion and notice pages. */
    public Map<String, String> getCookieForPromotionView() {
        Map<String, String> cookies = getCommonCookies();
        cookies.put("characterId", NetworkExtensionCache.getInstance().get("NMCharacterID"));
        return cookies;
    }

    /** A deep link of the game's scheme goes to the part its authority names, else to the game's AppEvents. */
    public void onNewIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !("nm" + Configuration.getGameCode()).equalsIgnoreCase(uri.getScheme())) return;
        IDeepLink part = deepLinkParts.get(uri.getAuthority());
        if (part != null) {
            part.onDeepLink(uri);
        } else {
            AppEvents.onDeepLink(uri);
        }
    }

    public void onResume() {
        for (IRequest part : parts) part.onResume();
    }

    public void onPause() {
        for (IRequest part : parts) part.onPause();
    }

    public void onStop() {
        for (IRequest part : parts) part.onStop();
    }

    public void onDestroy() {
        for (IRequest part : parts) part.onDestroy();
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        for (IRequest part : parts) part.onConfigurationChanged(newConfig);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IRequest part : parts) part.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IRequest part : parts) part.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
