package net.zalvovan.m.billing.raven.network;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionVerifyCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing server's requests, at the pay environment's proxy: regist and verify of a
 * transaction, and the player's subscription status and the verify of store subscriptions. Each
 * answer is JSON with a resCode (0 success); the callback gets that code and the body on the main
 * thread, a network failure's code, or -999 when the body is no JSON.
 */
public class Network {
    private static final String TAG = "Network";

    private interface Answer {
        void onAnswer(int code, String message, String response);
    }

    private static PayEnvironment environment() {
        return new PayEnvironment.Builder().build(ActivityManager.getInstance().getApplicationContext());
    }

    public void sendRegist(TransactionData transactionData, final OnRegistCallback callback) {
        send(environment().getProxyRegistUrl(), transactionData.toJSONObject(), new Answer() {
            @Override
            public void onAnswer(int code, String message, String response) {
                callback.onRegist(code, response);
            }
        });
    }

    public void sendVerify(String applicationId, TransactionData transactionData, String purchases, final OnVerifyCallback callback) {
        JSONObject body = transactionData.toJSONObject();
        try {
            body.put("applicationId", applicationId);
            body.put("purchases", new JSONArray(purchases));
        } catch (JSONException e) {
            Log.w(TAG, "sendVerify : " + e);
        }
        send(environment().getProxyVerifyUrl(), body, new Answer() {
            @Override
            public void onAnswer(int code, String message, String response) {
                callback.onVerify(code, response);
            }
        });
    }

    /** The player's subscriptions, of one group when groupId isn't empty. */
    public void sendSubscriptionStatus(String groupId, final OnSubscriptionStatusCallback callback) {
        JSONObject body = playerBody();
        try {
            body.put("groupId", groupId);
        } catch (JSONException e) {
            Log.w(TAG, "sendSubscriptionStatus : " + e);
        }
        send(environment().getProxyDomain() + "/googleplay/subscriptions", body, new Answer() {
            @Override
            public void onAnswer(int code, String message, String response) {
                callback.onSubscriptionStatus(code, message, response);
            }
        });
    }

    /** Verifies store subscriptions, given as [{purchaseToken[, productId]}]. */
    public void sendSubscriptionVerify(JSONArray subscriptions, final OnSubscriptionVerifyCallback callback) {
        JSONObject body = playerBody();
        try {
            body.put("subscriptions", subscriptions);
        } catch (JSONException e) {
            Log.w(TAG, "sendSubscriptionVerify : " + e);
        }
        send(environment().getProxyDomain() + "/googleplay/verify", body, new Answer() {
            @Override
            public void onAnswer(int code, String message, String response) {
                callback.onSubscriptionVerify(code, message, response);
            }
        });
    }

    private static JSONObject playerBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            body.put("playerId", SessionImpl.getInstance().getPlayerID());
            body.put("storeType", "googleplay");
        } catch (JSONException e) {
            Log.w(TAG, "playerBody : " + e);
        }
        return body;
    }

    private static void send(String url, JSONObject body, final Answer answer) {
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("GameCode", ConfigurationImpl.getInstance().getGameCode());
        task.addHeader("PlayerId", SessionImpl.getInstance().getPlayerID());
        task.addHeader("AccessToken", SessionImpl.getInstance().getGameToken());
        task.execute(body, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (!result.isSuccess()) {
                    answer.onAnswer(result.getCode(), result.getMessage(), response);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    answer.onAnswer(json.optInt("resCode", -1), json.optString("resMsg"), response);
                } catch (JSONException e) {
                    answer.onAnswer(-999, "JSON parsing exception", response);
                }
            }
        });
    }
}
