package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What IAP keeps across launches, as JSON in preferences: the transactions not consumed yet, and
 * per player the subscription status the server last answered and the subscriptions to leave out
 * of the remaining transactions; and the transaction ids of pending in-app purchases by token.
 */
public class DataManager {
    private static final String TAG = "DataManager";
    private static final String FILE = "ZalvovanS.IAP.Data";
    private static final String KEY_TRANSACTIONS = "transactions";
    private static final String KEY_SUBSCRIPTION_STATUS = "subscriptionStatus_";
    private static final String KEY_EXCLUDE_SUBSCRIPTIONS = "excludeSubscriptions_";
    private static final String KEY_INAPP_PENDING = "inappPending";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static JSONArray readArray(Context context, String key) {
        try {
            return new JSONArray(prefs(context).getString(key, "[]"));
        } catch (JSONException e) {
            Log.w(TAG, key + " : " + e);
            return new JSONArray();
        }
    }

    private static JSONObject readObject(Context context, String key) {
        try {
            return new JSONObject(prefs(context).getString(key, "{}"));
        } catch (JSONException e) {
            Log.w(TAG, key + " : " + e);
            return new JSONObject();
        }
    }

    private static void write(Context context, String key, Object json) {
        prefs(context).edit().putString(key, json.toString()).apply();
    }

    public static synchronized void saveTransaction(Context context, Purchase purchase) {
        JSONArray transactions = readArray(context, KEY_TRANSACTIONS);
        try {
            transactions.put(new JSONObject(purchase.toJSONString()));
        } catch (JSONException e) {
            Log.w(TAG, "saveTransaction : " + e);
            return;
        }
        write(context, KEY_TRANSACTIONS, transactions);
    }

    public static synchronized List<Purchase> loadTransactions(Context context) {
        List<Purchase> purchases = new ArrayList<>();
        JSONArray transactions = readArray(context, KEY_TRANSACTIONS);
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject json = transactions.optJSONObject(i);
            if (json != null) purchases.add(new PurchaseImpl(json));
        }
        return purchases;
    }

    /** Removes the stored transactions with the ids of the given ones and returns the removed records. */
    public static synchronized List<Purchase> removeTransactions(Context context, List<Purchase> purchases) {
        List<Long> ids = new ArrayList<>();
        for (Purchase purchase : purchases) ids.add(purchase.getTransactionId());

        List<Purchase> removed = new ArrayList<>();
        JSONArray kept = new JSONArray();
        JSONArray transactions = readArray(context, KEY_TRANSACTIONS);
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject json = transactions.optJSONObject(i);
            if (json == null) continue;
            if (ids.contains(json.optLong("transactionId"))) {
                removed.add(new PurchaseImpl(json));
            } else {
                kept.put(json);
            }
        }
        write(context, KEY_TRANSACTIONS, kept);
        return removed;
    }

    /** A null list forgets the status, so that it reads as never fetched. */
    public static synchronized void saveSubscriptionStatus(Context context, String playerId, List<Map<String, Object>> subscriptions) {
        if (subscriptions == null) {
            prefs(context).edit().remove(KEY_SUBSCRIPTION_STATUS + playerId).apply();
            return;
        }
        JSONArray array = new JSONArray();
        for (Map<String, Object> subscription : subscriptions) array.put(new JSONObject(subscription));
        write(context, KEY_SUBSCRIPTION_STATUS + playerId, array);
    }

    /** The player's saved status, or null when it was never fetched. */
    public static synchronized List<JSONObject> loadSubscriptionStatus(Context context, String playerId) {
        if (!prefs(context).contains(KEY_SUBSCRIPTION_STATUS + playerId)) return null;
        List<JSONObject> subscriptions = new ArrayList<>();
        JSONArray array = readArray(context, KEY_SUBSCRIPTION_STATUS + playerId);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) subscriptions.add(json);
        }
        return subscriptions;
    }

    /** Adds the purchases, by token, to the player's excluded subscriptions. */
    public static synchronized void saveExcludeSubscriptions(Context context, String playerId, Map<String, Purchase> purchases) {
        JSONObject excluded = readObject(context, KEY_EXCLUDE_SUBSCRIPTIONS + playerId);
        try {
            for (Map.Entry<String, Purchase> e : purchases.entrySet()) {
                excluded.put(e.getKey(), new JSONObject(e.getValue().toJSONString()));
            }
        } catch (JSONException e) {
            Log.w(TAG, "saveExcludeSubscriptions : " + e);
            return;
        }
        write(context, KEY_EXCLUDE_SUBSCRIPTIONS + playerId, excluded);
    }

    public static synchronized Map<String, Purchase> loadExcludeSubscriptions(Context context, String playerId) {
        Map<String, Purchase> purchases = new HashMap<>();
        JSONObject excluded = readObject(context, KEY_EXCLUDE_SUBSCRIPTIONS + playerId);
        for (Iterator<String> keys = excluded.keys(); keys.hasNext(); ) {
            String token = keys.next();
            JSONObject json = excluded.optJSONObject(token);
            if (json != null) purchases.put(token, new PurchaseImpl(json));
        }
        return purchases;
    }

    /** Takes the player's excluded subscriptions of that product out. */
    public static synchronized void removeExcludeSubscription(Context context, String playerId, String productId) {
        JSONObject excluded = readObject(context, KEY_EXCLUDE_SUBSCRIPTIONS + playerId);
        List<String> tokens = new ArrayList<>();
        for (Iterator<String> keys = excluded.keys(); keys.hasNext(); ) {
            String token = keys.next();
            JSONObject json = excluded.optJSONObject(token);
            if (json != null && json.optString("productId").equals(productId)) tokens.add(token);
        }
        for (String token : tokens) excluded.remove(token);
        write(context, KEY_EXCLUDE_SUBSCRIPTIONS + playerId, excluded);
    }

    public static synchronized void addInappPendingPurchase(Context context, PurchaseImpl purchase) {
        JSONObject pending = readObject(context, KEY_INAPP_PENDING);
        try {
            pending.put(purchase.getToken(), purchase.getTransactionId());
        } catch (JSONException e) {
            Log.w(TAG, "addInappPendingPurchase : " + e);
            return;
        }
        write(context, KEY_INAPP_PENDING, pending);
    }

    /** The transaction id kept for a pending purchase's token, or 0. */
    public static synchronized long findInappPendingPurchase(Context context, String token) {
        return readObject(context, KEY_INAPP_PENDING).optLong(token, 0);
    }

    /** Keeps exactly these pending purchases. */
    public static synchronized void saveInappPendingPurchases(Context context, Map<String, Long> pendingPurchases) {
        write(context, KEY_INAPP_PENDING, new JSONObject(pendingPurchases));
    }
}
