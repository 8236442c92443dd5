package com.zalvovan.core;

import com.zalvovan.Result;
import com.zalvovan.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** The session's requests to the auth server. */
public class SessionNetwork {
    /**
     * Signs the player in on this device and gets a game token. The answer's JSON (the error body
     * too, which carries the server's errorCode) reaches the listener.
     */
    public static void signIn(String gateWayUrl, String playerId, String deviceKey, String gameCode,
                              String androidId, String countryCode, String advertisingId,
                              Function2<? super Result, ? super JSONObject, Unit> listener) {
        String url = gateWayUrl + "/mobileauth/v2/players/" + playerId + "/deviceKeys/" + deviceKey + "/accessToken";
        JSONObject body = new JSONObject();
        try {
            body.put("gameCode", gameCode);
            body.put("androidId", androidId);
            body.put("countryCode", countryCode);
            body.put("adId", advertisingId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkHelper<JSONObject> helper = new NetworkHelper<>(url, NetworkHelper.POST, NetworkHelper.getCONVERTER_JSON_OBJECT());
        helper.addHeader("GameCode", gameCode);
        helper.execute(body, listener::invoke);
    }
}
