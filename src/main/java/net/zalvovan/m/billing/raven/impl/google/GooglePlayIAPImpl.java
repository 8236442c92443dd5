/*
 * Runs Google Play in-app billing for the SDK through one shared instance: purchases, subscription
 * upgrades or downgrades, restores, consumption and subscription status lookups. A buy or replace
 * request first checks the per-player subscription status cached by getSubscriptionStatus. It then
 * checks the store's own subscriptions, verified on the billing server, for ownership conflicts.
 * Only then does it queue a runnable that starts the GooglePlayIAP activity. That activity's
 * request reaches purchase(Activity, String, String), which drives BillingManager, reports to the
 * stored listener and calls resetPurchase to start the next queued flow. createIAP must run first,
 * because every billing call goes through the lazily created BillingManager.
 */
package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.BillingManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionVerifyCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance. The busy flag and the queue let only one
 * purchase or replacement flow own the stored listeners and the launched activity at a time.
 */
public class GooglePlayIAPImpl {
    public static final String TAG = "GooglePlayIAPImpl";
    /**
     * Stays null until createIAP finds an application context. Most public methods answer
     * INITIALIZE_FAIL while it is null, but skuList and purchase(Activity, String, String) use it
     * directly.
     */
    private BillingManager mBillingManager = null;
    /**
     * Result codes that mark a consumed subscription purchase for exclusion. It is filled on the
     * first consumeItems call that has results and is only ever added to, so later changes to the
     * session value are not picked up once it is non-empty.
     */
    private Set<Integer> excludeSubscriptionResult = new HashSet<Integer>();
    /**
     * Flows that arrived while another was running; resetPurchase drains them one at a time.
     */
    private BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * True from the moment a flow's runnable starts until resetPurchase finds the queue empty.
     */
    private AtomicBoolean isOnProceess = new AtomicBoolean();
    /**
     * Set only when a queued purchase runnable actually runs, so a waiting flow cannot overwrite
     * the listener of the flow in progress; cleared in resetPurchase.
     */
    private OnPurchaseListener purchaseListener = null;
    private OnReplaceSubscriptionsListener replaceSubscriptionsListener = null;

    /**
     * Instances come only from the holder class; use getInstance.
     */
    private GooglePlayIAPImpl() {}

    /**
     * Returns every key of the entry as a map when the required fields are present, or null after
     * logging the first failure. Log codes are built as "-86" + apiNumber + suffix, so apiNumber
     * 21 with a bad groupId logs "-8621101". Group info requires groupId, a groupLevel key,
     * itemId, storeType, productId, originalPurchaseToken, gameCode and playerId. Period info
     * requires non-zero startDate and expiresDate. subscriptionState and a boolean autoRenew are
     * always required.
     */
    private Map<String, Object> checkSubscriptionStatus(int apiNumber, boolean checkGroupInfo, boolean checkPeriodInfo, JSONObject jsonObject) {
        String targetItem = null;
        if (checkGroupInfo) {
            targetItem = jsonObject.optString("groupId", "");
            if (TextUtils.isEmpty(targetItem)) {
                Log.e(TAG, "-86" + apiNumber + "101 : groupId is invalid.");
                return null;
            }
            // Only the key's presence is checked, not its type; replaceSubscriptions later reads
            // groupLevel with getInt.
            if (!jsonObject.has("groupLevel")) {
                Log.e(TAG, "groupLevel is invalid.");
                return null;
            }

            targetItem = jsonObject.optString("itemId", "");
            if (TextUtils.isEmpty(targetItem)) {
                Log.e(TAG, "-86" + apiNumber + "118 : itemId is invalid.");
                return null;
            }

            targetItem = jsonObject.optString("storeType", "");
            if (TextUtils.isEmpty(targetItem)) {
                Log.e(TAG, "-86" + apiNumber + "103 : storeType is invalid.");
                return null;
            }

            targetItem = jsonObject.optString("productId", "");
            if (TextUtils.isEmpty(targetItem)) {
                Log.e(TAG, "-86" + apiNumber + "102 : productId is invalid.");
                return null;
            }

            targetItem = jsonObject.optString("originalPurchaseToken", "");
            if (TextUtils.isEmpty(targetItem)) {
                Log.e(TAG, "-86" + apiNumber + "104 : originalPurchaseToken is invalid.");
                return null;
            }

            targetItem = jsonObject.optString("gameCode", "");
            if (TextUtils.isEmpty(targetItem)) {
                Log.e(TAG, "-86" + apiNumber + "120 : gameCode is invalid.");
                return null;
            }

            targetItem = jsonObject.optString("playerId", "");
            if (TextUtils.isEmpty(targetItem)) {
                Log.e(TAG, "-86" + apiNumber + "108 : playerId is invalid.");
                return null;
            }
        }

        if (checkPeriodInfo) {
            long targetLong = 0;
            // optLong yields 0 for a missing or non-numeric value, so zero, absent and unparsable
            // timestamps are all rejected the same way.
            targetLong = jsonObject.optLong("startDate", 0);
            if (targetLong == 0) {
                Log.e(TAG, "-86" + apiNumber + "112 : startDate is invalid.");
                return null;
            }
            targetLong = jsonObject.optLong("expiresDate", 0);
            if (targetLong == 0) {
                Log.e(TAG, "-86" + apiNumber + "113 : expiresDate is invalid.");
                return null;
            }
        }

        targetItem = jsonObject.optString("subscriptionState", "");
        if (TextUtils.isEmpty(targetItem)) {
            Log.e(TAG, "-86" + apiNumber + "111 : subscriptionState is invalid.");
            return null;
        }
        // The value itself is discarded; getBoolean only confirms the key exists and holds a
        // boolean, or the strings "true" or "false", before the entry is accepted.
        try {
            boolean target = jsonObject.getBoolean("autoRenew");
        } catch (JSONException e) {
            Log.e(TAG, "-86" + apiNumber + "115 : autoRenew is invalid.");
            return null;
        }

        // All keys are copied, including unchecked ones, as raw org.json values. Callers that cast
        // entries to String therefore depend on the server sending strings for those keys.
        Map<String, Object> groupMapObj = new HashMap<String, Object>();
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
            try {
                String key = iter.next();
                groupMapObj.put(key, jsonObject.get(key));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return groupMapObj;
    }

    /**
     * Lazy creation. If no application context exists yet, the field stays null and a later
     * createIAP call can try again; an existing manager is always reused.
     */
    private BillingManager createtBillingManager() {
        if (mBillingManager == null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            if (context != null) {
                Log.d(TAG, "BillingManager is created");
                mBillingManager = new BillingManager(context);
            }
        }
        return mBillingManager;
    }

    /**
     * The holder idiom defers construction until the first call and relies on class initialisation
     * for one-time creation.
     */
    public static GooglePlayIAPImpl getInstance() {
        GooglePlayIAPImpl googleplayIapImpl = GooglePlayIAPImplHolder.instance;
        return googleplayIapImpl;
    }

    /**
     * Serialises the activity launch through runOrPutOperation. requestType "purchase" selects the
     * purchase branch of purchase(Activity, String, String) once the activity passes it back.
     */
    private void purchase(final Activity activity, final PurchaseData purchaseData, final OnPurchaseListener listener) {
        runOrPutOperation(new Runnable() {
            @Override
            public void run() {
                purchaseListener = listener;

                Intent intent = new Intent(activity, GooglePlayIAP.class);
                intent.putExtra("itemInfo", purchaseData.toJSONString());
                intent.putExtra("requestType", "purchase");
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Same queueing as the purchase launch. Here requestType "replaceSubscriptions" routes to the
     * else branch of purchase(Activity, String, String), and itemInfo carries the oldSku,
     * oldPurchaseToken and prorationMode added by the public replaceSubscriptions.
     */
    private void replaceSubscriptions(final Activity activity, final JSONObject itemJson, final OnReplaceSubscriptionsListener listener) {
        runOrPutOperation(new Runnable() {
            @Override
            public void run() {
                replaceSubscriptionsListener = listener;

                Intent intent = new Intent(activity, GooglePlayIAP.class);
                intent.putExtra("itemInfo", itemJson.toString());
                intent.putExtra("requestType", "replaceSubscriptions");
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Ends the current flow: it finishes the activity, resets the billing manager and drops both
     * listeners. Only after that does it hand control to the next queued runnable, which then
     * stores its own listener.
     */
    private void resetPurchase(final Activity activity) {
        if (!activity.isFinishing() || !activity.isDestroyed())
            activity.finish();

        mBillingManager.resetPurchase();
        purchaseListener = null;
        replaceSubscriptionsListener = null;

        // Either runs the next queued flow on this thread, keeping the busy flag set, or clears
        // the flag.
        takeOrStopOperation();
    }

    /**
     * Restores store subscriptions but forwards only those whose productId is in
     * sourceProductIdList, each as an object holding just its purchaseToken. When nothing matches,
     * the listener gets RESPONSE_OK with an empty list and no server call is made.
     */
    private void restoreSubscriptions(final int apiNumber, final List<String> sourceProductIdList, final OnRestoreSubscriptionsListener listener) {
        if (mBillingManager != null) {
            mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
                @Override
                public void onQuerySubscriptionsFinished(IAPResult result, JSONArray subscriptionsJsonList) {
                    if (!result.isSuccess()) {
                        listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                        return;
                    }

                    JSONArray inList = new JSONArray();

                    // An entry without productId or purchaseToken raises JSONException; it is
                    // logged and skipped, and the loop continues.
                    for (int i=0; i < subscriptionsJsonList.length(); i++) {
                        try {
                            JSONObject jsonObject = subscriptionsJsonList.getJSONObject(i);
                            if (sourceProductIdList.contains(jsonObject.getString("productId"))) {
                                inList.put(new JSONObject().put("purchaseToken", jsonObject.getString("purchaseToken")));
                            }
                        } catch (JSONException e) {
                            Log.w(TAG, e.getMessage());
                        }
                    }

                    if (inList.length() <= 0) {
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>> ());
                    } else {
                        subscriptionVerify(apiNumber, inList, listener);
                    }
                }
            });
        } else {
            listener.onRestoreSubscriptions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), new ArrayList<Map<String, Object>>());
        }
    }

    /**
     * Unfiltered variant: every store subscription's purchaseToken is sent for verification. It is
     * used by the public purchase with apiNumber 10.
     */
    private void restoreSubscriptions(final int apiNumber, final OnRestoreSubscriptionsListener listener) {
        if (mBillingManager != null) {
            mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
                @Override
                public void onQuerySubscriptionsFinished(IAPResult result, JSONArray subscriptionsJsonList) {
                    if (!result.isSuccess()) {
                        listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                        return;
                    }

                    JSONArray inList = new JSONArray();

                    for (int i=0; i < subscriptionsJsonList.length(); i++) {
                        try {
                            JSONObject jsonObject = subscriptionsJsonList.getJSONObject(i);
                            inList.put(new JSONObject().put("purchaseToken", jsonObject.getString("purchaseToken")));
                        } catch (JSONException e) {
                            Log.w(TAG, e.getMessage());
                        }
                    }

                    if (inList.length() <= 0) {
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>> ());
                    } else {
                        subscriptionVerify(apiNumber, inList, listener);
                    }
                }
            });
        } else {
            listener.onRestoreSubscriptions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), new ArrayList<Map<String, Object>>());
        }
    }

    /**
     * Starts the runnable at once on the caller's thread when no flow is active, marking one as
     * active; otherwise it parks the runnable. put on an unbounded LinkedBlockingQueue returns
     * without waiting for space.
     */
    private void runOrPutOperation(Runnable r) {
        if (isOnProceess.get()) {
            try {
                blockingQueue.put(r);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            isOnProceess.set(true);
            r.run();
        }
    }

    /**
     * Posts the tokens to the verify endpoint and builds the listener's list from
     * resultData.subscriptions. Each entry is kept only if it passes the period checks of
     * checkSubscriptionStatus under this apiNumber.
     */
    private void subscriptionVerify(final int apiNumber, JSONArray subscriptionsJsonList, final OnRestoreSubscriptionsListener listener) {
        Network net = new Network();
        net.sendSubscriptionVerify(subscriptionsJsonList, new OnSubscriptionVerifyCallback() {

            @Override
            public void onSubscriptionVerify(int responseCode, String message, String response) {
                List<Map<String, Object>> subscriptionMapList = new ArrayList<Map<String, Object>>();

                if (responseCode == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject resultDataObject = jsonObject.getJSONObject("resultData");

                        JSONArray resultDataArray = resultDataObject.getJSONArray("subscriptions");
                        if (resultDataArray == null) {
                            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), responseCode, message);
                            listener.onRestoreSubscriptions(iapResult, subscriptionMapList);
                            return;
                        }

                        int count = resultDataArray.length();
                        for (int i=0; i < count; i++) {
                            JSONObject tempObject = resultDataArray.getJSONObject(i);

                            // Entries failing validation are dropped with only a log line, so the
                            // result can be shorter than the number of tokens sent.
                            Map<String, Object> groupStatusMap = checkSubscriptionStatus(apiNumber, false, true,tempObject);
                            if (groupStatusMap == null) {
                                continue;
                            }
                            subscriptionMapList.add(groupStatusMap);
                        }
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        listener.onRestoreSubscriptions(iapResult, subscriptionMapList);
                    } catch (JSONException e) {
                        // The code is derived from apiNumber. For apiNumber 10 it is -8600000 -
                        // 10000 - 4 = -8610004, and for 23 it is -8623004.
                        int errorCode = -8600000 - (apiNumber * 1000) - 4;
                        IAPResult iapResult = new IAPResult(errorCode, e.getMessage()+" (/googleplay/verify)");
                        listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                    }
                } else {
                    // Server codes other than 0 reach the caller unchanged, except -999, which is
                    // replaced by the same apiNumber-based code used for a JSON parse failure.
                    IAPResult iapResult = new IAPResult(responseCode, message);

                    // -999: response JSON could not be parsed
                    if (responseCode == -999) {
                        int errorCode = -8600000 - (apiNumber * 1000) - 4;
                        iapResult = new IAPResult(errorCode, "JSON parsing exception (/googleplay/verify)");
                    }
                    listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                }
            }
        });
    }

    /**
     * The size check comes before take, so take normally finds an element instead of waiting. The
     * next runnable runs synchronously inside whichever callback called resetPurchase.
     */
    private void takeOrStopOperation() {
        if (blockingQueue.size() > 0) {
            Runnable r = null;
            try {
                r = blockingQueue.take();
                r.run();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            isOnProceess.set(false);
        }
    }

    /**
     * Removes the given transactions from local storage and returns the removed ones to the
     * listener, always with RESPONSE_OK. Only when something was removed and the overall result is
     * 0 does it also record subscription purchases whose per-transaction result is in the exclude
     * set. These are saved for the current player, keyed by purchase token.
     */
    public void consumeItems(Context context, ConsumeData consumeData, OnConsumeItemsListener listener) {
        List<Purchase> consumedData = DataManager.removeTransactions(context, consumeData.getConsumeData());

        if (consumedData != null && consumedData.size() > 0 && consumeData.getResult() == 0) {
            Map<String, Purchase> excludeSubscriptionList = new HashMap<String, Purchase>();
            List<ConsumeData.Result> results = consumeData.getResults();

            // 기본 제외 결과 코드 = 0, 4, 8, 10, 102
            if (excludeSubscriptionResult.size() == 0) {
                // With no session value the defaults apply. Otherwise the value is split on commas
                // and each token must parse as a bare integer: "0,4,8" gives {0, 4, 8}, and a
                // token that fails to parse is skipped. If every token fails, the set stays empty
                // and is parsed again on the next call.
                if (TextUtils.isEmpty(SessionImpl.getInstance().getUrl("excludeSubscriptionResult"))) {
                    excludeSubscriptionResult.add(0);
                    excludeSubscriptionResult.add(4);
                    excludeSubscriptionResult.add(8);
                    excludeSubscriptionResult.add(10);
                    excludeSubscriptionResult.add(102);
                } else {
                    String excludeSubscription = SessionImpl.getInstance().getUrl("excludeSubscriptionResult").trim();
                    StringTokenizer stringTokenizer = new StringTokenizer(excludeSubscription, ",");
                    while (stringTokenizer.hasMoreTokens()) {
                        try {
                            int excludeSubscriptionItem = Integer.parseInt(stringTokenizer.nextToken());
                            excludeSubscriptionResult.add(excludeSubscriptionItem);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // A transaction id that appears twice keeps its last result. A purchase with no entry
            // looks up null, which the set never contains, so that purchase is not excluded.
            Map<Long, Integer> transactionIDResult = new HashMap<Long, Integer>();

            for (ConsumeData.Result temp : results) {
                transactionIDResult.put(temp.transactionId, temp.result);
            }

            // The item type comes from cached SkuDetails when available (none before the session
            // has created the billing manager), and otherwise from the type stored on the purchase.
            for (Purchase purchase : consumedData) {
                SkuDetails productDetails = mBillingManager == null ? null : mBillingManager.getSkuDetails(purchase.getProductId());
                if (productDetails != null) {
                    // With cached details, only "subs" items are considered; every other type
                    // falls through without being recorded.
                    if (productDetails.getType().equals("subs")) {
                        if (!excludeSubscriptionResult.contains(transactionIDResult.get(purchase.getTransactionId())))
                            continue;
                        if (TextUtils.isEmpty(purchase.getToken())) {
                            continue;
                        }
                        // Keyed by token, so two purchases with the same token leave only the
                        // later one in the map.
                        excludeSubscriptionList.put(purchase.getToken(), purchase);
                        Log.v(TAG, "exclude - skulist : " + purchase.toJSONString());
                    }
                } else {
                    // Without cached details, the stored item type decides; only "subs" continues
                    // to the result-code and token checks.
                    if (!purchase.getItemType().equals("subs"))
                        continue;
                    if (!excludeSubscriptionResult.contains(transactionIDResult.get(purchase.getTransactionId())))
                        continue;
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        continue;
                    }
                    excludeSubscriptionList.put(purchase.getToken(), purchase);
                    Log.v(TAG, "exclude - setting : " + purchase.toJSONString());
                }
            }

            String playerId = SessionImpl.getInstance().getPlayerID();
            // Saved even when no purchase qualified, so the player's stored exclusions become an
            // empty map in that case.
            DataManager.saveExcludeSubscriptions(context, playerId, excludeSubscriptionList);
        }

        listener.onConsumeItems(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), consumedData);
    }

    /**
     * Must precede every other billing call. Repeating it keeps the existing manager.
     */
    public void createIAP() {
        createtBillingManager();
    }

    public String getIapSdkVersion() {
        return "PlayBilling";
    }

    /**
     * Asks the store for remaining transactions, but the listener receives the locally stored
     * transactions loaded afterwards, not the purchases from the store callback. The verify flag
     * comes from the session value and is true only for "true", ignoring case.
     */
    public void getRemainTransactions(final Context context, final OnGetRemainTransactionsListener listener) {
        if (mBillingManager != null) {
            boolean isVerify = Boolean.parseBoolean(SessionImpl.getInstance().getUrl("iapRemainPendingResult"));

            mBillingManager.getRemainTransactions(isVerify, new BillingManager.QueryPurchasesFinishedListener() {
                @Override
                public void onQueryPurchasesFinished(IAPResult result, List<Purchase> purchases) {
                    List<Purchase> loadData = DataManager.loadTransactions(context);
                    // && binds tighter than ||. The result is OK whenever local data is non-empty
                    // or the store did not answer MARKET_ERROR. Only MARKET_ERROR together with no
                    // local data passes the store result on, with a null list.
                    if (loadData != null && loadData.size() > 0 || result.getResponse() != IAPResult.IAPResponse.MARKET_ERROR.getResponse()) {
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        listener.onGetRemainTransactions(iapResult, loadData);
                    } else {
                        listener.onGetRemainTransactions(result, null);
                    }
                }
            });
        } else {
            listener.onGetRemainTransactions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
        }
    }

    /**
     * Fetches the player's subscriptions from the server and keeps the entries that pass the group
     * checks with apiNumber 21. It saves that list for the current player and returns it. Every
     * failure path saves null for the player before reporting.
     */
    public void getSubscriptionStatus(final OnGetSubscriptionStatusListener listener) {
        Network net = new Network();
        net.sendSubscriptionStatus("", new OnSubscriptionStatusCallback() {
            @Override
            public void onSubscriptionStatus(int responseCode, String message, String response) {
                try {
                    if (responseCode != 0) {
                        IAPResult iapResult = new IAPResult(responseCode, message);

                        if (responseCode == -999) {
                            // Matches the apiNumber-based scheme: -8600000 - 21 * 1000 - 4 =
                            // -8621004.
                            iapResult = new IAPResult(-8621004, "Json parsing fail");
                        }
                        DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID(), null);
                        listener.onGetSubscriptionStatus(iapResult, new ArrayList<Map<String, Object>>());
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject resultDataObject = jsonObject.getJSONObject("resultData");

                    JSONArray resultDataArray = resultDataObject.getJSONArray("subscriptions");

                    List<Map<String, Object>> subscriptionMapList = new ArrayList<Map<String, Object>>();

                    int count = resultDataArray.length();
                    for (int i=0; i < count; i++) {
                        JSONObject tempObject = resultDataArray.getJSONObject(i);
                        // Only group fields are checked here, not dates, so entries need groupId,
                        // itemId, storeType and the other ownership fields to be cached.
                        Map<String, Object> groupStatusMap = checkSubscriptionStatus(21, true, false, tempObject);
                        if (groupStatusMap == null) {
                            continue;
                        }
                        subscriptionMapList.add(groupStatusMap);
                    }

                    DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID(), subscriptionMapList);
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    listener.onGetSubscriptionStatus(iapResult, subscriptionMapList);
                } catch(JSONException e) {
                    e.printStackTrace();
                    DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID(), null);
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                    listener.onGetSubscriptionStatus(iapResult, new ArrayList<Map<String, Object>>());
                }
            }
        });
    }

    /**
     * Handles the request the launched activity sends back. requestType "purchase" buys, and any
     * other non-empty value replaces. Each outcome goes to the matching stored listener and then
     * to resetPurchase, which also finishes the activity and releases the queue. Empty arguments
     * report PARAMETER_INVALIDATE to whichever listener is set.
     */
    public void purchase(final Activity activity, String requestType, String itemInfo) {
        if (!TextUtils.isEmpty(requestType) && !TextUtils.isEmpty(itemInfo)) {
            if (requestType.equals("purchase")) {
                mBillingManager.purchase(activity, itemInfo, new BillingManager.PurchaseListener() {
                    @Override
                    public void onPurchase(IAPResult result, Purchase purchase) {
                        if (purchaseListener != null) {
                            purchaseListener.onPurchase(result, purchase);
                        }

                        resetPurchase(activity);
                    }
                });
            } else {
                mBillingManager.replaceSubscriptions(activity, itemInfo, new BillingManager.ReplaceSubscriptionsListener() {
                    @Override
                    public void onReplaceSubscriptions(IAPResult result, Purchase purchase) {
                        if (replaceSubscriptionsListener != null) {
                            replaceSubscriptionsListener.onReplaceSubscriptions(result, purchase);
                        }

                        resetPurchase(activity);
                    }
                });
            }
        } else {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

            if (purchaseListener != null) {
                purchaseListener.onPurchase(iapResult, null);
            } else {
                replaceSubscriptionsListener.onReplaceSubscriptions(iapResult, null);
            }

            resetPurchase(activity);
        }
    }

    /**
     * Kinds other than "P" are queued for purchase straight away. A "P" item is checked against
     * the cached status for this player and then against the store's verified subscriptions. It is
     * queued only when neither check shows the item, or another product of its group, as owned.
     * Every rejection returns a PurchaseImpl carrying requestId and productId.
     */
    public void purchase(final Activity activity, final PurchaseData purchaseData, long requestId, final OnPurchaseListener listener) {
        Log.d(TAG, "GooglePlayIAP.purchase is called");

        final PurchaseImpl responsePurchase = new PurchaseImpl(requestId, purchaseData.getProductId());

        if (mBillingManager == null) {
            listener.onPurchase(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), responsePurchase);
            return;
        }

        if (!purchaseData.getKindType().equals("P")) {
            purchase(activity, purchaseData, listener);
            return;
        }

        // Requires getSubscriptionStatus to have stored a list for the current player; a null list
        // stops the flow with -8610120.
        List<JSONObject> subscriptionStatusJsonList = DataManager.loadSubscriptionStatus(activity.getApplicationContext(), SessionImpl.getInstance().getPlayerID());
        if (subscriptionStatusJsonList == null) {
            listener.onPurchase(new IAPResult(-8610120,
                    "subscriptionStatusList is null. Please call getSubscriptionStatus."), responsePurchase);
            return;
        }

        for (JSONObject subscriptionStatus : subscriptionStatusJsonList) {
            // A cached entry counts as owned when it has no state or its state is exactly "lapse"
            // or "active". The itemId match is tested before the groupId match, so the same item
            // reports -8610101 or -8610103 rather than the group codes.
            if (!subscriptionStatus.has("subscriptionState") || subscriptionStatus.optString("subscriptionState").equals("lapse") || subscriptionStatus.optString("subscriptionState").equals("active")) {
                try {
                    if (subscriptionStatus.getString("itemId").equals(purchaseData.getItemId())) {
                        if (subscriptionStatus.optString("storeType").equals("googleplay")) {
                            listener.onPurchase(new IAPResult(-8610101, "This product is owned."), responsePurchase);
                        } else {
                            listener.onPurchase(new IAPResult(-8610103, "This product is owned. (Another store)"), responsePurchase);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.getMessage() + " (subscriptionStatus doesn't have itemId)");
                }
                try {
                    if (subscriptionStatus.getString("groupId").equals(purchaseData.getSubscriptionGroupId())) {
                        if (subscriptionStatus.optString("storeType").equals("googleplay")) {
                            listener.onPurchase(new IAPResult(-8610105, "One of the group's products is already owned."), responsePurchase);
                        } else {
                            listener.onPurchase(new IAPResult(-8610107, "One of the group's products is already owned. (Another store)"), responsePurchase);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.getMessage() + " (subscriptionStatus doesn't have groupId)");
                }
            }
        }
        // Uses apiNumber 10, so verify failures surface as -8610004. A failed restore keeps its
        // response and detail code, with " (restoreSubscriptions)" appended to the message.
        restoreSubscriptions(10, new OnRestoreSubscriptionsListener() {
            @Override
            public void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> subscriptionMapList) {

                if (!result.isSuccess()) {
                    IAPResult iapResult = new IAPResult(result.getResponse(), result.getDetailCode(), result.getMessage() + " (restoreSubscriptions)");
                    listener.onPurchase(iapResult, responsePurchase);
                    return;
                }
                if (subscriptionMapList != null && subscriptionMapList.size() > 0) {
                    for (Map<String, Object> temp : subscriptionMapList) {
                        String subscriptionState = (String) temp.get("subscriptionState");
                        // An empty or missing state counts as owned here, as do "lapse" and
                        // "active" in any case. Unlike the cached check, this comparison ignores
                        // case.
                        if (!TextUtils.isEmpty(subscriptionState)
                                && !(subscriptionState.equalsIgnoreCase("lapse") || subscriptionState.equalsIgnoreCase("active"))) {
                            continue;
                        }
                        // These conflicts come from store purchases verified on the server, so
                        // they report the "(Another PID)" codes -8610102 and -8610106.
                        if (temp.containsKey("productId") && temp.get("productId").equals(purchaseData.getProductId())) {
                            listener.onPurchase(new IAPResult(-8610102, "This product is owned. (Another PID)"), responsePurchase);
                            return;
                        }
                        if (temp.containsKey("groupId") && temp.get("groupId").equals(purchaseData.getSubscriptionGroupId())) {
                            listener.onPurchase(new IAPResult(-8610106, "One of the group's products is already owned. (Another PID)"), responsePurchase);
                            return;
                        }
                    }
                }
                // Reached only when no restored subscription conflicts, including when the restore
                // returned an empty list.
                purchase(activity, purchaseData, listener);
            }
        });
    }

    /**
     * Switches an owned Google Play subscription to another product of the same group. The cached
     * status must show an active or lapsed entry in the group with a different itemId. The store
     * and server must then confirm that this player holds the old product with the same
     * originalPurchaseToken, and no other player holds an owned product of the group. Only then is
     * the replacement queued.
     */
    public void replaceSubscriptions(final Activity activity, final PurchaseData purchaseData, long requestId, final OnReplaceSubscriptionsListener listener) {
        final PurchaseImpl responsePurchase = new PurchaseImpl(requestId, purchaseData.getProductId());

        if (mBillingManager == null) {
            listener.onReplaceSubscriptions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), responsePurchase);
            return;
        }

        List<JSONObject> subscriptionStatusJsonList = DataManager.loadSubscriptionStatus(activity.getApplicationContext(), SessionImpl.getInstance().getPlayerID());
        if (subscriptionStatusJsonList == null) {
            listener.onReplaceSubscriptions(new IAPResult(-8623120,
                    "subscriptionStatusList is null. Please call getSubscriptionStatus."), responsePurchase);
            return;
        }
        // An empty cached list means no group member is owned, so this is reported before any
        // scan.
        if (subscriptionStatusJsonList.size() == 0) {
            Log.d(TAG, "subscriptionStatusJsonList.size() == 0");
            listener.onReplaceSubscriptions(new IAPResult(-8623126,
                    "Any product of the group is not owned."), responsePurchase);
            return;
        }

        JSONObject oldSubscription = null;
        // Scans the cached entries in order. Owning the same item rejects the request, and a
        // non-owned entry for the same item is skipped. The first same-group entry with another
        // itemId decides the outcome: another store gives -8623131, a non-owned state gives
        // -8623126, and an owned state is taken as the old subscription.
        for (JSONObject subscriptionStatus : subscriptionStatusJsonList) {
            if (subscriptionStatus.optString("itemId", "").equals(purchaseData.getItemId())) {
                if (!subscriptionStatus.has("subscriptionState") || subscriptionStatus.optString("subscriptionState").equals("active") || subscriptionStatus.optString("subscriptionState").equals("lapse")) {
                    if (subscriptionStatus.optString("storeType", "").equals("googleplay")) {
                        listener.onReplaceSubscriptions(new IAPResult(-8623128,
                                "This product is owned."), responsePurchase);
                    } else {
                        listener.onReplaceSubscriptions(new IAPResult(-8623130,
                                "This product is owned. (Another store)"), responsePurchase);
                    }
                    return;
                }
                continue;
            } else if (subscriptionStatus.optString("groupId", "").equals(purchaseData.getSubscriptionGroupId())) {
                if (!subscriptionStatus.optString("storeType", "").equals("googleplay")) {
                    listener.onReplaceSubscriptions(new IAPResult(-8623131,
                            "Can't upgrade/downgrade in this market."), responsePurchase);
                    return;
                }
                // Unlike the same-item test, a missing state here does not count as owned.
                if (subscriptionStatus.has("subscriptionState") && (subscriptionStatus.optString("subscriptionState").equals("active") || subscriptionStatus.optString("subscriptionState").equals("lapse"))) {
                    oldSubscription = subscriptionStatus;
                    break;
                } else {
                    Log.d(TAG, "oldSku is expired");
                    listener.onReplaceSubscriptions(new IAPResult(-8623126,
                            "Any product of the group is not owned."), responsePurchase);
                    return;
                }
            }
        }
        if (oldSubscription == null) {
            Log.d(TAG, "oldSubscription is null");
            listener.onReplaceSubscriptions(new IAPResult(-8623126,
                    "Any product of the group is not owned."), responsePurchase);
            return;
        } else {
            // The request log is sent once an old subscription is chosen, before the store and
            // server checks run.
            LogManager.sendReplaceSubscriptionsRequestLog(ActivityManager.getInstance().getApplicationContext(),
                    Long.toString(requestId), oldSubscription.optString("productId"),
                    purchaseData.getProductId());
        }


        final JSONObject oldSubscriptionJson = oldSubscription;

        // Verification is limited to store purchases of the new product and the old product.
        List<String> sourceProductIdList = new ArrayList<String>();
        sourceProductIdList.add(purchaseData.getProductId());
        sourceProductIdList.add(oldSubscription.optString("productId"));

        // apiNumber 23 maps verify failures to -8623004. The callback checks ownership and account
        // match before launching the replacement.
        restoreSubscriptions(23, sourceProductIdList,new OnRestoreSubscriptionsListener() {
            @Override
            public void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> subscriptionMapList) {

                if (!result.isSuccess()) {
                    IAPResult iapResult = new IAPResult(result.getResponse(), result.getDetailCode(), result.getMessage() + " (restoreSubscriptions)");
                    listener.onReplaceSubscriptions(iapResult, null);
                    return;
                }
                // An empty verified list means neither product was found on this store account.
                if (subscriptionMapList == null || subscriptionMapList.size() == 0) {
                    Log.d(TAG, "Subscription verify result is empty.");
                    listener.onReplaceSubscriptions(new IAPResult(-8623132,
                            "Can't upgrade/downgrade on this market account."), responsePurchase);
                    return;
                }

                String oldSubscriptionOriginalPurchaseToken = oldSubscriptionJson.optString("originalPurchaseToken");
                String playerId = SessionImpl.getInstance().getPlayerID();

                // canReplace becomes true only when the current player's verified entry for the
                // old product is active or lapsed and has the same originalPurchaseToken as the
                // cached one. Entries lacking playerId or state are ignored, and so are the
                // current player's entries for other products.
                boolean canReplace = false;
                for (Map<String, Object> temp : subscriptionMapList) {
                    String itemPlayerId = null;
                    if (temp.containsKey("playerId")) {
                        itemPlayerId = (String) temp.get("playerId");
                    }
                    String subscriptionState = null;
                    if (temp.containsKey("subscriptionState")) {
                        subscriptionState = (String) temp.get("subscriptionState");
                    }
                    if (TextUtils.isEmpty(itemPlayerId) || TextUtils.isEmpty(subscriptionState)) {
                        continue;
                    }
                    String productId = null;
                    if (temp.containsKey("productId")) {
                        productId = (String) temp.get("productId");
                    }
                    String oriPurchaseToken = null;
                    if (temp.containsKey("originalPurchaseToken")) {
                        oriPurchaseToken = (String) temp.get("originalPurchaseToken");
                    }
                    String subscriptionGroupId = null;
                    if (temp.containsKey("groupId")) {
                        subscriptionGroupId = (String) temp.get("groupId");
                    }
                    // A verified subscription of the same group that belongs to a different player
                    // and is active or lapsed blocks the replacement with -8623127.
                    if (!itemPlayerId.equals(playerId)) {
                        if (!TextUtils.isEmpty(subscriptionGroupId) && subscriptionGroupId.equals(purchaseData.getSubscriptionGroupId()) &&
                                (subscriptionState.equals("active") || subscriptionState.equals("lapse"))) {
                            listener.onReplaceSubscriptions(new IAPResult(-8623127,
                                    "One of the group\u2019s products is already owned. (Another PID)"), responsePurchase);
                            return;
                        }
                    } else {
                        if (!TextUtils.isEmpty(productId) && productId.equals(oldSubscriptionJson.optString("productId"))) {
                            if (!(subscriptionState.equals("active") || subscriptionState.equals("lapse"))) {
                                Log.d(TAG, "oldSubscription");
                                listener.onReplaceSubscriptions(new IAPResult(-8623132,
                                        "Can't upgrade/downgrade on this market account."), responsePurchase);
                                return;
                            }
                            if (!TextUtils.isEmpty(oriPurchaseToken) && oriPurchaseToken.equals(oldSubscriptionOriginalPurchaseToken)) {
                                canReplace = true;
                                break;
                            } else {
                                Log.d(TAG, "The owner of oldSubscription isn't now playerId.");
                                listener.onReplaceSubscriptions(new IAPResult(-8623132,
                                        "Can't upgrade/downgrade on this market account."), responsePurchase);
                                return;
                            }
                        }
                    }
                }

                if (!canReplace) {
                    Log.d(TAG, "canReplace is false.");
                    listener.onReplaceSubscriptions(new IAPResult(-8623132,
                            "Can't upgrade/downgrade on this market account."), responsePurchase);
                    return;
                }

                // Starts from the purchase data and adds the old product id, and the cached
                // purchaseToken as oldPurchaseToken, which is "" when the cached entry has none.
                // If a JSONException occurs, the object keeps whatever was put before it, and the
                // replacement is queued anyway.
                JSONObject replaceItemJson = new JSONObject();
                try {
                    replaceItemJson = new JSONObject(purchaseData.toJSONString());
                    replaceItemJson.put("oldSku", oldSubscriptionJson.getString("productId"));
                    replaceItemJson.put("oldPurchaseToken", oldSubscriptionJson.optString("purchaseToken"));
                    // Compares the cached groupLevel with the new one. Old level 1 against new
                    // level 2 gives mode 4; equal levels or a lower new level give mode 2.
                    if (oldSubscriptionJson.getInt("groupLevel") < purchaseData.getSubscriptionGroupLevel()) {
                        replaceItemJson.put("prorationMode", 4); // DEFERRED(4)
                    } else {
                        replaceItemJson.put("prorationMode", 2); // IMMEDIATE_AND_CHARGE_PRORATED_PRICE(2)
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                replaceSubscriptions(activity, replaceItemJson, listener);
            }
        });
    }

    /**
     * Restores every store subscription and verifies the whole array returned by the store on the
     * server. It is not queued. Entries must pass the period checks with apiNumber 22, so -999
     * becomes -8622004, while a parse failure here reports EXCEPTION_OCCURE instead of a derived
     * code.
     */
    public void restoreSubscriptions(final OnRestoreSubscriptionsListener listener) {
        if (mBillingManager == null) {
            listener.onRestoreSubscriptions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), new ArrayList<Map<String, Object>>());
            return;
        }

        mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
            @Override
            public void onQuerySubscriptionsFinished(IAPResult result, JSONArray subscriptionsJsonList) {
                if (!result.isSuccess()) {
                    listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                    return;
                }

                // A null or empty store list returns RESPONSE_OK with an empty list without
                // contacting the server.
                if (subscriptionsJsonList == null || subscriptionsJsonList.length() <= 0) {
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>> ());
                } else {
                    Network net = new Network();
                    net.sendSubscriptionVerify(subscriptionsJsonList, new OnSubscriptionVerifyCallback() {

                        @Override
                        public void onSubscriptionVerify(int responseCode, String message, String response) {
                            List<Map<String, Object>> subscriptionMapList = new ArrayList<Map<String, Object>>();
                            if (responseCode == 0) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONObject resultDataObject = jsonObject.getJSONObject("resultData");

                                    JSONArray resultDataArray = resultDataObject.getJSONArray("subscriptions");
                                    if (resultDataArray == null) {
                                        IAPResult iapResult = new IAPResult(responseCode, message);
                                        listener.onRestoreSubscriptions(iapResult, subscriptionMapList);
                                        return;
                                    }
                                    int count = resultDataArray.length();

                                    for (int i = 0; i < count; i++) {
                                        JSONObject tempObject = resultDataArray.getJSONObject(i);
                                        Map<String, Object> groupStatusMap = checkSubscriptionStatus(22, false, true, tempObject);
                                        if (groupStatusMap == null) {
                                            continue;
                                        }
                                        subscriptionMapList.add(groupStatusMap);
                                    }

                                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                    listener.onRestoreSubscriptions(iapResult, subscriptionMapList);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                                    listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                                }
                            } else {
                                IAPResult iapResult = new IAPResult(responseCode, message);

                                if (responseCode == -999) {
                                    iapResult = new IAPResult(-8622004, "Json parsing fail");
                                }
                                listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Callback for skuList; it receives the manager's result and details map unchanged.
     */
    public interface SkuListener {
        void onSku(IAPResult result, Map<String, SkuDetails> skuDetailsMap);
    }

    /**
     * Passes the query straight to the billing manager, so createIAP must have created it first.
     */
    public void skuList(List<String> skuList, String itemType, final SkuListener listener) {
        mBillingManager.skuList(skuList, itemType, new BillingManager.SkuListener() {
            @Override
            public void onSku(IAPResult result, Map<String, SkuDetails> skuDetailsMap) {
                listener.onSku(result, skuDetailsMap);
            }
        });
    }

    /**
     * consumedData is whatever removeTransactions returned, which can be null or empty.
     */
    public interface OnConsumeItemsListener {
        void onConsumeItems(IAPResult result, List<Purchase> consumedData);
    }

    /**
     * Holder whose class initialisation creates the single instance on first use of getInstance.
     */
    private static class GooglePlayIAPImplHolder {
        static final GooglePlayIAPImpl instance = new GooglePlayIAPImpl();
    }
}
