/*
 * Serves profile, guild, guild-member, extra-value and tag requests through one singleton. execute
 * checks an argument map for a numeric action and returns 1 when the request is accepted, or a
 * negative ErrorCode at once. Actions 5 to 8 read ProfileDataHelper's local store when the cache
 * flag is true. Otherwise they query ProfileNetwork, parse the JSON into maps, store a copy
 * locally and post the result to profileListener on the main thread through responseExecute. Tag
 * calls answer a given listener, or the profile listener when execute starts them. The character
 * ID is kept in a field and mirrored into two extension caches and AuthDataManager, and
 * onCreatedSession must create profileDataHelper before any local read or write works.
 */
package com.zalvovan.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Profile;
import com.zalvovan.Result;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every request path of the plug-in as one instance reached through getInstance. Of the
 * IRequest hooks, only onCreatedSession and onInitializedSession have bodies; the rest are empty.
 */
public class ProfileImpl implements IRequest {

    private static final String TAG = ProfileImpl.class.getName();

    /**
     * Key for the tag endpoint in the session's URL table. Profile, guild and extra-value requests
     * look up a different key in getProfileUrl, so the two groups of calls can resolve to
     * different URLs.
     */
    private final String PROFILE_URL_KEY = "profilesUrl";

    /**
     * Server replies carry an integer errorCode, and only this value counts as success. Readers
     * use optInt with a default of -1, so a reply without errorCode, or with one that cannot be
     * read as a number, is treated as a server error.
     */
    private final int ERROR_CODE_SUCCESS = 0;

    /**
     * Full-string patterns used by Pattern.matches in isValid. They are public, static and not
     * final, so other code can replace them at run time, and each check compiles the pattern
     * afresh. CHARACTER_ID_PATTERN takes 1 to 50 lowercase letters, digits, hyphens and
     * underscores: hero_01-a passes, while Hero fails on the capital letter.
     */
    public static String CHARACTER_ID_PATTERN = "^[0-9a-z-_]{1,50}$";
    /**
     * Exactly 32 digits and capital letters. A lowercase letter fails, and so does a length of 31
     * or 33.
     */
    public static String PLAYER_ID_PATTERN = "^[0-9A-Z]{32}$";
    /**
     * 1 to 10 lowercase letters or digits: w1 passes, while W1 and any 11-character ID fail.
     */
    public static String WORLD_ID_PATTERN = "^[0-9a-z]{1,10}$";
    /**
     * \W adds every non-word character, so spaces, dots and other symbols are allowed. Capital
     * letters are word characters outside the class, so they are not allowed: level.max passes,
     * Level fails. The {1,} makes one character the minimum.
     */
    public static String EXTRA_KEY_PATTERN = "^[0-9a-z_\\W]{1,}$";
    /**
     * Same character set as character IDs, but up to 60 characters long.
     */
    public static String GUILD_ID_PATTERN = "^[0-9a-z-_]{1,60}$";
    /**
     * 3 to 20 letters of either case, or digits. Apart from player IDs, this is the only pattern
     * here that accepts capital letters.
     */
    public static String GAME_CODE_PATTERN = "^[0-9a-zA-Z]{3,20}$";

    /**
     * Tags get no pattern, only isValid's length check in execute action 3. Any non-empty text of
     * up to 60 characters passes, and a 61-character tag returns TAG_IS_INVALID. The public setTag
     * overloads check only for emptiness, not this limit.
     */
    public static int TAG_MAX_LENGTH = 60;


    /**
     * Names under which the current character ID is stored in the network and log extension
     * caches. setCharacterID writes and removeCharacterID removes by these same names, so both
     * must change together.
     */
    private final String NETWORK_CHARACTER_ID_KEY = "NMCharacterID";
    private final String LOG_CHARACTER_ID_KEY = "I_NMCharacterID";


    /**
     * Negative codes returned directly from execute and the request methods. For a required
     * argument, an absent key gives *_IS_NULL. For any argument, a key mapped to null or a value
     * failing its check gives *_IS_INVALID, and a value of the wrong type gives *_IS_NOT_STRING or
     * CACHE_IS_NOT_BOOLEAN. Acceptance returns 1 and an unknown action returns -999; neither value
     * is defined here.
     */
    interface ErrorCode {
        // E00. 공통
        int GAME_TOKEN_IS_NULL_OR_EMPTY = -1;
        int MAP_IS_NULL = -2;// E01. requestProfileDetails
        // E02. playerID
        int PLAYER_ID_IS_NULL = -3;
        int PLAYER_ID_IS_NOT_STRING = -4;
        int PLAYER_ID_IS_INVALID = -5;// E03. guildID
        int GUILD_ID_IS_NULL = -6;
        int GUILD_ID_IS_NOT_STRING = -7;
        int GUILD_ID_IS_INVALID = -8;// E04. extraKey
        int EXTRA_KEY_IS_NULL = -9;
        int EXTRA_KEY_IS_NOT_STRING = -10;
        int EXTRA_KEY_IS_INVALID = -11;// E05. gameCode
        int GAME_CODE_IS_NULL = -12;
        int GAME_CODE_IS_NOT_STRING = -13;
        int GAME_CODE_IS_INVALID = -14;// E06. characterID
        int CHARACTER_ID_IS_NULL = -15;
        int CHARACTER_ID_IS_NOT_STRING = -16;
        int CHARACTER_ID_IS_INVALID = -17;// E07. world
        int WORLD_ID_IS_NULL = -18;
        int WORLD_ID_IS_NOT_STRING = -19;
        int WORLD_ID_IS_INVALID = -20;// E08. Cache
        int CACHE_IS_NULL = -24;
        int CACHE_IS_NOT_BOOLEAN = -25;
        int CACHE_IS_INVALID = -26;// ZT. Tag
        int TAG_IS_NULL = -27;
        int TAG_IS_NOT_STRING = -28;
        int TAG_IS_INVALID = -29;
    }


    /**
     * The single listener that receives every result started through execute. setProfileListener
     * replaces it, and responseExecute drops results while it is null.
     */
    private Profile.ProfileListener profileListener;
    /**
     * Bound to the main looper, so profileListener callbacks run on the main thread whichever
     * thread produced the result.
     */
    private Handler handler;
    /**
     * Local store for cached profiles, guilds, members and extra values. It stays null until
     * onCreatedSession runs. Until then, cache reads answer with an empty map and saves are
     * skipped with a warning.
     */
    private ProfileDataHelper profileDataHelper;

    /**
     * Only the holder class calls this, so the handler is created once and bound to the main
     * looper no matter which thread first calls getInstance.
     */
    private ProfileImpl() {
        handler = new Handler(Looper.getMainLooper());
        android.util.Log.i(TAG, "[Plug-in Version] Profile : 4.7.0.1.2");
    }

    /**
     * Initialization-on-demand holder: the JVM builds instance when getInstance first touches this
     * class, and class initialization runs once even under concurrent first calls.
     */
    private static class ProfileImplHolder {
        static final ProfileImpl instance = new ProfileImpl();
    }

    public static ProfileImpl getInstance() {
        return ProfileImplHolder.instance;
    }

    /**
     * Checks the tag first, then the game token. On either failure the listener is called at once
     * on the caller's thread and no request is sent. The listener is invoked without a null check,
     * so callers must pass one. A valid call sets the tag with no character ID.
     */
    public void setTag(String tag, final Profile.SetTagListener listener) {
        if(TextUtils.isEmpty(tag)){
            Log.e(TAG, "'tag' is null or empty");
            // Empty arguments use 196610 and a missing game token uses 196609, the same codes as
            // the three-argument overload.
            Result result = new Result(196610, "'tag' is null or empty");
            listener.onReceived(result);
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        if(TextUtils.isEmpty(sessionImpl.getGameToken())){
            Log.e(TAG, "'gameToken' is null or empty");
            Result result = new Result(196609, "'gameToken' is null or empty");
            listener.onReceived(result);
            return;
        }
        requestSetTag(tag, null, listener);
    }

    /**
     * Checks run in the order tag, characterID, game token, and only the first failure is
     * reported. For example, tag vip with an empty characterID yields 196610 with the characterID
     * message, whatever the token. A passing call returns right after requestSetTag, so the shared
     * listener call below runs only on failure.
     */
    public void setTag(String tag, String characterID, Profile.SetTagListener listener){
        Result result;
        if(TextUtils.isEmpty(tag)){
            Log.e(TAG, "'tag' is null or empty");
            result = new Result(196610, "'tag' is null or empty");
        }else if(TextUtils.isEmpty(characterID)){
            Log.e(TAG, "'characterID' is null or empty");
            result = new Result(196610, "'characterID' is null or empty");
        }else{
            SessionImpl sessionImpl = SessionImpl.getInstance();
            if (!TextUtils.isEmpty(sessionImpl.getGameToken())) {
                requestSetTag(tag, characterID, listener);
                return;
            }else{
                Log.e(TAG, "'gameToken' is null or empty");
                result = new Result(196609, "'gameToken' is null or empty");
            }
        }
        listener.onReceived(result);

    }

    /**
     * Needs only a game token. Without one, the listener gets 196609 and an empty list rather than
     * null, so callers can iterate the list on every outcome.
     */
    public void requestMyTag(final Profile.RequestMyTagListener listener){
        SessionImpl sessionImpl = SessionImpl.getInstance();
        if(TextUtils.isEmpty(sessionImpl.getGameToken())){
            Log.e(TAG, "'gameToken' is null or empty");
            Result result = new Result(196609, "'gameToken' is null or empty");
            ArrayList<String> tagArray = new ArrayList<>();
            listener.onReceived(result, tagArray);
            return;
        }
        requestGetTag(null, listener);
    }

    /**
     * Same as the one-argument form but for a single character. An empty characterID is rejected
     * with 196610 before the token is checked, and both failures hand over an empty list.
     */
    public void requestMyTag(String characterID, final Profile.RequestMyTagListener listener) {
        Result result;
        ArrayList<String> tagArray;
        if(TextUtils.isEmpty(characterID)){
            Log.e(TAG, "'characterID' is null or empty");
            result = new Result(196610, "'characterID' is null or empty");
            tagArray = new ArrayList<String>();
        }else{

            SessionImpl sessionImpl = SessionImpl.getInstance();
            if (!TextUtils.isEmpty(sessionImpl.getGameToken())) {
                requestGetTag(characterID, listener);
                return;
            }else{
                Log.e(TAG, "'gameToken' is null or empty");
                result = new Result(196609, "'gameToken' is null or empty");
                tagArray = new ArrayList<String>();

            }
        }
        listener.onReceived(result, tagArray);
    }

    /**
     * Shared by requestMyTag and execute action 4. It resolves the tag URL, then sends the app
     * code, the player ID and the optional character ID. Unlike requestSetTag, it puts no game
     * token or country code into the request. The listener is called once on every path, always
     * with a non-null list.
     */
    private void requestGetTag(String characterID, Profile.RequestMyTagListener listener) {
        SessionImpl config = SessionImpl.getInstance();
        final String url = config.getUrl(PROFILE_URL_KEY);
        if (TextUtils.isEmpty(url)) {
            // A missing URL is reported to the listener with 65538, because this method has no
            // return value to carry an error.
            final String message = PROFILE_URL_KEY + " is null or empty. please contact ZalvovanS team";
            Log.e(TAG, message);

            Result result = new Result(65538, message);
            ArrayList<String> tagArray = new ArrayList<>();
            listener.onReceived(result, tagArray);
            return;
        }

        ProfileNetwork.TagDetails tagDetails = new ProfileNetwork.TagDetails();
        tagDetails.appCode = Configuration.getGameCode();
        tagDetails.playerId = config.getPlayerID();
        tagDetails.characterId = characterID;

        // The parameter is not final, so this final copy is what the anonymous callback captures.
        final Profile.RequestMyTagListener finalListener = listener;
        ProfileNetwork.getTag(url, tagDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                // Starts from the transport result. If the HTTP call failed, that result goes to
                // the listener unchanged with an empty list.
                String tagCode = null;
                ArrayList<String> tagArray = new ArrayList<>();
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == ERROR_CODE_SUCCESS) {
                            // getJSONArray throws when resultData is missing or not an array,
                            // which leads to the catch below. optString returns empty text for a
                            // missing key, so entries without a tagCode are skipped: resultData
                            // [{tagCode: a}, {}] gives the list [a].
                            JSONArray jsonArray = jsonObject.getJSONArray("resultData");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject tagObject = jsonArray.getJSONObject(i);
                                tagCode = tagObject.optString("tagCode");

                                if (!TextUtils.isEmpty(tagCode)) {
                                    tagArray.add(tagCode);
                                }
                            }
                        } else {
                            // A non-zero errorCode replaces the result with 65538 and a message
                            // holding the server's code and its errorMessage. No tags are
                            // collected on this path.
                            String serverError = jsonObject.optString("errorMessage");

                            String message = "ZalvovanS.Tag Server error(" + errorCode + ") : " + serverError;
                            Log.w(TAG, message);
                            result = new Result(65538, message);
                        }
                    }catch (JSONException e) {
                        // A malformed body, or an element that is not an object, ends here with
                        // 196613 carrying the parser's message.
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }

                finalListener.onReceived(result, tagArray);
            }
        });
    }

    /**
     * Shared by both setTag overloads and execute action 3, all of which check the tag and the
     * game token first. The request carries the app code, game token, joined country code, player
     * ID, tag and character ID. The character ID is null for the overload without one and when
     * action 3 gets none. The listener is called once on each path.
     */
    private void requestSetTag(String tag, String characterId, final Profile.SetTagListener listener) {
        SessionImpl config = SessionImpl.getInstance();
        final String url = config.getUrl(PROFILE_URL_KEY);
        if (TextUtils.isEmpty(url)) {
            final String message = PROFILE_URL_KEY + " is null or empty. please contact ZalvovanS team";
            Log.e(TAG, message);
            Result result = new Result(65538, message);
            listener.onReceived(result);
            return;
        }

        ProfileNetwork.TagDetails tagDetails = new ProfileNetwork.TagDetails();
        tagDetails.appCode = Configuration.getGameCode();
        tagDetails.gameToken = config.getGameToken();
        tagDetails.joinedCountryCode = config.getJoinedCountryCode();
        tagDetails.playerId = config.getPlayerID();
        tagDetails.tagCode = tag;
        tagDetails.characterId = characterId;

        final Profile.SetTagListener finalListener = listener;
        ProfileNetwork.setTag(url, tagDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                // Logs the raw body at verbose level before any parsing, including when the
                // transport failed.
                Log.v(TAG,"setTag response : "+data);
                int errorCode = -1;
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // Only a non-zero errorCode changes the outcome. On success the transport
                        // result is passed on as it is.
                        errorCode = jsonObject.optInt("errorCode", -1);

                        if (errorCode != ERROR_CODE_SUCCESS) {
                            String serverError = jsonObject.optString("errorMessage");
                            String message = "ZalvovanS.Tag Server error(" + errorCode + ") : " + serverError;

                            Log.w(TAG, message);
                            result = new Result(65538, message);
                        }
                    }catch (JSONException e) {
                        // A body that cannot be parsed becomes 196613, carrying the parser's
                        // message.
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }

                finalListener.onReceived(result);
            }
        });
    }

    /**
     * Length rule for tags: the text must be non-empty and at most length characters. With length
     * 60, a 60-character tag passes and a 61-character one fails. A null tag fails without a
     * NullPointerException, because isEmpty is checked first.
     */
    private boolean isValid(String string, int length) {
        Log.v(TAG, "length : " + length);
        return !TextUtils.isEmpty(string) && (string.length() <= length);
    }

    /**
     * Pattern.matches requires the whole string to match. If the pattern is empty or fails to
     * compile, the check is skipped and the method returns true. Every caller rejects a null value
     * before calling, because Pattern.matches throws on null input.
     */
    private boolean isValid(String string, String pattern) {
        Log.v(TAG, "pattern : " + pattern);

        if (!TextUtils.isEmpty(pattern)) {
            try {
                return Pattern.matches(pattern, string);
            } catch (PatternSyntaxException e) {
                Log.v(TAG, "pattern syntax error");
            }
        } else {
            Log.v(TAG, "pattern is null or empty");
        }

        return true;
    }

    /**
     * A null listener is refused with false and the current one stays in place. Otherwise any
     * previous listener is replaced, since only one is held.
     */
    public boolean setProfileListener(Profile.ProfileListener profileListener) {
        if (profileListener == null) {
            return false;
        }

        this.profileListener = profileListener;
        Log.v(TAG, "ProfileListener was set : " + profileListener);
        return true;
    }

    /**
     * Returns true only if a listener was present. Results already posted to the handler but not
     * yet run are then dropped by the recheck in responseExecute.
     */
    public boolean removeProfileListener() {
        boolean result = false;
        if (profileListener != null) {
            result = true;
            profileListener = null;
            Log.v(TAG, "ProfileListener removed");
        }

        return result;
    }

    /**
     * Profile, guild, member and extra-value requests use this key, not PROFILE_URL_KEY. An empty
     * lookup makes each of them post a 65538 error instead of calling the network.
     */
    private String getProfileUrl() {
        SessionImpl sessionImpl = SessionImpl.getInstance();

        return sessionImpl.getUrl("profile_api_url");
    }

    /**
     * Delivers one result to profileListener. The action number tells the listener which request
     * it answers, and it equals the execute action that started it (3 to 8). With no listener at
     * call time, the result is discarded at once. Otherwise it is posted to the main thread, and
     * the listener is read again there, because removeProfileListener can run between the post and
     * the run.
     */
    private void responseExecute(final int action, final Map<String, Object> map) {
        if (profileListener == null) {
            Log.v(TAG, "'profileListener' is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String callbackDescription = "action : " + action + ", map " + String.valueOf(map);

                // Both logs are written before the listener check below, so a result that arrives
                // after the listener was removed still leaves a trace.
                Log.d(TAG, "onReceived_callback " + callbackDescription);
                Log.APICallback("void Profile.ProfileListener.onReceived()", callbackDescription);

                // A local copy keeps the null check and the call on the same reference even if the
                // field changes in between.
                final Profile.ProfileListener listener = profileListener;
                if (listener == null) {
                    Log.v(TAG, "'profileListener' is null");
                    return;
                }
                listener.onReceived(action, map);
            }
        });
    }

    /**
     * Compares the stored plug-in version with this build's and stores the current one on a
     * mismatch. So the method returns true on the first call after a version change and false on
     * every later call until the version changes again.
     */
    boolean isNewVersion(Context context) {
        boolean isNew = false;
        String savedVersion = ProfileDataManager.getVersion(context);
        if (!savedVersion.equals("4.7.0.1.2")) {
            isNew = true;
            ProfileDataManager.setVersion(context, "4.7.0.1.2");
        }

        return isNew;
    }

    /**
     * Last value passed to setCharacterID, which may be empty. onInitializedSession reads it to
     * decide whether the stored copies need clearing.
     */
    private String characterID;

    /**
     * The field is updated first, so it holds even an empty value. A null or empty ID removes the
     * entries from both extension caches and clears AuthDataManager. Any other value is written to
     * all three. This method does no validation itself; execute action 1 checks the pattern before
     * calling it.
     */
    public void setCharacterID(String characterID){
        Log.v(TAG, "(before) CharacterID : " + this.characterID);
        this.characterID = characterID;
        Log.v(TAG, "(after) CharacterID : " + this.characterID);

        if ( TextUtils.isEmpty(characterID) ) {
            removeCharacterID();
        } else {
            NetworkExtensionCache.getInstance().put(NETWORK_CHARACTER_ID_KEY, characterID);
            LogExtensionCache.getInstance().put(LOG_CHARACTER_ID_KEY, characterID);
            AuthDataManager.INSTANCE.setCharacterID(ActivityManager.getInstance().getApplicationContext(), characterID);
        }
    }


    /**
     * Leaves the characterID field untouched. Callers set the field themselves, as setCharacterID
     * and onInitializedSession both do before calling.
     */
    private void removeCharacterID() {
        NetworkExtensionCache.getInstance().remove(NETWORK_CHARACTER_ID_KEY);
        LogExtensionCache.getInstance().remove(LOG_CHARACTER_ID_KEY);
        AuthDataManager.INSTANCE.setCharacterID(ActivityManager.getInstance().getApplicationContext(), null);
    }

    /**
     * Reads a value as text for use as a lookup key and never returns null. A missing key, a null
     * value or a non-String value all give an empty string; for example, an Integer 5 under
     * playerId gives an empty string.
     */
    private String getStringFromMap(Map<String, Object> map, String key) {
        Object object = map.get(key);

        if (object == null) {
            return "";
        }

        String result;
        try {
            result = (String) object;
        } catch (ClassCastException e) {
            result = "";
        }

        return result;
    }


    /**
     * Runs the version check, then creates profileDataHelper from the application context. Every
     * cache read and save checks that helper, so calls made before this hook find it null.
     */
    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance()
                .getApplicationContext();
        if (isNewVersion(context)) {
            // Sends a new-version log only when isNewVersion saw a change, passing the plug-in
            // name, the version and the game code.
            ProfileLog.sendNewVersion("Profile", "4.7.0.1.2", ConfigurationImpl.getInstance().getGameCode());
        }

        profileDataHelper = new ProfileDataHelper(context);
    }

    /**
     * Clears the character ID only when a non-empty one is set, so the caches and AuthDataManager
     * no longer hold the previous character. An empty field skips those calls entirely.
     */
    @Override
    public void onInitializedSession() {
        if ( !TextUtils.isEmpty(characterID) ) {
            characterID = null;
            removeCharacterID();
        }
    }

    /**
     * This and the remaining IRequest hooks have empty bodies. Nothing in this class reacts to
     * session updates, sign-in, activity lifecycle, configuration, activity results or permission
     * results.
     */
    @Override
    public void onUpdatedSession(int state) {

    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Handles execute action 5. Arguments are checked in the order map, playerId (required),
     * characterId, cache, gameCode, worldId, and the first failure returns its negative code with
     * no callback. Once they all pass, the method returns 1 and the outcome reaches
     * profileListener later as action 5. It comes from the local store if cache is true, otherwise
     * from the network.
     */
    private int requestProfileDetails(Map<String, Object> map) {
        // E01. requestProfileDetails
        if (map == null) {
            return ProfileImpl.ErrorCode.MAP_IS_NULL;
        }

        final String playerId;
        final String characterId;
        final String worldId;
        boolean cache;
        final String gameCode;

        // E02. playerID
        if (!map.containsKey("playerId")) {
            return ErrorCode.PLAYER_ID_IS_NULL;
        }

        // A playerId key holding null counts as invalid, not as null. Only an absent key produced
        // PLAYER_ID_IS_NULL above.
        Object object = map.get("playerId");
        if (object == null) {
            return ErrorCode.PLAYER_ID_IS_INVALID;
        }

        // The cast throws ClassCastException for a non-String such as an Integer, which becomes
        // PLAYER_ID_IS_NOT_STRING.
        try {
            playerId = (String) object;
            if (!isValid(playerId, PLAYER_ID_PATTERN)) {
                return ErrorCode.PLAYER_ID_IS_INVALID;
            }
        } catch (ClassCastException e) {
            Log.w(TAG, "playerId is not String");
            return ErrorCode.PLAYER_ID_IS_NOT_STRING;
        }

        // characterId, gameCode and worldId are optional. An absent key leaves the value null, so
        // the matching request field is not set; for gameCode, Configuration.getGameCode() is used
        // instead.
        if (map.containsKey("characterId")) {
            object = map.get("characterId");
            if (object == null) {
                return ErrorCode.CHARACTER_ID_IS_INVALID;
            }

            try {
                characterId = (String) object;

                if (!isValid(characterId, CHARACTER_ID_PATTERN)) {
                    return ErrorCode.CHARACTER_ID_IS_INVALID;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "characterId is not String");
                return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
            }
        } else {
            characterId = null;
        }

        // cache must be a Boolean object, so the string true gives CACHE_IS_NOT_BOOLEAN. An absent
        // key means false, so the network is used by default.
        if (map.containsKey("cache")) {
            object = map.get("cache");
            if (object == null) {
                return ErrorCode.CACHE_IS_INVALID;
            }

            try {
                cache = (Boolean) object;
            } catch (ClassCastException e) {
                Log.w(TAG, "cache is not boolean");
                return ErrorCode.CACHE_IS_NOT_BOOLEAN;
            }
        } else {
            cache = false;
        }

        if (map.containsKey("gameCode")) {
            object = map.get("gameCode");
            if (object == null) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }

            try {
                gameCode = (String) object;
                if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                    return ErrorCode.GAME_CODE_IS_INVALID;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "gameCode is not String");
                return ErrorCode.GAME_CODE_IS_NOT_STRING;
            }
        } else {
            gameCode = null;
        }

        if (map.containsKey("worldId")) {
            object = map.get("worldId");
            if (object == null) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }

            try {
                worldId = (String) object;
                if (!isValid(worldId, WORLD_ID_PATTERN)) {
                    return ErrorCode.WORLD_ID_IS_INVALID;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "worldId is not String");
                return ErrorCode.WORLD_ID_IS_NOT_STRING;
            }
        } else {
            worldId = null;
        }

        // The local read uses only playerId and characterId; worldId and gameCode are validated
        // but do not narrow it. This branch never contacts the network, even when nothing is
        // stored.
        if (cache) {
            getProfileDetailsFromSQLite(playerId, characterId);
            return 1;
        }

        // A missing URL still returns 1. The error is posted to the listener as action 5 with a
        // result of 65538, not returned to the caller.
        final String url = getProfileUrl();
        if (TextUtils.isEmpty(url)) {
            final Result result = new Result(65538, "profile_api_url was not found.");

            final Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("result", result);

            responseExecute(5, returnMap);
            return 1;
        }

        ProfileNetwork.CharacterDetails characterDetails = new ProfileNetwork.CharacterDetails();
        // With no gameCode argument, the configured game code is used. For example, a map holding
        // only playerId sends that player ID with Configuration.getGameCode().
        characterDetails.gameCode = gameCode != null ? gameCode : Configuration.getGameCode();
        characterDetails.playerId = playerId;
        if (worldId != null) characterDetails.worldId = worldId;
        if (characterId != null) characterDetails.characterId = characterId;

        ProfileNetwork.requestCharacterDetails(url, characterDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                // Every branch posts exactly one action-5 result. It is either the parsed data, a
                // server error with 65538 and the server's errorCode, a parse failure with 196613,
                // or the transport failure unchanged.
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == ERROR_CODE_SUCCESS) {
                            final Map<String, Object> returnMap = new HashMap<>();
                            returnMap.put("result", result);

                            // optJSONArray returns null when resultData is missing or not an
                            // array. In that case the listener gets only the result and nothing is
                            // saved.
                            JSONArray jsonArray = jsonObject.optJSONArray("resultData");
                            if (jsonArray != null) {
                                List<Map<String, Object>> array = new ArrayList<>();

                                for (int i = 0; i < jsonArray.length(); ++i) {
                                    Map<String, Object> element = new HashMap<>();
                                    // getJSONObject throws if an element is not an object, and
                                    // parseCharacter throws on a field of the wrong type. Either
                                    // one sends the whole reply into the 196613 branch.
                                    JSONObject jsonElement = jsonArray.getJSONObject(i);

                                    parseCharacter(jsonElement, element);
                                    array.add(element);
                                }

                                returnMap.put("resultData", array);
                                // The local store gets shallow copies because saveCharacterDetails
                                // replaces guildSummary with a JSON string in the map it receives.
                                // The maps handed to the listener keep guildSummary as a map.
                                List<Map<String, Object>> temp = new ArrayList<>();
                                for (Map<String, Object> elem : array) {
                                    temp.add(new HashMap<>(elem));
                                }

                                // Saving starts before the result is posted, so it happens whether
                                // or not a listener is set.
                                saveCharacterDetails(temp);
                            }

                            responseExecute(5, returnMap);
                            return;
                        } else {
                            // The server's errorCode is kept in the map as an Integer under
                            // errorCode, next to the generic 65538 result.
                            result = new Result(65538, "profile server error return");

                            final Map<String, Object> returnMap = new HashMap<>();
                            returnMap.put("result", result);
                            returnMap.put("errorCode", errorCode);
                            responseExecute(5, returnMap);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                        final Map<String, Object> returnMap = new HashMap<>();
                        returnMap.put("result", result);
                        responseExecute(5, returnMap);
                    }
                } else {
                    final Map<String, Object> returnMap = new HashMap<>();
                    returnMap.put("result", result);
                    responseExecute(5, returnMap);
                }
            }
        });

        return 1;
    }

    /**
     * Copies only the keys the server sent, so absent fields are missing from the map rather than
     * null. Text fields are read with getString and lv as an int. Time fields are read as longs,
     * so values beyond the int range are kept. A value that cannot be read as its type throws
     * JSONException to the caller, which fails the whole reply.
     */
    private void parseCharacter(JSONObject jsonElement, Map<String, Object> element) throws JSONException {
        // joinedCountryCode
        if (jsonElement.has("joinedCountryCode")) {
            String value = jsonElement.getString("joinedCountryCode");
            element.put("joinedCountryCode", value);
        }


        // region
        if (jsonElement.has("region")) {
            String value = jsonElement.getString("region");
            element.put("region", value);
        }

        // playerId
        if (jsonElement.has("playerId")) {
            String value = jsonElement.getString("playerId");
            element.put("playerId", value);
        }

        // worldId
        if (jsonElement.has("worldId")) {
            String value = jsonElement.getString("worldId");
            element.put("worldId", value);
        }

        // representative
        if (jsonElement.has("representative")) {
            String value = jsonElement.getString("representative");
            element.put("representative", value);
        }

        // profileName
        if (jsonElement.has("profileName")) {
            String value = jsonElement.getString("profileName");
            element.put("profileName", value);
        }

        // greeting
        if (jsonElement.has("greeting")) {
            String value = jsonElement.getString("greeting");
            element.put("greeting", value);
        }

        // lv
        if (jsonElement.has("lv")) {
            int value = jsonElement.getInt("lv");
            element.put("lv", value);
        }

        // characterId
        if (jsonElement.has("characterId")) {
            String value = jsonElement.getString("characterId");
            element.put("characterId", value);
        }

        // profileSeq
        if (jsonElement.has("profileSeq")) {
            String value = jsonElement.getString("profileSeq");
            element.put("profileSeq", value);
        }

        // profileId
        if (jsonElement.has("profileId")) {
            String value = jsonElement.getString("profileId");
            element.put("profileId", value);
        }

        // extraInfo
        if (jsonElement.has("extraInfo")) {
            String value = jsonElement.getString("extraInfo");
            element.put("extraInfo", value);
        }

        if (jsonElement.has("profileImgURL")) {
            String value = jsonElement.getString("profileImgURL");
            element.put("profileImgURL", value);
        }


        // accessTime
        if (jsonElement.has("accessTime")) {
            long value = jsonElement.getLong("accessTime");
            element.put("accessTime", value);
        }

        // gameAccessUtcTimeStamp
        if (jsonElement.has("gameAccessUtcTimeStamp")) {
            long value = jsonElement.getLong("gameAccessUtcTimeStamp");
            element.put("gameAccessUtcTimeStamp", value);
        }

        // pCreateUtcTimeStamp
        if (jsonElement.has("pCreateUtcTimeStamp")) {
            long value = jsonElement.getLong("pCreateUtcTimeStamp");
            element.put("pCreateUtcTimeStamp", value);
        }

        // pModifyUtcTimeStamp
        if (jsonElement.has("pModifyUtcTimeStamp")) {
            long value = jsonElement.getLong("pModifyUtcTimeStamp");
            element.put("pModifyUtcTimeStamp", value);
        }

        // createUtcTimeStamp
        if (jsonElement.has("createUtcTimeStamp")) {
            long value = jsonElement.getLong("createUtcTimeStamp");
            element.put("createUtcTimeStamp", value);
        }

        // modifyUtcTimeStamp
        if (jsonElement.has("modifyUtcTimeStamp")) {
            long value = jsonElement.getLong("modifyUtcTimeStamp");
            element.put("modifyUtcTimeStamp", value);
        }

        // syncTime
        if (jsonElement.has("syncTime")) {
            long value = jsonElement.getLong("syncTime");
            element.put("syncTime", value);
        }

        // guildSummary
        if (jsonElement.has("guildSummary")) {
            // guildSummary becomes a nested map with up to three text keys, and getJSONObject
            // throws if the value is not an object. saveCharacterDetails later turns this nested
            // map into a JSON string for storage.
            JSONObject jsonGuildSummary = jsonElement.getJSONObject("guildSummary");
            Map<String, Object> guildSummary = new HashMap<>();

            // guildId
            if (jsonGuildSummary.has("guildId")) {
                String value = jsonGuildSummary.getString("guildId");
                guildSummary.put("guildId", value);
            }

            // guildName
            if (jsonGuildSummary.has("guildName")) {
                String value = jsonGuildSummary.getString("guildName");
                guildSummary.put("guildName", value);
            }

            // guildAuth
            if (jsonGuildSummary.has("guildAuth")) {
                String value = jsonGuildSummary.getString("guildAuth");
                guildSummary.put("guildAuth", value);
            }

            element.put("guildSummary", guildSummary);
        }
    }

    /**
     * Handles execute action 6 with the same validation scheme as profile details, except that
     * guildId is the required argument and there is no characterId. Results reach profileListener
     * as action 6. They come from the local store, keyed by guildId and worldId, when cache is
     * true, otherwise from the network.
     */
    private int requestGuildDetails(Map<String, Object> map) {
        if (map == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        final String guildId;
        final String worldId;
        boolean cache;
        final String gameCode;

        if (!map.containsKey("guildId")) {
            return ErrorCode.GUILD_ID_IS_NULL;
        }

        Object object = map.get("guildId");
        if (object == null) {
            return ErrorCode.GUILD_ID_IS_INVALID;
        }

        // GUILD_ID_PATTERN allows 1 to 60 lowercase letters, digits, hyphens and underscores, so
        // guild-7 passes and Guild-7 fails.
        try {
            guildId = (String) object;
            if (!isValid(guildId, GUILD_ID_PATTERN)) {
                return ErrorCode.GUILD_ID_IS_INVALID;
            }
        } catch (ClassCastException e) {
            Log.w(TAG, "guildId is not String");
            return ErrorCode.GUILD_ID_IS_NOT_STRING;
        }

        if (map.containsKey("worldId")) {
            object = map.get("worldId");
            if (object == null) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }

            try {
                worldId = (String) object;
                if (!isValid(worldId, WORLD_ID_PATTERN)) {
                    return ErrorCode.WORLD_ID_IS_INVALID;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "worldId is not String");
                return ErrorCode.WORLD_ID_IS_NOT_STRING;
            }
        } else {
            worldId = null;
        }

        if (map.containsKey("cache")) {
            object = map.get("cache");
            if (object == null) {
                return ErrorCode.CACHE_IS_INVALID;
            }

            try {
                cache = (Boolean) object;
            } catch (ClassCastException e) {
                Log.w(TAG, "cache is not boolean");
                return ErrorCode.CACHE_IS_NOT_BOOLEAN;
            }
        } else {
            cache = false;
        }

        if (map.containsKey("gameCode")) {
            object = map.get("gameCode");
            if (object == null) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }

            try {
                gameCode = (String) object;
                if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                    return ErrorCode.GAME_CODE_IS_INVALID;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "gameCode is not String");
                return ErrorCode.GAME_CODE_IS_NOT_STRING;
            }
        } else {
            gameCode = null;
        }

        if (cache) {
            getGuildDetailsFromSQLite(guildId, worldId);
            return 1;
        }

        final String url = getProfileUrl();
        if (TextUtils.isEmpty(url)) {
            final Result result = new Result(65538, "profile_api_url was not found.");

            final Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("result", result);

            responseExecute(6, returnMap);
            return 1;
        }

        ProfileNetwork.GuildDetails guildDetails = new ProfileNetwork.GuildDetails();
        guildDetails.gameCode = gameCode != null ? gameCode : Configuration.getGameCode();
        guildDetails.guildId = guildId;
        if (!TextUtils.isEmpty(worldId)) guildDetails.worldId = worldId;

        ProfileNetwork.requestGuildDetails(url, guildDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                // Four outcomes, each posting one action-6 result, as in requestProfileDetails.
                // Here resultData is a single object, not an array.
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == ERROR_CODE_SUCCESS) {
                            final Map<String, Object> returnMap = new HashMap<>();
                            returnMap.put("result", result);

                            // optJSONObject returns null for a missing or non-object resultData,
                            // in which case nothing is parsed or saved.
                            JSONObject jsonGuild = jsonObject.optJSONObject("resultData");
                            if (jsonGuild != null) {
                                Map<String, Object> guild = new HashMap<>();

                                parseGuild(jsonGuild, guild);

                                returnMap.put("resultData", guild);
                                // The store gets its own shallow copy, so the map given to the
                                // listener and the map being saved are different objects.
                                saveGuildDetails(new HashMap<>(guild));
                            }

                            responseExecute(6, returnMap);
                            return;
                        } else {
                            result = new Result(65538, "profile server error return");

                            final Map<String, Object> returnMap = new HashMap<>();
                            returnMap.put("result", result);
                            returnMap.put("errorCode", errorCode);
                            responseExecute(6, returnMap);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                        final Map<String, Object> returnMap = new HashMap<>();
                        returnMap.put("result", result);
                        responseExecute(6, returnMap);
                    }
                } else {
                    final Map<String, Object> returnMap = new HashMap<>();
                    returnMap.put("result", result);
                    responseExecute(6, returnMap);
                }
            }
        });

        return 1;
    }

    /**
     * Handles execute action 7. Validation matches guild details, but the network call fetches the
     * guild together with its members, and parseGuildMembers parses the reply. With cache true,
     * the guild row and its member rows are read from the local store instead.
     */
    private int requestGuildMembersDetails(Map<String, Object> map) {
        if (map == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        final String guildId;
        final String worldId;
        boolean cache;
        final String gameCode;

        if (!map.containsKey("guildId")) {
            return ErrorCode.GUILD_ID_IS_NULL;
        }

        Object object = map.get("guildId");
        if (object == null) {
            return ErrorCode.GUILD_ID_IS_INVALID;
        }

        try {
            guildId = (String) object;
            if (!isValid(guildId, GUILD_ID_PATTERN)) {
                return ErrorCode.GUILD_ID_IS_INVALID;
            }
        } catch (ClassCastException e) {
            Log.w(TAG, "guildId is not String");
            return ErrorCode.GUILD_ID_IS_NOT_STRING;
        }

        if (map.containsKey("worldId")) {
            object = map.get("worldId");
            if (object == null) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }

            try {
                worldId = (String) object;
                if (!isValid(worldId, WORLD_ID_PATTERN)) {
                    return ErrorCode.WORLD_ID_IS_INVALID;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "worldId is not String");
                return ErrorCode.WORLD_ID_IS_NOT_STRING;
            }
        } else {
            worldId = null;
        }

        if (map.containsKey("cache")) {
            object = map.get("cache");
            if (object == null) {
                return ErrorCode.CACHE_IS_INVALID;
            }

            try {
                cache = (Boolean) object;
            } catch (ClassCastException e) {
                Log.w(TAG, "cache is not boolean");
                return ErrorCode.CACHE_IS_NOT_BOOLEAN;
            }
        } else {
            cache = false;
        }

        if (map.containsKey("gameCode")) {
            object = map.get("gameCode");
            if (object == null) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }

            try {
                gameCode = (String) object;
                if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                    return ErrorCode.GAME_CODE_IS_INVALID;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "gameCode is not String");
                return ErrorCode.GAME_CODE_IS_NOT_STRING;
            }
        } else {
            gameCode = null;
        }

        if (cache) {
            getGuildMembersFromSQLite(guildId, worldId);
            return 1;
        }

        final String url = getProfileUrl();
        if (TextUtils.isEmpty(url)) {
            final Result result = new Result(65538, "profile_api_url was not found.");

            final Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("result", result);

            responseExecute(7, returnMap);
            return 1;
        }

        ProfileNetwork.GuildDetails guildDetails = new ProfileNetwork.GuildDetails();
        guildDetails.gameCode = gameCode != null ? gameCode : Configuration.getGameCode();
        guildDetails.guildId = guildId;
        if (!TextUtils.isEmpty(worldId)) guildDetails.worldId = worldId;

        ProfileNetwork.requestGuildMembersDetails(url, guildDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == ERROR_CODE_SUCCESS) {
                            final Map<String, Object> returnMap = new HashMap<>();
                            returnMap.put("result", result);

                            JSONObject jsonGuild = jsonObject.optJSONObject("resultData");
                            if (jsonGuild != null) {
                                Map<String, Object> guild = new HashMap<>();

                                // The parsed map holds the guild fields, plus a members list when
                                // the server sent one.
                                parseGuildMembers(jsonGuild, guild);

                                returnMap.put("resultData", guild);
                                // saveGuildMembers stores the guild row, then replaces that
                                // guild's member rows if members is present.
                                saveGuildMembers(new HashMap<>(guild));
                            }

                            responseExecute(7, returnMap);
                            return;
                        } else {
                            result = new Result(65538, "profile server error return");

                            final Map<String, Object> returnMap = new HashMap<>();
                            returnMap.put("result", result);
                            returnMap.put("errorCode", errorCode);
                            responseExecute(7, returnMap);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                        final Map<String, Object> returnMap = new HashMap<>();
                        returnMap.put("result", result);
                        responseExecute(7, returnMap);
                    }
                } else {
                    final Map<String, Object> returnMap = new HashMap<>();
                    returnMap.put("result", result);
                    responseExecute(7, returnMap);
                }
            }
        });

        return 1;
    }

    /**
     * Reads a guild object's fields into guild and skips absent keys. Here the timestamps are
     * spelled createUtcTimestamp and modifyUtcTimestamp, with a lowercase s, unlike the character
     * fields, so each parser must use its reply's exact names. lv, limit and count are ints, and a
     * value of the wrong type throws JSONException.
     */
    private void parseGuild(JSONObject jsonGuild, Map<String, Object> guild) throws JSONException {
        // worldId
        if (jsonGuild.has("worldId")) {
            String value = jsonGuild.getString("worldId");
            guild.put("worldId", value);
        }

        // name
        if (jsonGuild.has("name")) {
            String value = jsonGuild.getString("name");
            guild.put("name", value);
        }

        // guildId
        if (jsonGuild.has("guildId")) {
            String value = jsonGuild.getString("guildId");
            guild.put("guildId", value);
        }

        // markUrl
        if (jsonGuild.has("markUrl")) {
            String value = jsonGuild.getString("markUrl");
            guild.put("markUrl", value);
        }

        // note
        if (jsonGuild.has("note")) {
            String value = jsonGuild.getString("note");
            guild.put("note", value);
        }

        // lv
        if (jsonGuild.has("lv")) {
            int value = jsonGuild.getInt("lv");
            guild.put("lv", value);
        }

        // limit
        if (jsonGuild.has("limit")) {
            int value = jsonGuild.getInt("limit");
            guild.put("limit", value);
        }

        // count
        if (jsonGuild.has("count")) {
            int value = jsonGuild.getInt("count");
            guild.put("count", value);
        }

        // createUtcTimestamp
        if (jsonGuild.has("createUtcTimestamp")) {
            long value = jsonGuild.getLong("createUtcTimestamp");
            guild.put("createUtcTimestamp", value);
        }

        // modifyUtcTimestamp
        if (jsonGuild.has("modifyUtcTimestamp")) {
            long value = jsonGuild.getLong("modifyUtcTimestamp");
            guild.put("modifyUtcTimestamp", value);
        }

        // region
        if (jsonGuild.has("region")) {
            String value = jsonGuild.getString("region");
            guild.put("region", value);
        }

        // syncTime
        if (jsonGuild.has("syncTime")) {
            long value = jsonGuild.getLong("syncTime");
            guild.put("syncTime", value);
        }

        // extraInfo
        if (jsonGuild.has("extraInfo")) {
            String value = jsonGuild.getString("extraInfo");
            guild.put("extraInfo", value);
        }
    }

    /**
     * Handles execute action 8. extraKey is required and checked against EXTRA_KEY_PATTERN, while
     * worldId, cache and gameCode are optional as in the other requests. The result reaches
     * profileListener as action 8; when cache is true it is read from the local store by extraKey
     * and worldId.
     */
    private int requestExtraValue(Map<String, Object> map) {
        if (map == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        final String extraKey;
        final String worldId;
        boolean cache;
        final String gameCode;

        if (!map.containsKey("extraKey")) {
            return ErrorCode.EXTRA_KEY_IS_NULL;
        }

        Object object = map.get("extraKey");
        if (object == null) {
            return ErrorCode.EXTRA_KEY_IS_INVALID;
        }

        try {
            extraKey = (String) object;
            // EXTRA_KEY_PATTERN rejects capital letters, so the key Score returns
            // EXTRA_KEY_IS_INVALID while score.total passes.
            if (!isValid(extraKey, EXTRA_KEY_PATTERN)) {
                return ErrorCode.EXTRA_KEY_IS_INVALID;
            }
        } catch (ClassCastException e) {
            Log.w(TAG, "extraKey is not String");
            return ErrorCode.EXTRA_KEY_IS_NOT_STRING;
        }

        if (map.containsKey("worldId")) {
            object = map.get("worldId");
            if (object == null) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }

            try {
                worldId = (String) object;
                if (!isValid(worldId, WORLD_ID_PATTERN)) {
                    return ErrorCode.WORLD_ID_IS_INVALID;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "worldId is not String");
                return ErrorCode.WORLD_ID_IS_NOT_STRING;
            }
        } else {
            worldId = null;
        }

        if (map.containsKey("cache")) {
            object = map.get("cache");
            if (object == null) {
                return ErrorCode.CACHE_IS_INVALID;
            }

            try {
                cache = (Boolean) object;
            } catch (ClassCastException e) {
                Log.w(TAG, "cache is not boolean");
                return ErrorCode.CACHE_IS_NOT_BOOLEAN;
            }
        } else {
            cache = false;
        }

        if (map.containsKey("gameCode")) {
            object = map.get("gameCode");
            if (object == null) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }

            try {
                gameCode = (String) object;
                if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                    return ErrorCode.GAME_CODE_IS_INVALID;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "gameCode is not String");
                return ErrorCode.GAME_CODE_IS_NOT_STRING;
            }
        } else {
            gameCode = null;
        }

        if (cache) {
            getExtraKVFromSQLite(extraKey, worldId);
            return 1;
        }

        final String url = getProfileUrl();
        if (TextUtils.isEmpty(url)) {
            final Result result = new Result(65538, "profile_api_url was not found.");

            final Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("result", result);

            responseExecute(8, returnMap);
            return 1;
        }

        ProfileNetwork.ExtraValueDetails extraValueDetails = new ProfileNetwork.ExtraValueDetails();
        extraValueDetails.gameCode = gameCode != null ? gameCode : Configuration.getGameCode();
        extraValueDetails.extraKey = extraKey;
        if (!TextUtils.isEmpty(worldId)) extraValueDetails.worldId = worldId;

        // Same four outcomes as the guild request, posted as action 8. resultData is one object
        // holding the key, world, info text and sync time.
        ProfileNetwork.requestExtraValue(url, extraValueDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == ERROR_CODE_SUCCESS) {
                            final Map<String, Object> returnMap = new HashMap<>();
                            returnMap.put("result", result);

                            JSONObject jsonExtraKV = jsonObject.optJSONObject("resultData");
                            if (jsonExtraKV != null) {
                                Map<String, Object> extraKV = new HashMap<>();

                                parseExtraKV(jsonExtraKV, extraKV);

                                returnMap.put("resultData", extraKV);
                                // The save is keyed on the extraKey and worldId in the parsed
                                // reply, not on the request arguments.
                                saveExtraKV(new HashMap<>(extraKV));
                            }

                            responseExecute(8, returnMap);
                            return;
                        } else {
                            result = new Result(65538, "profile server error return");

                            final Map<String, Object> returnMap = new HashMap<>();
                            returnMap.put("result", result);
                            returnMap.put("errorCode", errorCode);
                            responseExecute(8, returnMap);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                        final Map<String, Object> returnMap = new HashMap<>();
                        returnMap.put("result", result);
                        responseExecute(8, returnMap);
                    }
                } else {
                    final Map<String, Object> returnMap = new HashMap<>();
                    returnMap.put("result", result);
                    responseExecute(8, returnMap);
                }
            }
        });

        return 1;
    }

    /**
     * Four optional fields: syncTime is read as a long and the rest as text.
     */
    private void parseExtraKV(JSONObject jsonExtraKV, Map<String, Object> extraKV) throws JSONException {
        // worldId
        if (jsonExtraKV.has("worldId")) {
            String value = jsonExtraKV.getString("worldId");
            extraKV.put("worldId", value);
        }

        // extraKey
        if (jsonExtraKV.has("extraKey")) {
            String value = jsonExtraKV.getString("extraKey");
            extraKV.put("extraKey", value);
        }

        // extraInfo
        if (jsonExtraKV.has("extraInfo")) {
            String value = jsonExtraKV.getString("extraInfo");
            extraKV.put("extraInfo", value);
        }

        // syncTime
        if (jsonExtraKV.has("syncTime")) {
            long value = jsonExtraKV.getLong("syncTime");
            extraKV.put("syncTime", value);
        }
    }


    /**
     * Without the local store, the listener gets an empty map with no result key, so listeners
     * must handle a missing result. Otherwise the stored data is posted as action 5 exactly as the
     * helper returns it.
     */
    private void getProfileDetailsFromSQLite(String playerId, String characterId) {
        if (profileDataHelper == null) {
            responseExecute(5, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getCharacter(playerId, characterId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                Log.v(TAG, "get : " + map);

                responseExecute(5, map);
            }
        });
    }

    /**
     * Guild lookup by guildId and worldId. When the store is absent, the same empty-map reply
     * applies, posted as action 6.
     */
    private void getGuildDetailsFromSQLite(String guildId, String worldId) {
        if (profileDataHelper == null) {
            responseExecute(6, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                Log.v(TAG, "get : " + map);

                responseExecute(6, map);
            }
        });
    }

    /**
     * Two chained reads. The guild row is read first, and only when that reply has resultData are
     * the member rows read. Their members value is put inside the guild's resultData map before
     * the outer map is posted. A guild that is not found is posted as read, without members. The
     * parameters are final because the inner callback uses them.
     */
    private void getGuildMembersFromSQLite(final String guildId, final String worldId) {
        if (profileDataHelper == null) {
            responseExecute(7, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(final Map<String, Object> map) {
                Log.v(TAG, "getGuild : " + map);

                if (map.containsKey("resultData")) {
                    profileDataHelper.getGuildMembers(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> data) {
                            Log.v(TAG, "getGuildMembers : " + data);

                            // Treats resultData as a map and attaches the members entry from the
                            // second read. The attached value is null when that read returned no
                            // members key.
                            Map<String, Object> resultData = (Map<String, Object>) map.get("resultData");
                            resultData.put("members", data.get("members"));

                            responseExecute(7, map);
                        }
                    });
                } else {
                    responseExecute(7, map);
                }
            }
        });
    }

    /**
     * Extra-value lookup by extraKey and worldId, posted as action 8, or an empty map when the
     * store is absent.
     */
    private void getExtraKVFromSQLite(String extraKey, String worldId) {
        if (profileDataHelper == null) {
            responseExecute(8, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getExtraKV(extraKey, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                Log.v(TAG, "get : " + map);

                responseExecute(8, map);
            }
        });
    }

    /**
     * Each profile is looked up and then updated or inserted through separate callbacks. The
     * local store answers each call before it returns, so the writes finish in list order.
     */
    private void saveCharacterDetails(final List<Map<String, Object>> list) {
        // Saves are skipped with a warning while the store does not exist yet.
        if (profileDataHelper == null) {
            Log.w(TAG, "profileDataHelper is null");
            return;
        }

        if (list.size() == 0) {
            return;
        }

        // Each profile is changed in place. A guildSummary map is replaced by its JSON text; for
        // example, guildId g1 and guildName Alpha become the string
        // {"guildId":"g1","guildName":"Alpha"}, with keys in any order. If the conversion throws,
        // the key is dropped and the profile is still saved.
        for (final Map<String, Object> profile : list) {
            if (profile.containsKey("guildSummary")) {
                Map<String, Object> guildSummary = (Map<String, Object>) profile.get("guildSummary");

                JSONObject jsonGuildSummary = new JSONObject();
                try {
                    Iterator<?> iterator = guildSummary.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        jsonGuildSummary.put((String) entry.getKey(), entry.getValue());
                    }

                    profile.put("guildSummary", jsonGuildSummary.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    profile.remove("guildSummary");
                }
            }

            // Lookup keys come from the reply itself, and getStringFromMap turns a missing ID into
            // an empty string.
            String playerId = getStringFromMap(profile, "playerId");
            String characterId = getStringFromMap(profile, "characterId");
            profileDataHelper.getCharacter(playerId, characterId, new ProfileDataHelper.ProfileDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> map) {
                    Log.v(TAG, "get : " + map);

                    // A non-empty resultData list from the lookup means the profile is already
                    // stored, so it is updated. A missing key or an empty list falls through to
                    // insert.
                    if (map.containsKey("resultData")) {
                        List<Map<String, Object>> array = (List<Map<String, Object>>) map.get("resultData");
                        if (array.size() != 0) {
                            profileDataHelper.updateCharacter(profile, new ProfileDataHelper.ProfileDataHelperListener() {
                                @Override
                                public void onResult(Map<String, Object> map) {
                                    Log.v(TAG, "update : " + map);
                                }
                            });

                            // Without this return, a stored profile would be updated and then
                            // inserted a second time.
                            return;
                        }
                    }

                    profileDataHelper.insertCharacter(profile, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            Log.v(TAG, "insert : " + map);
                        }
                    });
                }
            });
        }
    }

    /**
     * Update-or-insert keyed on extraKey and worldId. A resultData key in the lookup reply selects
     * update, and its absence selects insert.
     */
    private void saveExtraKV(final Map<String, Object> extraKV) {
        if (profileDataHelper == null) {
            Log.w(TAG, "profileDataHelper is null");
            return;
        }

        String extraKey = getStringFromMap(extraKV, "extraKey");
        String worldId = getStringFromMap(extraKV, "worldId");
        profileDataHelper.getExtraKV(extraKey, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                Log.v(TAG, "getExtraKV : " + map);

                if (map.containsKey("resultData")) {
                    profileDataHelper.updateExtraKV(extraKV, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            Log.v(TAG, "updateExtraKV : " + map);
                        }
                    });
                } else {
                    profileDataHelper.insertExtraKV(extraKV, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            Log.v(TAG, "insertExtraKV : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same update-or-insert, keyed on guildId and worldId. When saveGuildMembers calls this, the
     * map may still hold a members list, and it is passed to the store as it is.
     */
    private void saveGuildDetails(final Map<String, Object> guild) {
        if (profileDataHelper == null) {
            Log.w(TAG, "profileDataHelper is null");
            return;
        }

        String guildId = getStringFromMap(guild, "guildId");
        String worldId = getStringFromMap(guild, "worldId");
        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                Log.v(TAG, "getGuild : " + map);

                if (map.containsKey("resultData")) {
                    profileDataHelper.updateGuild(guild, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            Log.v(TAG, "updateGuild : " + map);
                        }
                    });
                } else {
                    profileDataHelper.insertGuild(guild, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            Log.v(TAG, "insertGuild : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes the guild row first, then replaces that guild's member rows, but only when members is
     * present. A reply without members leaves the stored members untouched.
     */
    private void saveGuildMembers(Map<String, Object> map) {
        saveGuildDetails(map);

        if (map.containsKey("members")) {
            String guildId = getStringFromMap(map, "guildId");
            String worldId = getStringFromMap(map, "worldId");
            List<Map<String, Object>> members = (List<Map<String, Object>>) map.get("members");

            saveGuildMembersInternal(guildId, worldId, members);
        }
    }

    /**
     * Deletes all stored members of the guild, then inserts each one inside the delete's callback,
     * so the inserts are issued only after the delete reports back. An empty list therefore leaves
     * the guild with no stored members.
     */
    private void saveGuildMembersInternal(final String guildId, final String worldId, final List<Map<String, Object>> members) {
        if (profileDataHelper == null) {
            Log.w(TAG, "profileDataHelper is null");
            return;
        }

        profileDataHelper.deleteGuildMembers(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                Log.v(TAG, "deleteGuildMembers : " + map);

                for (final Map<String, Object> member : members) {
                    profileDataHelper.insertGuildMembers(guildId, worldId, member, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            Log.v(TAG, "insertGuildMembers : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the guild fields through parseGuild, then turns members into a list of maps in server
     * order. A members value that is not an array, or an element that is not an object, throws
     * JSONException.
     */
    private void parseGuildMembers(JSONObject jsonGuildMembers, Map<String, Object> guildMembers) throws JSONException {
        parseGuild(jsonGuildMembers, guildMembers);

        // members
        if (jsonGuildMembers.has("members")) {
            JSONArray members = jsonGuildMembers.getJSONArray("members");
            List<Map<String, Object>> array = new ArrayList<>();

            for (int i = 0; i < members.length(); ++i) {
                JSONObject member = members.getJSONObject(i);
                Map<String, Object> extra = new HashMap<>();

                parseMember(member, extra);
                array.add(extra);
            }

            guildMembers.put("members", array);
        }
    }

    /**
     * Same approach for one member: status and lv are ints, the four time fields are longs, and
     * the rest are text. Absent keys are skipped.
     */
    private void parseMember(JSONObject member, Map<String, Object> extra) throws JSONException {
        // playerId
        if (member.has("playerId")) {
            String value = member.getString("playerId");
            extra.put("playerId", value);
        }

        // profileId
        if (member.has("profileId")) {
            String value = member.getString("profileId");
            extra.put("profileId", value);
        }

        // representative
        if (member.has("representative")) {
            String value = member.getString("representative");
            extra.put("representative", value);
        }

        // profileName
        if (member.has("profileName")) {
            String value = member.getString("profileName");
            extra.put("profileName", value);
        }

        // characterId
        if (member.has("characterId")) {
            String value = member.getString("characterId");
            extra.put("characterId", value);
        }

        // authority
        if (member.has("authority")) {
            String value = member.getString("authority");
            extra.put("authority", value);
        }

        // greeting
        if (member.has("greeting")) {
            String value = member.getString("greeting");
            extra.put("greeting", value);
        }

        // extraInfo
        if (member.has("extraInfo")) {
            String value = member.getString("extraInfo");
            extra.put("extraInfo", value);
        }

        // createUtcTimestamp
        if (member.has("createUtcTimestamp")) {
            long value = member.getLong("createUtcTimestamp");
            extra.put("createUtcTimestamp", value);
        }

        // modifyUtcTimestamp
        if (member.has("modifyUtcTimestamp")) {
            long value = member.getLong("modifyUtcTimestamp");
            extra.put("modifyUtcTimestamp", value);
        }

        // gameAccessUtcTimeStamp
        if (member.has("gameAccessUtcTimeStamp")) {
            long value = member.getLong("gameAccessUtcTimeStamp");
            extra.put("gameAccessUtcTimeStamp", value);
        }

        // accessTime
        if (member.has("accessTime")) {
            long value = member.getLong("accessTime");
            extra.put("accessTime", value);
        }

        // syncTime
        if (member.has("syncTime")) {
            long value = member.getLong("syncTime");
            extra.put("syncTime", value);
        }

        // status
        if (member.has("status")) {
            int value = member.getInt("status");
            extra.put("status", value);
        }

        // lv
        if (member.has("lv")) {
            int value = member.getInt("lv");
            extra.put("lv", value);
        }
    }

    /**
     * Entry point by action number: 1 sets the character ID, 2 clears it, 3 sets a tag, 4 gets
     * tags, 5 requests profile details, 6 guild details, 7 guild members and 8 an extra value. It
     * returns 1 once a request is accepted, a negative ErrorCode on bad input, and -999 for any
     * other action. Actions 1 and 2 finish before returning and post nothing. Accepted actions 3
     * to 8 report later through profileListener under the same action number.
     */
    public int execute(int action, Map<String, Object> map) {
        switch (action) {
            case 1: { // set character id
                // E01. Map
                if (map == null) {
                    return ProfileImpl.ErrorCode.MAP_IS_NULL;
                }

                String characterID = null;
                // Unlike the tag actions, characterId is required here. An absent key returns
                // CHARACTER_ID_IS_NULL below, and a key holding null returns
                // CHARACTER_ID_IS_INVALID.
                if (map.containsKey("characterId")) {
                    Object object = map.get( "characterId");
                    if (object == null) {
                        return ProfileImpl.ErrorCode.CHARACTER_ID_IS_INVALID;
                    }

                    try {
                        characterID = (String) object;
                        if (!isValid(characterID, CHARACTER_ID_PATTERN)) {
                            return ProfileImpl.ErrorCode.CHARACTER_ID_IS_INVALID;
                        }
                    } catch (ClassCastException e) {
                        Log.w(TAG, "characterId is not String");
                        return ProfileImpl.ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                    }
                } else {
                    return ProfileImpl.ErrorCode.CHARACTER_ID_IS_NULL;
                }

                // A passing ID goes straight to setCharacterID. No network call is made, so the
                // return value is the whole outcome.
                setCharacterID(characterID);
                return 1;
            }

            case 2: { // clear character id
                // Passing null takes setCharacterID's removal branch. The map argument is ignored
                // here, so it may be null.
                setCharacterID(null);
                return 1;
            }

            case 5: {
                // Actions 5 to 8 pass the map on unchecked; each request method returns
                // MAP_IS_NULL itself.
                return requestProfileDetails(map);
            }

            case 6: {
                return requestGuildDetails(map);
            }

            case 7: {
                return requestGuildMembersDetails(map);
            }

            case 8: {
                return requestExtraValue(map);
            }

            case 3: { // set tag
                // The game token is checked before the map, so a null map with no token returns
                // GAME_TOKEN_IS_NULL_OR_EMPTY rather than MAP_IS_NULL.
                SessionImpl sessionImpl = SessionImpl.getInstance();
                if (TextUtils.isEmpty(sessionImpl.getGameToken())) {
                    Log.e(TAG, "'gameToken' is null or empty");
                    return ProfileImpl.ErrorCode.GAME_TOKEN_IS_NULL_OR_EMPTY;
                }

                if (map == null) {
                    return ProfileImpl.ErrorCode.MAP_IS_NULL;
                }

                final String tag;
                if (map.containsKey("tag")) {
                    Object object = map.get("tag");
                    if (object == null) {
                        return ProfileImpl.ErrorCode.TAG_IS_INVALID;
                    }

                    try {
                        // Tags are checked by length only, so 1 to 60 characters of any kind pass,
                        // spaces and capitals included.
                        tag = (String) object;
                        if (!isValid(tag, TAG_MAX_LENGTH)) {
                            return ProfileImpl.ErrorCode.TAG_IS_INVALID;
                        }
                    } catch (ClassCastException e) {
                        Log.w(TAG, "tag is not String");
                        return ProfileImpl.ErrorCode.TAG_IS_NOT_STRING;
                    }
                } else {
                    return ProfileImpl.ErrorCode.TAG_IS_NULL;
                }

                String characterID = null;
                // characterId is optional here. When it is absent, the tag is set without a
                // character ID.
                if (map.containsKey("characterId")) {
                    Object object = map.get("characterId");
                    if (object == null) {
                        return ProfileImpl.ErrorCode.CHARACTER_ID_IS_INVALID;
                    }

                    try {
                        characterID = (String) object;
                        if (!isValid(characterID, CHARACTER_ID_PATTERN)) {
                            return ProfileImpl.ErrorCode.CHARACTER_ID_IS_INVALID;
                        }
                    } catch (ClassCastException e) {
                        Log.w(TAG, "characterId is not String");
                        return ProfileImpl.ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                    }
                }

                // The Result is wrapped in a map under result and posted as action 3, so it
                // reaches profileListener rather than the caller.
                requestSetTag(tag, characterID, new Profile.SetTagListener() {
                    @Override
                    public void onReceived(Result result) {
                        final Map<String, Object> map = new HashMap<>();
                        map.put("result", result);
                        responseExecute(3, map);
                    }
                });

                return 1;
            }

            case 4: { // get tag
                String characterID = null;
                // Unlike action 3, neither a map nor a game token is required here. A null map
                // reads the player's tags with no character ID.
                if ( (map != null) && map.containsKey("characterId")) {
                    Object object = map.get("characterId");
                    if (object == null) {
                        return ProfileImpl.ErrorCode.CHARACTER_ID_IS_INVALID;
                    }

                    try {
                        characterID = (String) object;
                        if (!isValid(characterID, CHARACTER_ID_PATTERN)) {
                            return ProfileImpl.ErrorCode.CHARACTER_ID_IS_INVALID;
                        }
                    } catch (ClassCastException e) {
                        Log.w(TAG, "characterId is not String");
                        return ProfileImpl.ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                    }
                }

                // The list is posted under tagList next to result, as action 4.
                requestGetTag(characterID, new Profile.RequestMyTagListener() {
                    @Override
                    public void onReceived(Result result, List<String> tagArray) {
                        final Map<String, Object> map = new HashMap<>();
                        map.put("result", result);
                        map.put("tagList", tagArray);
                        responseExecute(4, map);
                    }
                });

                return 1;
            }

            default:
                break;
        }

        // Reached for every action number outside 1 to 8.
        return -999;
    }
}
