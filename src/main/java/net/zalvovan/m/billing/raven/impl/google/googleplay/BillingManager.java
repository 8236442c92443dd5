/*
 * Wraps the Play Billing client for the store layer: it connects on demand, caches SKU details,
 * starts purchase and subscription-replacement flows, and turns the library's purchase callbacks
 * into IAPResult plus Purchase reports. Every public request goes through executeServiceRequest,
 * which runs it at once when the client is ready or after a connection attempt; each request then
 * re-checks readiness and reports mConnectErrorCode if still unconnected. Returned purchases are
 * stored through saveTransaction, then consumed (one-time items) or acknowledged (subscriptions),
 * and the caller hears back only after ConcurrentWorkHelper sees those market calls finish.
 * purchase() and replaceSubscriptions() set the listener fields and purchaseInfo that
 * onPurchasesUpdated reads.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's PurchasesUpdatedListener in the constructor, so results of every
 * billing flow launched here come back through onPurchasesUpdated on this same instance.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Built once in the constructor and used by every method; none of them null-check it, so the
     * constructor must run first.
     */
    private BillingClient mBillingClient = null;
    /**
     * Response code from the most recent connection attempt, or -1 after a service disconnect. It
     * starts at 0. Readiness-failure branches copy it into their IAPResult as the detail code and
     * use it to pick the message.
     */
    private int mConnectErrorCode;

    /**
     * In-memory cache keyed by SKU id, filled by skuList() and purchase() and read by
     * getSkuDetails(). It is only added to, never cleared. Price currency and micros on reported
     * purchases come from here, so a purchase whose SKU was never queried carries no market price,
     * and saveExtraPurchase skips it entirely.
     */
    private Map<String, SkuDetails> mSkuMap = new HashMap<>();

    /**
     * Receives skuList() results; the map holds only SKUs the store returned for that one call,
     * not the whole cache.
     */
    public interface SkuListener {
        void onSku(IAPResult result, Map<String, SkuDetails> skuMap);
    }

    /**
     * Listener of the purchase() request in flight. It is set just before the SKU query and stays
     * set after a successful result until resetPurchase() or a failed onPurchasesUpdated clears
     * it.
     */
    private PurchaseListener purchaseListener = null;
    public interface PurchaseListener {
        void onPurchase(IAPResult result, Purchase purchase);
    }

    /**
     * Listener of the replaceSubscriptions() request in flight, set before that request's JSON is
     * parsed. onPurchasesUpdated sends every replacement outcome to it.
     */
    private ReplaceSubscriptionsListener replaceSubscriptionsListener = null;
    public interface ReplaceSubscriptionsListener {
        void onReplaceSubscriptions(IAPResult result, Purchase purchase);
    }

    /**
     * Raw JSON string of the request in flight, taken from purchase() or replaceSubscriptions().
     * Fields read from it are productId, transactionId, kindType ("P" means subscription), oldSku,
     * oldPurchaseToken and prorationMode. Callbacks parse it again each time they need a value,
     * and an empty value makes the success branches of onPurchasesUpdated skip dispatch to the
     * listeners.
     */
    private String purchaseInfo = "";

    /**
     * Used both for public results and internally to collect each SKU type's purchases; a null
     * list means nothing to report for that type.
     */
    public interface QueryPurchasesFinishedListener {
        void onQueryPurchasesFinished(IAPResult result, List<Purchase> purchases);
    }

    /**
     * Receives restoreSubscriptions() output, an array of {productId, purchaseToken} objects that
     * is empty on any early failure.
     */
    public interface QuerySubscriptionsFinishedListener {
        void onQuerySubscriptionsFinished(IAPResult result, JSONArray jsonArray);
    }

    /**
     * Completion signal for consume(). It fires whether or not the market call succeeded, so a
     * waiting ConcurrentWork always finishes.
     */
    private interface ConsumeListener {
        void onConsumed();
    }

    /**
     * Completion signal for acknowledge(). Like ConsumeListener, it is called on success, failure
     * and skip alike.
     */
    private interface AcknowledgeListener {
        void onAcknowledged();
    }

    /**
     * Builds the client with pending purchases enabled, which is required before purchases in the
     * pending state can be returned, and this instance as the update listener. It then starts a
     * connection with no follow-up runnable, so later requests usually find the client ready.
     */
    public BillingManager(final Context context) {
        if(mBillingClient == null) {
            BillingClient.Builder builder = BillingClient.newBuilder(context);
            builder.enablePendingPurchases();
            builder.setListener(this);
            mBillingClient = builder.build();
        }
        // Connection setup is asynchronous; a request made before it completes goes through
        // executeServiceRequest, which may start a second connection attempt with its own
        // runnable.
        if (!mBillingClient.isReady()) {
            startServiceConnection(null);
        }
    }

    /**
     * Collects every unprocessed purchase of both SKU types for the caller. The subscription query
     * and the one-time query each add their saved purchases to one shared list, and the caller is
     * told through onFinishAll. With isAll false, purchases not yet in the PURCHASED state are
     * only logged and left out; with isAll true they are saved and returned, though consume and
     * acknowledge skip them.
     */
    public void getRemainTransactions(final boolean isAll, final QueryPurchasesFinishedListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Reached after a failed connection attempt too, because startServiceConnection
                // runs the runnable on both success and failure. This branch reports the stored
                // setup code, for example -1 after a disconnect gives the "not connected" message.
                if (!mBillingClient.isReady()) {
                    IAPResult result = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), getErrorMessageFromGoogle(mConnectErrorCode));
                    result.setDetailCode(mConnectErrorCode);

                    Log.e(TAG, "Can not connect service.");
                    listener.onQueryPurchasesFinished(result, null);
                    return;
                }

                // Shared by the two works below. Each appends its own type's list when its query
                // finishes, so the order of subscriptions against one-time items depends on which
                // callback runs first.
                final List<Purchase> purchases = new ArrayList<>();

                List<ConcurrentWork> works = new ArrayList<>();

                works.add(new ConcurrentWork() {
                    @Override
                    public void run() {
                        queryPurchasesSubscriptions(isAll, new QueryPurchasesFinishedListener() {
                            @Override
                            public void onQueryPurchasesFinished(IAPResult result, List<Purchase> list) {
                                if(list != null && !list.isEmpty()) {
                                    purchases.addAll(list);
                                }
                                finish();
                            }
                        });
                    }
                });

                works.add(new ConcurrentWork() {
                    @Override
                    public void run() {
                        queryPurchasesInapp(isAll, new QueryPurchasesFinishedListener() {
                            @Override
                            public void onQueryPurchasesFinished(IAPResult result, List<Purchase> list) {
                                if(list != null && !list.isEmpty()) {
                                    purchases.addAll(list);
                                }
                                finish();
                            }
                        });
                    }
                });

                // This overload takes an extra 30L argument that the other calls in this class do
                // not pass. Once all works have called finish(), the result is always RESPONSE_OK,
                // even when both queries found nothing or one query's result carried an error.
                ConcurrentWorkHelper.waitForAllDone(works, 30L, new ConcurrentWorkHelper.FinishAllListener() {
                    @Override
                    public void onFinishAll() {
                        Log.d(TAG, "queryPurchases subs/inapp done.");
                        listener.onQueryPurchasesFinished(new IAPResult(IAPResponse.RESPONSE_OK), purchases);
                    }
                });
            }
        });
    }

    /**
     * Reads owned subscriptions synchronously from the client's cache, then drops any whose token
     * the player's saved subscription status or exclude list already knows. It saves each
     * remaining purchase and acknowledges it. Each early return reports RESPONSE_OK with a null
     * list, which getRemainTransactions treats as "nothing to add".
     */
    private void queryPurchasesSubscriptions(boolean isAll, final QueryPurchasesFinishedListener listener) {
        long purchaseStartTime = System.currentTimeMillis();
        PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        Log.i(TAG, "Querying purchases (type:SUBS) elapsed time: " + (System.currentTimeMillis() - purchaseStartTime) + "ms");
        // Every "nothing left" case below answers with RESPONSE_OK and null, so the caller cannot
        // tell a failed query from an empty one.
        if (purchaseResult == null) {
            listener.onQueryPurchasesFinished(new IAPResult(IAPResponse.RESPONSE_OK), null);
            return;
        }
        List<com.android.billingclient.api.Purchase> purchaseList = purchaseResult.getPurchasesList();
        if (purchaseList == null || purchaseList.isEmpty()) {
            listener.onQueryPurchasesFinished(new IAPResult(IAPResponse.RESPONSE_OK), null);
            return;
        }

        // The first filter removes tokens present in the stored subscription status for the
        // current player; the second removes tokens in that player's exclude map. Each filter
        // returns a new list, and an empty result stops here before any save.
        List<com.android.billingclient.api.Purchase> excludedList = excludeSubscriptionsStatus(purchaseList);
        if (excludedList == null || excludedList.isEmpty()) {
            listener.onQueryPurchasesFinished(new IAPResult(IAPResponse.RESPONSE_OK), null);
            return;
        }

        excludedList = excludeVerifyPU(excludedList);
        if (excludedList == null || excludedList.isEmpty()) {
            listener.onQueryPurchasesFinished(new IAPResult(IAPResponse.RESPONSE_OK), null);
            return;
        }

        final List<Purchase> purchases = new ArrayList<>();

        List<ConcurrentWork> works = new ArrayList<>();

        for (final com.android.billingclient.api.Purchase purchase : excludedList) {
            Log.d(TAG, purchase.getSkus().get(0));
            Log.d(TAG, purchase.getOriginalJson());

            // Each purchase is wrapped and typed SUBS before being saved. Price fields are filled
            // only if this SKU's details were fetched earlier in this session.
            final PurchaseImpl purchaseImpl = new PurchaseImpl(purchase);
            purchaseImpl.setItemType(BillingClient.SkuType.SUBS);
            SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
            if (skuDetails != null) {
                purchaseImpl.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                purchaseImpl.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
            }

            // State 1 is PURCHASED. PENDING and unknown states reach this block; with isAll false
            // they are reported through the remain log and never saved or acknowledged.
            if (purchase.getPurchaseState() != 1) {
                Log.d(TAG, "purchaseState is not PURCHASED. state: " + purchase.getPurchaseState());
                // PENDING or UNKNOWN state!!!!!!!!!!

                if (!isAll) {
                    // skip all PENDING/UNKNOWN state
                    Log.d(TAG, "Pending transaction is skipped.");

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
                    List<Purchase> remainList = new ArrayList<>();
                    remainList.add(purchaseImpl);
                    LogManager.sendGetRemainLog(context, result, remainList);
                    continue;
                }
            }

            // A subscription gets a fresh generated id when the wrapper carries none. Unlike the
            // one-time path, the developer payload and the pending store are not consulted;
            // saveTransaction may still replace this id with a stored one.
            if (purchaseImpl.getTransactionId() == 0) {
                purchaseImpl.setTransactionId(Utility.generateTransactionId(9));
            }

            // Acknowledgement is queued only after the local save, so a purchase is recorded
            // before the market is told it was handled.
            if (saveTransaction(purchaseImpl)) {
                works.add(getAcknowledgeWork(purchaseImpl));
                purchases.add(purchaseImpl);
            }
        }

        // With an empty works list this presumably completes at once; the callback hands over only
        // purchases that were saved.
        ConcurrentWorkHelper.waitForAllDone(works, new ConcurrentWorkHelper.FinishAllListener() {
            @Override
            public void onFinishAll() {
                Log.d(TAG, "queryPurchases:subs consumes done.");
                listener.onQueryPurchasesFinished(new IAPResult(IAPResponse.RESPONSE_OK), purchases);
            }
        });
    }

    /**
     * Adapts acknowledge() to the ConcurrentWork contract: the work calls finish() once
     * acknowledge reports back, which it does on success, failure or skip.
     */
    private ConcurrentWork getAcknowledgeWork(final PurchaseImpl purchase) {
        return new ConcurrentWork() {
            @Override
            public void run() {
                acknowledge(purchase, new AcknowledgeListener() {
                    @Override
                    public void onAcknowledged() {
                        finish();
                    }
                });
            }
        };
    }

    /**
     * One-time counterpart of queryPurchasesSubscriptions, without the status and exclude filters.
     * It also keeps the stored transaction ids of pending purchases, skips items whose kind in the
     * cached SKU list is "Y", and consumes the others after saving. Consuming is what lets a
     * one-time item be bought again.
     */
    private void queryPurchasesInapp(final boolean isAll, final QueryPurchasesFinishedListener listener) {
        long purchaseStartTime = System.currentTimeMillis();
        PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Log.i(TAG, "Querying purchases (type:INAPP) elapsed time: " + (System.currentTimeMillis() - purchaseStartTime) + "ms");
        if (purchaseResult == null) {
            Log.d(TAG, "PurchasesResult is null.");
            listener.onQueryPurchasesFinished(new IAPResult(IAPResponse.RESPONSE_OK), null);
            return;
        }
        List<com.android.billingclient.api.Purchase> purchaseList = purchaseResult.getPurchasesList();

        if (purchaseList == null || purchaseList.isEmpty()) {
            Log.d(TAG, "purchaseList is null or empty.");
            listener.onQueryPurchasesFinished(new IAPResult(IAPResponse.RESPONSE_OK), null);
            return;
        }
        Log.d(TAG, "purchaseList size : "+purchaseList.size());


        // Fetched once for the whole loop. The same context serves the pending-store lookups, the
        // remain logs and the final saveInappPendingPurchases call.
        Context context = ActivityManager.getInstance().getApplicationContext();
        final List<Purchase> purchases = new ArrayList<>();

        List<ConcurrentWork> works = new ArrayList<>();

        // Token to transaction id for pending purchases that already had an id stored. After the
        // loop the whole map is passed to DataManager.saveInappPendingPurchases, so ids found in
        // this pass are written back even when isAll skips their purchase.
        Map<String, Long> pendingTransactions = new HashMap<>();
        for (final com.android.billingclient.api.Purchase purchase : purchaseList) {
            Log.d(TAG, purchase.getOriginalJson());

            final PurchaseImpl purchaseImpl = new PurchaseImpl(purchase);

            purchaseImpl.setItemType(BillingClient.SkuType.INAPP);
            SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
            if (skuDetails != null) {
                purchaseImpl.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                purchaseImpl.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
            }

            // Before any skip, a pending purchase's token is looked up in the pending store. A hit
            // (non-zero id) goes into pendingTransactions so the link between token and id is kept
            // for when the purchase completes.
            if (purchase.getPurchaseState() != 1) {
                Log.d(TAG, "purchaseState is not PURCHASED. state: " + purchase.getPurchaseState());
                // PENDING or UNKNOWN state!!!!!!!!!!
                // store pending
                long transactionId = DataManager.findInappPendingPurchase(context, purchaseImpl.getToken());
                if (transactionId != 0) {
                    pendingTransactions.put(purchaseImpl.getToken(), transactionId);
                }
                // With isAll false, pending ones stop here after the remain log. With isAll true
                // they fall through and are saved; consume() later skips them because they are not
                // PURCHASED.
                if (!isAll) {
                    // skip all PENDING/UNKNOWN state
                    Log.d(TAG, "Pending transaction is skipped.");
                    IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
                    List<Purchase> remainList = new ArrayList<>();
                    remainList.add(purchaseImpl);
                    LogManager.sendGetRemainLog(context, result, remainList);
                    continue;
                }
            }

            // The SKU type map is rebuilt from the cached sign-in SKU list on every iteration. An
            // item whose kind is "Y" is never saved or returned here; it is consumed only if the
            // store already marks it acknowledged, and it is always sent to the remain log.
            String itemId = purchase.getSkus().get(0);
            String isItemKind = getSkuTypeMap().get(itemId);
            boolean YoutubeRewardItem = isItemKind != null && isItemKind.equals("Y");
            if (YoutubeRewardItem) {
                Log.d(TAG, "YoutubeReward item is skipped.");
                if (purchase.isAcknowledged()) {
                    Log.d(TAG, "YoutubeReward item market consume.");
                    works.add(getConsumeWork(purchaseImpl));
                }
                IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
                List<Purchase> remainList = new ArrayList<>();
                remainList.add(purchaseImpl);
                LogManager.sendGetRemainLog(context, result, remainList);
                continue;
            }

            // save transactionId
            if (purchaseImpl.getTransactionId() == 0) {
                // retriveTransactionID tries the developer payload, then the pending store, then
                // generates a new id. A purchase that completed after being pending thus reuses
                // the id stored when it went pending.
                purchaseImpl.setTransactionId(retriveTransactionID(purchaseImpl));
            }
            Logger.d("queryPurchasesInapp: " + purchaseImpl.toJSONString());

            // Save first, then consume; saveTransaction fails only when context or purchase is
            // null, and in that case the purchase is neither returned nor consumed.
            if (saveTransaction(purchaseImpl)) {
                purchases.add(purchaseImpl);
                works.add(getConsumeWork(purchaseImpl));
            }
        }

        // store pending transaction.
        DataManager.saveInappPendingPurchases(context, pendingTransactions);

        // Fires after every queued consume has called back. The list passed on holds only saved
        // purchases, not the "Y" items that were consumed.
        ConcurrentWorkHelper.waitForAllDone(works, new ConcurrentWorkHelper.FinishAllListener() {
            @Override
            public void onFinishAll() {
                Log.d(TAG, "queryPurchases:inapp consumes done.");
                listener.onQueryPurchasesFinished(new IAPResult(IAPResponse.RESPONSE_OK), purchases);
            }
        });
    }

    /**
     * Adapts consume() to ConcurrentWork in the same way getAcknowledgeWork adapts acknowledge().
     */
    private ConcurrentWork getConsumeWork(final PurchaseImpl purchase) {
        return new ConcurrentWork() {
            @Override
            public void run() {
                consume(purchase, new ConsumeListener() {
                    @Override
                    public void onConsumed() {
                        finish();
                    }
                });
            }
        };
    }

    /**
     * Removes subscriptions whose purchase token appears in the subscription status stored for the
     * current player. Entries without a purchaseToken are ignored. The input list is copied so
     * that removing from the copy does not disturb the loop over the original, which would throw
     * ConcurrentModificationException.
     */
    private List<com.android.billingclient.api.Purchase> excludeSubscriptionsStatus(List<com.android.billingclient.api.Purchase> purchaseList) {
        List<com.android.billingclient.api.Purchase> excludedList = new ArrayList<>(purchaseList);

        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        List<JSONObject> jsonObjects = DataManager.loadSubscriptionStatus(applicationContext, SessionImpl.getInstance().getPlayerID());
        // With no stored status, or none with a token, the copy is returned unchanged.
        if(jsonObjects != null && jsonObjects.size() > 0) {
            Map<String, JSONObject> subStatusMap = new HashMap<>();
            for(JSONObject jsonObject : jsonObjects) {
                String item_purchaseToken = jsonObject.optString("purchaseToken");
                if(!TextUtils.isEmpty(item_purchaseToken)) {
                    subStatusMap.put(item_purchaseToken, jsonObject);
                }
            }

            if(subStatusMap.size() > 0) {
                for(com.android.billingclient.api.Purchase purchase : purchaseList) {
                    if(subStatusMap.containsKey(purchase.getPurchaseToken())) {
                        Log.v(TAG, "subStatusMap.containsKey : " + purchase.getOriginalJson());
                        excludedList.remove(purchase);
                    }
                }
            }
        }

        return excludedList;
    }

    /**
     * Same pattern as excludeSubscriptionsStatus, but it checks each purchase token against the
     * keys of the player's exclude map from DataManager. Removal uses the library Purchase's
     * equals on the copy.
     */
    private List<com.android.billingclient.api.Purchase> excludeVerifyPU(List<com.android.billingclient.api.Purchase> purchaseList) {
        List<com.android.billingclient.api.Purchase> excludedList = new ArrayList<>(purchaseList);

        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        Map<String, Purchase> verifyPU = DataManager.loadExcludeSubscriptions(applicationContext, SessionImpl.getInstance().getPlayerID());
        if(verifyPU != null && verifyPU.size() > 0) {
            for(com.android.billingclient.api.Purchase purchase : purchaseList) {
                if(verifyPU.containsKey(purchase.getPurchaseToken())) {
                    Log.v(TAG, "verifyMap.containsKey : " + purchase.getOriginalJson());
                    excludedList.remove(purchase);
                }
            }
        }

        return excludedList;
    }

    /**
     * Fetches store details for the given SKU ids and adds each one to mSkuMap. Any itemType other
     * than "subs" is queried as one-time. A failed query is logged with its code, message, type
     * and SKUs, but the listener still gets RESPONSE_OK with an empty map, so callers see failure
     * only as missing entries.
     */
    public void skuList(final List<String> itemCodes, String tempItemType, final SkuListener listener) {
        final String itemType = tempItemType;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (!mBillingClient.isReady()) {
                    Log.e(TAG, "Can not connect service.");

                    // Unlike getRemainTransactions, this IAPResult constructor receives the raw
                    // code as a separate argument together with the message.
                    IAPResult result = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));

                    listener.onSku(result, null);
                    return;
                }

                // Defaults to INAPP and switches only on an exact match, so an unexpected value
                // such as "SUBS" in upper case is queried as one-time. A null itemType throws
                // here.
                String skuType = BillingClient.SkuType.INAPP;
                if (itemType.equals(BillingClient.SkuType.SUBS)) {
                    skuType = BillingClient.SkuType.SUBS;
                }
                SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
                skuParams.setSkusList(itemCodes);

                skuParams.setType(skuType);
                final String finalSkuType = skuType;

                mBillingClient.querySkuDetailsAsync(skuParams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "querySkuDetailsAsync fail");

                            Map<String, Object> params = new HashMap<>();
                            params.put("resultCode", result.getResponseCode());
                            params.put("resultMessage", result.getDebugMessage());
                            params.put("skuType", finalSkuType);
                            params.put("skus", TextUtils.join(",", itemCodes));
                            Logger.e("[skuList] querySkuDetailsAsync fail - " + result.getResponseCode(), "IAP_SKU_MARKET_ERROR", params);
                        }

                        // Built fresh per call, so it holds only this response's SKUs, while
                        // addSkuDetails keeps them in the shared cache for later price lookups.
                        Map<String, SkuDetails> skuMap = new HashMap<>();

                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null) {
                            for (SkuDetails sku : skuDetailsList) {
                                Log.d(TAG, "[skuList] " + sku.toString());
                                addSkuDetails(sku);

                                skuMap.put(sku.getSku(), sku);
                            }
                        }
                        IAPResult iapResult = new IAPResult(IAPResponse.RESPONSE_OK);
                        listener.onSku(iapResult, skuMap);
                    }
                });
            }
        });
    }

    /*****************************************************************
     * void executeServiceRequest
     * - mBillingClient가 연결 되어 있으면runnable 실행 아니면 재연결
     ****************************************************************/
    private void executeServiceRequest(Runnable runnable) {
        // All public entry points route through here. When the client is not ready, the runnable
        // is deferred to the connection callback instead of being dropped, and it will run even if
        // that connection fails.
        if (mBillingClient.isReady()) {
            runnable.run();
        } else {
            // Don't perform any request before mBillingClient is connected.
            startServiceConnection(runnable);
        }
    }

    /*****************************************************************
     * void startServiceConnection
     * - mBillingClient 재연결 함수
     ****************************************************************/
    private void startServiceConnection(final Runnable executeOnSuccess) {
        // Stores the outcome in mConnectErrorCode before running the follow-up, so the follow-up's
        // own isReady check can report why it failed.
        Log.d(TAG, "[BillingManager] startServiceConnection");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult resultCode) {
                // Recorded on every setup result, success or not; OK (0) maps to "Success" in
                // getErrorMessageFromGoogle.
                mConnectErrorCode = resultCode.getResponseCode();
                if (resultCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "onBillingSetupFinished - Success");
                } else {
                    Log.d(TAG, "onBillingSetupFinished - " + resultCode);
                }

                // Runs the follow-up regardless of result, which is why each request re-checks
                // isReady itself rather than assuming success.
                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // -1 is the library's SERVICE_DISCONNECTED code, matching the "not connected"
                // message. A waiting request is also run from here so its caller still gets an
                // answer.
                mConnectErrorCode = -1;

                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }
        });
    }

    /**
     * Package-private; a later fetch of the same SKU replaces the earlier entry.
     */
    void addSkuDetails(SkuDetails skuDetails) {
        mSkuMap.put(skuDetails.getSku(), skuDetails);
    }

    /**
     * Returns null for any SKU not fetched by skuList() or purchase() in this instance's lifetime.
     */
    public SkuDetails getSkuDetails(String productID) {
        return mSkuMap.get(productID);
    }

    /*****************************************************************
     * void onPurchasesUpdated
     * - purchaseFlowRequest의 response
     ****************************************************************/
    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        // Entry point for results of flows launched by purchase() and replaceSubscriptions(), and
        // for purchases the store pushes on its own. On OK with purchases, each one is matched to
        // the request in purchaseInfo or treated as an extra purchase. On OK without purchases,
        // both SKU types are re-queried. On any other code, the failure is reported to whichever
        // listener is set and that listener is cleared.
        Log.d(TAG, "onPurchasesUpdated : " + result.getResponseCode() + ", " + result.getDebugMessage());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // OK with an empty or null list: owned one-time purchases are tried against the open
            // purchase request first, then subscriptions against both listeners. responsePurchase
            // saves extra purchases for any SKU that differs from the request as a side effect.
            if (purchases == null || purchases.size() == 0) {
                PurchasesResult purchasesResult_Inapp = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                PurchasesResult purchasesResult_Subs = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                PurchaseImpl responsePurchase = null;

                List<com.android.billingclient.api.Purchase> purchasesList;

                // responsePurchase returns null for a non-matching SKU, so within this loop the
                // variable holds the value returned for the last purchase in the list.
                if (purchasesResult_Inapp != null && (purchasesList = purchasesResult_Inapp.getPurchasesList()) != null && purchasesList.size() > 0) {
                    for (com.android.billingclient.api.Purchase p : purchasesList) {
                        if (purchaseListener != null && !TextUtils.isEmpty(purchaseInfo)) {
                            responsePurchase = responsePurchase(result.getResponseCode(), p);
                        }
                    }
                }

                // Subscriptions are checked only if no one-time purchase matched. Both listeners
                // may be called for the same purchase when both are set.
                if (responsePurchase == null && purchasesResult_Subs != null) {
                    purchasesList = purchasesResult_Subs.getPurchasesList();
                    if (purchasesList != null && purchasesList.size() > 0) {
                        for (com.android.billingclient.api.Purchase p : purchasesList) {
                            if (replaceSubscriptionsListener != null) {
                                responsePurchase = responseReplaceSubs(result.getResponseCode(), p);
                            }
                            if (purchaseListener != null && !TextUtils.isEmpty(purchaseInfo)) {
                                responsePurchase = responsePurchase(result.getResponseCode(), p);
                            }
                        }
                    }
                }

                // Nothing in either query matched, so each set listener gets a fixed error code
                // and a null purchase. The listeners are not cleared here.
                if (responsePurchase == null) {
                    if (purchaseListener != null) {
                        IAPResult iapResult = new IAPResult(-8610104, "PurchaseResult is null.");
                        purchaseListener.onPurchase(iapResult, null);
                    }

                    if (replaceSubscriptionsListener != null) {
                        IAPResult iapResult = new IAPResult(-8623104, "ReplaceResult is null.");
                        replaceSubscriptionsListener.onReplaceSubscriptions(iapResult, null);
                    }
                }
            } else {
                Log.d(TAG, "purchases.size : " + purchases.size());

                // The library delivered the purchases of this flow directly. Purchases without an
                // order id are handed to saveExtraPurchase and never reach a listener; the others
                // go to every listener that is set while purchaseInfo is non-empty.
                for (com.android.billingclient.api.Purchase purchase : purchases) {

                    if(TextUtils.isEmpty(purchase.getOrderId())) {
                        Log.d(TAG, "Google Promo - There is no orderId");
                        saveExtraPurchase(purchase);
                        continue;
                    }

                    // responseReplaceSubs accepts the new or the old SKU, while responsePurchase
                    // accepts only productId; a purchase that neither accepts is handed to
                    // saveExtraPurchase.
                    if(replaceSubscriptionsListener != null && !TextUtils.isEmpty(purchaseInfo)) {
                        responseReplaceSubs(result.getResponseCode(), purchase);
                    }

                    if(purchaseListener != null && !TextUtils.isEmpty(purchaseInfo)) {
                        responsePurchase(result.getResponseCode(), purchase);
                    }
                }
            }
        } else {
            // Non-OK results, such as a user cancel (code 1) or an item already owned (code 7),
            // arrive here with no purchases. The failure is reported against the transaction id
            // and product from the stored request.
            Log.d(TAG, "purchases.size : null");

            try {
                // Parsing the stored request only recovers transactionId and productId for the
                // failure report; optLong and optString give 0 and "" when those fields are
                // missing.
                JSONObject params = new JSONObject(purchaseInfo);

                PurchaseImpl purchaseImpl = new PurchaseImpl(params.optLong("transactionId"), params.optString("productId"));

                // The library's code becomes the detail code and its debug message wins over the
                // fixed text when it is non-empty. The listener and purchaseInfo are then cleared,
                // so a later update is not routed to this finished request.
                if(purchaseListener != null) {
                    Log.d(TAG, "purchase product - fail");

                    IAPResult iapResult = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), result.getResponseCode(), getErrorMessageFromGoogle(result.getResponseCode(), result.getDebugMessage()));

                    purchaseListener.onPurchase(iapResult, purchaseImpl);

                    // Cleared only on failure; after a success the listener stays set until
                    // resetPurchase().
                    purchaseListener = null;
                    purchaseInfo = "";
                }

                if(replaceSubscriptionsListener != null) {
                    Log.d(TAG, "replace subscriptions - fail");

                    IAPResult iapResult = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), result.getResponseCode(), getErrorMessageFromGoogle(result.getResponseCode(), result.getDebugMessage()));

                    replaceSubscriptionsListener.onReplaceSubscriptions(iapResult, purchaseImpl);

                    replaceSubscriptionsListener = null;
                    purchaseInfo = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Drops any open purchase or replacement request. Later updates then only go to
     * saveExtraPurchase or are ignored, since both listeners are null.
     */
    public void resetPurchase() {
        Log.d(TAG, "resetPurchase");
        purchaseListener = null;
        purchaseInfo = "";
        replaceSubscriptionsListener = null;
    }
    /**
     * Prefers the library's debug message and falls back to the fixed text for the code only when
     * the message is null or empty.
     */
    public String getErrorMessageFromGoogle(final int responseCode, final String message) {
        return !TextUtils.isEmpty(message) ? message : getErrorMessageFromGoogle(responseCode);
    }

    /**
     * Fixed English text for the library's BillingResponseCode values -2 through 8. Any other
     * code, including some the library defines, gets the generic "Market error occurred".
     */
    public String getErrorMessageFromGoogle(final int responseCode) {
        String message = "";
        switch (responseCode) {
            case -1:
                message = "Play Store service is not connected now - potentially transient state.";
                break;
            case 0:
                message = "Success";
                break;
            case -2:
                message = "Requested feature is not supported by Play Store on the current device.";
                break;
            case 1:
                message = "User cancelled";
                break;
            case 2:
                message = "Service unavailable";
                break;
            case 3:
                message = "Billing API version is not supported for the type requested";
                break;
            case 4:
                message = "Requested product is not available for purchase";
                break;
            case 5:
                message = "Invalid arguments provided to the API.";
                break;
            case 6:
                message = "Fatal error during the API action";
                break;
            case 7:
                message = "Failure to purchase since item is already owned";
                break;
            case 8:
                message = "Failure to consume since item is not owned";
                break;
            default:
                message = "Market error occurred";
                break;
        }
        return message;
    }

    /**
     * Closes the client connection. Later requests see isReady() false and go back through
     * startServiceConnection.
     */
    public void endConnection() {
        mBillingClient.endConnection();
    }

    /**
     * Starts a purchase described by the purchaseInfo JSON, which needs productId and kindType and
     * may carry transactionId. Details for that one SKU are queried first; the flow is launched
     * only when the store returns a detail with exactly that id. The final result is delivered
     * later by onPurchasesUpdated, through the listener stored here.
     */
    public void purchase(final Activity activity, final String purchaseInfo, final PurchaseListener listener) {
        Log.d(TAG, "[BillingManager] purchase");

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run purchaseRunnable");

                // Connection failed: the product and transaction id are still parsed so the caller
                // can match the error to its request. A bad JSON string gives a null purchase with
                // the same error instead.
                if (!mBillingClient.isReady()) {
                    Log.e(TAG, "Can not connect service.");

                    try {
                        JSONObject params = new JSONObject(purchaseInfo);
                        PurchaseImpl purchase = new PurchaseImpl(params.optLong("transactionId"), params.optString("productId"));

                        IAPResult iapResult = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));

                        listener.onPurchase(iapResult, purchase);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        IAPResult iapResult = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));

                        listener.onPurchase(iapResult, null);
                    }
                    return;
                }

                try {
                    JSONObject params = new JSONObject(purchaseInfo);

                    String skuType;

                    // getString throws JSONException when kindType is absent, which lands in the
                    // catch below with EXCEPTION_OCCURE and a null purchase. "P" means
                    // subscription, and any other value is treated as one-time.
                    if (params.getString("kindType").equals("P")) {
                        if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                            Log.e(TAG, "not supported subscriptions");

                            PurchaseImpl purchase = new PurchaseImpl(params.optLong("transactionId"), params.optString("productId"));

                            IAPResult iapResult = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));

                            listener.onPurchase(iapResult, purchase);
                            return;
                        }

                        skuType = BillingClient.SkuType.SUBS;
                    } else {
                        skuType = BillingClient.SkuType.INAPP;
                    }

                    // Stored before the asynchronous SKU query and the launch, so that
                    // onPurchasesUpdated can find the request whenever the flow returns. Any
                    // earlier request still open is overwritten.
                    BillingManager.this.purchaseListener = listener;
                    BillingManager.this.purchaseInfo = purchaseInfo;

                    //productIdList
                    final String productId = params.getString("productId");
                    final List<String> productIdList = new ArrayList<String>();
                    productIdList.add(params.getString("productId"));

                    //SkuDetails
                    SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
                    skuParams.setSkusList(productIdList);
                    final String finalSkuType = skuType;
                    skuParams.setType(finalSkuType);

                    // Details are fetched for this single product. The returned detail is also
                    // cached, so responsePurchase can later fill price fields from mSkuMap.
                    mBillingClient.querySkuDetailsAsync(skuParams.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult result2, List<SkuDetails> skuDetailsList) {
                            // params here is still the JSON request object; the Map declared a few
                            // lines below shadows it only inside the error branch.
                            PurchaseImpl purchaseImpl = new PurchaseImpl(params.optLong("transactionId"), params.optString("productId"));
                            if (result2.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "querySkuDetailsAsync fail");

                                Map<String, Object> params = new HashMap<>();
                                params.put("resultCode", result2.getResponseCode());
                                params.put("resultMessage", result2.getDebugMessage());
                                params.put("skuType", finalSkuType);
                                params.put("skus", TextUtils.join(",", productIdList));
                                Logger.e("[purchase] querySkuDetailsAsync fail - " + result2.getResponseCode(), "IAP_SKU_MARKET_ERROR", params);

                                IAPResult iapResult = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), result2.getResponseCode(), getErrorMessageFromGoogle(result2.getResponseCode()));

                                listener.onPurchase(iapResult, purchaseImpl);
                                return;
                            }

                            // The store may return no details for an unknown or inactive SKU. That
                            // case falls through to ITEM_INVALIDATE, as does a list containing
                            // other SKUs only.
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                for (SkuDetails skuDetail : skuDetailsList) {
                                    Log.d(TAG, "[purchase] " + skuDetail.toString());

                                    addSkuDetails(skuDetail);
                                    if (skuDetail.getSku().equals(productId)) {
                                        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                                        flowParams.setSkuDetails(skuDetail);

                                        String playerId = encrypt(SessionImpl.getInstance().getPlayerID());
                                        if(!TextUtils.isEmpty(playerId)) {
                                            if (playerId.length() < 65) {
                                                flowParams.setObfuscatedAccountId(playerId);
                                            }
                                        }

                                        // The value cached under "NMCharacterID" is hashed with
                                        // SHA-256, which always yields 64 hex characters, so the
                                        // length check passes whenever hashing succeeds. Without a
                                        // cached value no profile id is set.
                                        String nmCharacterId = NetworkExtensionCache.getInstance().get("NMCharacterID");
                                        if(!TextUtils.isEmpty(nmCharacterId)) {
                                            String obfuscated_profile_id = digestSha256(nmCharacterId);
                                            if(!TextUtils.isEmpty(obfuscated_profile_id)) {
                                                if (obfuscated_profile_id.length() < 65) {
                                                    flowParams.setObfuscatedProfileId(obfuscated_profile_id);
                                                }
                                            }
                                        }

                                        // Only launches the flow. Success or failure reaches the
                                        // caller through onPurchasesUpdated, and this method sends
                                        // nothing more for this request.
                                        mBillingClient.launchBillingFlow(activity, flowParams.build());
                                        return;  // skuDetails of the particular product is found and billing flow is initiated
                                    }
                                }
                            }

                            // Reached when the query succeeded but no returned detail had the
                            // requested id. Listener and purchaseInfo were already stored above
                            // and remain set.
                            IAPResult iapResult = new IAPResult(IAPResponse.ITEM_INVALIDATE.getResponse(), "The item is invalid.");

                            listener.onPurchase(iapResult, purchaseImpl);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any JSON error before the SKU query, such as a missing productId or
                    // kindType, ends here with a null purchase.
                    IAPResult iapResult = new IAPResult(IAPResponse.EXCEPTION_OCCURE);

                    listener.onPurchase(iapResult, null);
                }
            }
        });
    }

    /**
     * Matches a store purchase to the open purchase request and finishes it. On a matching SKU,
     * the purchase takes the request's transaction id and type. A PURCHASED one is saved and then
     * consumed or acknowledged before RESPONSE_OK; a pending one-time purchase has its id stored
     * for later recovery; any other state reports MARKET_ERROR. A SKU other than the request's
     * goes to saveExtraPurchase and null is returned.
     */
    private PurchaseImpl responsePurchase(final int resultCode, com.android.billingclient.api.Purchase purchase) {
        PurchaseImpl responsePurchase = null;

        try {
            final JSONObject params = new JSONObject(purchaseInfo);
            String infoProductId = params.optString("productId");
            // Only the first SKU of the purchase is compared. An empty request productId never
            // matches, so every purchase is then saved as extra.
            if(!infoProductId.equals(purchase.getSkus().get(0))) {
                Log.d(TAG, "Google promo - Product is different from request");

                //Google promotion - store
                saveExtraPurchase(purchase);
                return responsePurchase;
            }

            Log.d(TAG, "purchase product");

            final PurchaseImpl purchaseImpl = new PurchaseImpl(purchase);
            responsePurchase = purchaseImpl;

            // The request's transaction id overrides anything the wrapper derived from the
            // purchase; optLong gives 0 if the request had none.
            purchaseImpl.setTransactionId(params.optLong("transactionId"));
            // A missing kindType defaults to "D", so only an explicit "P" is typed SUBS.
            purchaseImpl.setItemType(params.optString("kindType", "D").equals("P") ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
            SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
            if (skuDetails != null) {
                purchaseImpl.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                purchaseImpl.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
            }
            Logger.d("responsePurchase: " + purchaseImpl.toJSONString());

            // 1 is PURCHASED and 2 is PENDING in the library's PurchaseState; the default case
            // covers the unspecified state.
            switch (purchase.getPurchaseState()) {
                case 1: {
                    //성공
                    List<ConcurrentWork> works = new ArrayList<>();

                    // Subscriptions must be acknowledged and one-time items consumed. Each market
                    // call is queued only if the local save succeeded; otherwise the works list is
                    // empty and the listener is told RESPONSE_OK without any market call.
                    if (params.optString("kindType").equals("P")) {
                        //subs
                        if(saveTransaction(purchaseImpl)) {
                            works.add(getAcknowledgeWork(purchaseImpl));
                        }
                    } else {
                        //inapp
                        if(saveTransaction(purchaseImpl)) {
                            works.add(getConsumeWork(purchaseImpl));
                        }
                    }

                    // The listener is read when the works finish, not captured now, so a
                    // resetPurchase() in between leaves it null at that point.
                    ConcurrentWorkHelper.waitForAllDone(works, new ConcurrentWorkHelper.FinishAllListener() {
                        @Override
                        public void onFinishAll() {
                            Log.d(TAG, "purchase consumes/acknowledge done.");
                            IAPResult iapResult = new IAPResult(IAPResponse.RESPONSE_OK);
                            purchaseListener.onPurchase(iapResult, purchaseImpl);
                        }
                    });
                    break;
                }
                case 2: {
                    //보류
                    // save pending transactionId
                    if(!params.optString("kindType").equals("P")) {
                        // Only one-time purchases are stored as pending. A zero id, or one whose
                        // decimal text starts with "9" (for example 912345678), is not stored, so
                        // retriveTransactionID will not find it later for this token.
                        long transactionId = purchaseImpl.getTransactionId();
                        if(transactionId != 0 && !Long.toString(transactionId).startsWith("9")) {
                            Context context = ActivityManager.getInstance().getApplicationContext();

                            DataManager.addInappPendingPurchase(context, purchaseImpl);
                        }
                    }

                    // A pending result is reported with the purchase but nothing is saved,
                    // consumed or acknowledged; the completed purchase is expected to come back
                    // through a later update or a remain query.
                    IAPResult iapResult = new IAPResult(IAPResponse.RESPONSE_PENDING);

                    purchaseListener.onPurchase(iapResult, purchaseImpl);
                    break;
                }
                // Unspecified state: the caller gets MARKET_ERROR with the purchase, and nothing
                // is stored.
                default: {
                    //Unknown
                    IAPResult iapResult = new IAPResult(IAPResponse.MARKET_ERROR);

                    purchaseListener.onPurchase(iapResult, purchaseImpl);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responsePurchase;
    }

    /**
     * Replacement counterpart of responsePurchase. It accepts a purchase whose first SKU equals
     * either the new productId or the oldSku of the request, always types it SUBS and acknowledges
     * rather than consumes. A pending replacement only reports RESPONSE_PENDING, with no
     * pending-id storage.
     */
    private PurchaseImpl responseReplaceSubs(final int resultCode, com.android.billingclient.api.Purchase purchase) {
        PurchaseImpl responseReplace = null;

        try {
            final JSONObject params = new JSONObject(purchaseInfo);

            // A purchase of neither the new nor the old SKU is routed to saveExtraPurchase, which
            // saves it only if its details are cached.
            if(!purchase.getSkus().get(0).equals(params.optString("productId")) && !purchase.getSkus().get(0).equals(params.optString("oldSku"))) {
                Log.d(TAG, "Google promo - Product is different from request");

                //Google promotion - store
                saveExtraPurchase(purchase);
                return responseReplace;
            }
            Log.d(TAG, "replace subscription");

            final PurchaseImpl purchaseImpl = new PurchaseImpl(purchase);
            responseReplace = purchaseImpl;
            // The request's transaction id is applied here, then saveTransaction may swap in the
            // id of a stored purchase with the same token.
            purchaseImpl.setTransactionId(params.optLong("transactionId"));
            purchaseImpl.setItemType(BillingClient.SkuType.SUBS);

            SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
            if (skuDetails != null) {
                purchaseImpl.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                purchaseImpl.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
            }

            // Same state handling as responsePurchase: 1 saves and acknowledges before reporting
            // OK, 2 reports pending, anything else reports MARKET_ERROR.
            switch (purchase.getPurchaseState()) {
                case 1: {
                    //구독 성공
                    List<ConcurrentWork> works = new ArrayList<>();
                    if(saveTransaction(purchaseImpl)) {
                        works.add(getAcknowledgeWork(purchaseImpl));
                    }
                    ConcurrentWorkHelper.waitForAllDone(works, new ConcurrentWorkHelper.FinishAllListener() {
                        @Override
                        public void onFinishAll() {
                            Log.d(TAG, "replaceSubs acknowledge done.");
                            IAPResult iapResult = new IAPResult(IAPResponse.RESPONSE_OK);
                            replaceSubscriptionsListener.onReplaceSubscriptions(iapResult, purchaseImpl);
                        }
                    });
                    break;
                }
                case 2: {
                    //보류
                    IAPResult iapResult = new IAPResult(IAPResponse.RESPONSE_PENDING);
                    replaceSubscriptionsListener.onReplaceSubscriptions(iapResult, purchaseImpl);
                    break;
                }
                default: {
                    //Unknown
                    IAPResult iapResult = new IAPResult(IAPResponse.MARKET_ERROR);
                    replaceSubscriptionsListener.onReplaceSubscriptions(iapResult, purchaseImpl);
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseReplace;
    }

    /**
     * Handles purchases that arrive outside any matching request, such as ones with no order id or
     * a SKU differing from the request. No listener is notified; a PURCHASED one is saved and
     * consumed or acknowledged, and a pending one-time purchase has its id stored.
     */
    private void saveExtraPurchase(com.android.billingclient.api.Purchase extraPurchase) {
        Log.d(TAG, extraPurchase.getSkus().get(0));

        SkuDetails skuDetails = getSkuDetails(extraPurchase.getSkus().get(0));
        // Without cached SKU details there is no price and no type to go on, so the purchase is
        // left entirely untouched: not saved, consumed or acknowledged.
        if(skuDetails == null) {
            return;
        }

        //convert PurchaseImpl
        PurchaseImpl purchaseImpl = new PurchaseImpl(extraPurchase);

        // Uses the developer payload, then the pending store, then a fresh id, the same order as
        // the one-time remain query.
        if(purchaseImpl.getTransactionId() == 0) {
            purchaseImpl.setTransactionId(retriveTransactionID(purchaseImpl));
        }

        //get amountMicros currencyCode
        purchaseImpl.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
        purchaseImpl.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());

        //compare sku type
        String type;
        // The type comes from the cached SKU details, not from any request. Anything other than an
        // exact "subs" type is treated as one-time.
        if (!TextUtils.isEmpty(skuDetails.getType()) && skuDetails.getType().equals(BillingClient.SkuType.SUBS)) {
            type = BillingClient.SkuType.SUBS;
        } else {
            type = BillingClient.SkuType.INAPP;
        }
        purchaseImpl.setItemType(type);
        Logger.d("saveExtraPurchase: " + purchaseImpl.toJSONString());

        switch (extraPurchase.getPurchaseState()) {
            case 1: {
                //성공
                List<ConcurrentWork> works = new ArrayList<>();

                // Subscription: saved and then acknowledged, as in responsePurchase.
                if (type.equals(BillingClient.SkuType.SUBS)) {
                    //subs
                    if(saveTransaction(purchaseImpl)) {
                        works.add(getAcknowledgeWork(purchaseImpl));
                    }
                } else {
                    //inapp
                    String isItemKind = getSkuTypeMap().get(extraPurchase.getSkus().get(0));
                    // A one-time item of kind "Y" is never saved. It is consumed only if already
                    // acknowledged, and it is logged as a purchase response with its transaction
                    // id forced to 0.
                    if(isItemKind != null && isItemKind.equals("Y")) {
                        //YoutubeReward
                        Log.d(TAG, "YoutubeReward item is skipped.");
                        if (extraPurchase.isAcknowledged()) {
                            Log.d(TAG, "YoutubeReward item market consume.");
                            works.add(getConsumeWork(purchaseImpl));
                        }
                        // Zeroed after getConsumeWork captured the same object, so the
                        // consume-failure log, which runs later, also sees id 0.
                        purchaseImpl.setTransactionId(0);
                        IAPResult iapResult = new IAPResult(IAPResponse.RESPONSE_OK);
                        Context context = ActivityManager.getInstance().getApplicationContext();
                        LogManager.sendPurchaseResponseLog(context, iapResult, purchaseImpl, null);
                    } else {
                        if(saveTransaction(purchaseImpl)) {
                            works.add(getConsumeWork(purchaseImpl));
                        }
                    }

                }

                // Completion is only logged; nothing waits on this result.
                ConcurrentWorkHelper.waitForAllDone(works, new ConcurrentWorkHelper.FinishAllListener() {
                    @Override
                    public void onFinishAll() {
                        Log.d(TAG, "saveExtraPurchase consume/acknowledge done.");
                    }
                });
                break;
            }
            case 2: {
                //보류
                if(!type.equals(BillingClient.SkuType.SUBS)) {
                    // save pending transactionId
                    long transactionId = purchaseImpl.getTransactionId();
                    // Same rule as in responsePurchase: a non-zero id whose decimal text does not
                    // start with "9" is stored as pending for this token.
                    if(transactionId != 0 && !Long.toString(transactionId).startsWith("9")) {
                        Context context = ActivityManager.getInstance().getApplicationContext();
                        DataManager.addInappPendingPurchase(context, purchaseImpl);
                    }
                }
                break;
            }
            default: {
                //Unknown
                break;
            }
        }
    }

    /**
     * Logs any non-OK answer and reports true only for OK, so a disconnected client also counts as
     * unsupported.
     */
    private boolean isSupported(String featureName) {
        BillingResult result = mBillingClient.isFeatureSupported(featureName);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "isSupported() got an error response: " + result);
        }
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Lists every owned subscription as {productId, purchaseToken}, without the status or exclude
     * filters of the remain query and without saving or acknowledging anything. The result code
     * comes from the synchronous query. Early failures send an empty array, never null.
     */
    public void restoreSubscriptions(final QuerySubscriptionsFinishedListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // As in the other requests, this runs after a failed connection too, and then
                // reports the stored setup code.
                if (!mBillingClient.isReady()) {
                    Log.e(TAG, "Can not connect service.");
                    IAPResult result = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                    listener.onQuerySubscriptionsFinished(result, new JSONArray());
                    return;
                }

                // Subscriptions unsupported on the device: the FEATURE_NOT_SUPPORTED code (-2) is
                // passed with its message.
                if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                    IAPResult result = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
                    listener.onQuerySubscriptionsFinished(result, new JSONArray());
                    return;
                }

                PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                JSONArray productArray = new JSONArray();
                List<com.android.billingclient.api.Purchase> purchasesList;

                // Only the first SKU of each purchase is listed. A JSON error for one purchase
                // drops that entry and the loop goes on.
                if (purchaseResult != null && (purchasesList = purchaseResult.getPurchasesList()) != null && purchasesList.size() > 0) {
                    for (com.android.billingclient.api.Purchase purchase : purchasesList) {
                        Log.d(TAG, purchase.getSkus().get(0));
                        JSONObject productObject = new JSONObject();
                        try {
                            productObject.put("productId", purchase.getSkus().get(0));
                            productObject.put("purchaseToken", purchase.getPurchaseToken());
                            productArray.put(productObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                IAPResult result;
                // An empty array with an OK code means no subscriptions are owned; a non-OK code
                // keeps whatever entries were collected.
                if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    result = new IAPResult(IAPResponse.RESPONSE_OK);
                } else {
                    result = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), purchaseResult.getResponseCode(), getErrorMessageFromGoogle(purchaseResult.getResponseCode()));
                }

                listener.onQuerySubscriptionsFinished(result, productArray);
            }
        });

    }

    /**
     * Switches from the subscription given by oldSku and oldPurchaseToken to productId through a
     * billing flow with subscription-update parameters. Support for both subscriptions and
     * subscription updates is checked first. The outcome arrives through onPurchasesUpdated to the
     * listener stored here; prorationMode defaults to IMMEDIATE_WITH_TIME_PRORATION.
     */
    public void replaceSubscriptions(final Activity activity, final String replaceInfo, final ReplaceSubscriptionsListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // isSupported also answers false when the client is not connected, so a failed
                // connection surfaces here as FEATURE_NOT_SUPPORTED.
                if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                    Log.e(TAG, "not supported subscriptions");
                    IAPResult result = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
                    listener.onReplaceSubscriptions(result, null);
                    return;
                }

                // Changing a subscription needs the separate update feature, checked after basic
                // subscription support.
                if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)) {
                    Log.e(TAG, "not supported subscriptions update");
                    IAPResult result = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
                    listener.onReplaceSubscriptions(result, null);
                    return;
                }

                // Stored before parsing, so it stays set even if the JSON below is invalid;
                // purchaseInfo is updated only after parsing succeeds.
                replaceSubscriptionsListener = listener;

                try {
                    final JSONObject params = new JSONObject(replaceInfo);

                    // The replace request becomes purchaseInfo, and onPurchasesUpdated and
                    // responseReplaceSubs read productId, oldSku and transactionId from it.
                    purchaseInfo = replaceInfo;
                    Log.d(TAG, "replace subscriptions - " + replaceInfo);

                    //New productIdList
                    final String newProductId = params.optString("productId");
                    final List<String> newProductIdList = new ArrayList<>();
                    newProductIdList.add(newProductId);

                    SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
                    skuParams.setSkusList(newProductIdList);
                    skuParams.setType(BillingClient.SkuType.SUBS);

                    mBillingClient.querySkuDetailsAsync(skuParams.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "querySkuDetailsAsync fail");

                                IAPResult iapResult = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), result.getResponseCode(), getErrorMessageFromGoogle(result.getResponseCode(), result.getDebugMessage()));

                                PurchaseImpl purchaseImpl = new PurchaseImpl(params.optLong("transactionId"), params.optString("productId"));
                                listener.onReplaceSubscriptions(iapResult, purchaseImpl);
                                return;
                            }

                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                // A missing or non-numeric prorationMode falls back to immediate
                                // with time proration. Missing old SKU fields become empty
                                // strings.
                                int mode = params.optInt("prorationMode", BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION);

                                String oldSkuId = params.optString("oldSku");
                                String oldSkuToken = params.optString("oldPurchaseToken");

                                for (SkuDetails skuDetail : skuDetailsList) {
                                    Log.d(TAG, "[replace] " + skuDetail.toString());

                                    if (skuDetail.getSku().equals(newProductId)) {
                                        String playerId = SessionImpl.getInstance().getPlayerID();
                                        // Only for a deferred change is the old SKU's entry
                                        // removed from the player's exclude store before the flow
                                        // starts.
                                        if(mode == BillingFlowParams.ProrationMode.DEFERRED) {
                                            DataManager.removeExcludeSubscription(activity.getApplicationContext(), playerId, oldSkuId);
                                        }

                                        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                                        flowParams.setSkuDetails(skuDetail);
                                        flowParams.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                .setOldSkuPurchaseToken(oldSkuToken).setReplaceSkusProrationMode(mode).build());

                                        // Same account and profile ids as purchase(): the
                                        // encrypted player id when it fits 64 characters, and the
                                        // 64-character SHA-256 hex of the cached character id.
                                        playerId = encrypt(SessionImpl.getInstance().getPlayerID());
                                        if(!TextUtils.isEmpty(playerId)) {
                                            if (playerId.length() < 65) {
                                                flowParams.setObfuscatedAccountId(playerId);
                                            }
                                        }

                                        String nmCharacterId = NetworkExtensionCache.getInstance().get("NMCharacterID");
                                        if(!TextUtils.isEmpty(nmCharacterId)) {
                                            String obfuscated_profile_id = digestSha256(nmCharacterId);
                                            if(!TextUtils.isEmpty(obfuscated_profile_id)) {
                                                if (obfuscated_profile_id.length() < 65) {
                                                    flowParams.setObfuscatedProfileId(obfuscated_profile_id);
                                                }
                                            }
                                        }

                                        mBillingClient.launchBillingFlow(activity, flowParams.build());
                                        return;  // skuDetails of the particular product is found and subscriptions update
                                    }
                                }
                            }

                            // Also reached when the detail list is empty or null. The listener
                            // remains set after this.
                            IAPResult iapResult = new IAPResult(IAPResponse.ITEM_INVALIDATE.getResponse(), "The item is invalid.");

                            PurchaseImpl purchaseImpl = new PurchaseImpl(params.optLong("transactionId"), params.optString("productId"));
                            listener.onReplaceSubscriptions(iapResult, purchaseImpl);
                        }
                    });

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());

                    // Carries the parse error text in the message with a fixed code and a null
                    // purchase.
                    IAPResult iapResult = new IAPResult(-8623004, e.getMessage() + " (purchase & replace json parsing)");
                    listener.onReplaceSubscriptions(iapResult, null);
                }
            }
        });
    }

    /**
     * Picks a transaction id for a purchase that has none. A non-empty developer payload must be
     * decimal digits, since Long.parseLong throws NumberFormatException otherwise. Without a
     * payload it uses the id stored for the token while pending, and failing that a newly
     * generated id. Returns 0 only for a null purchase.
     */
    private long retriveTransactionID(PurchaseImpl purchase) {
        if(purchase == null) {
            return 0;
        }
        String developerPayloadString = purchase.getDeveloperPayload();

        // For example a payload of "123456" gives 123456 with no lookup in the pending store.
        if (!TextUtils.isEmpty(developerPayloadString)) {
            // the developer payload holds the transactionId
            return Long.parseLong(developerPayloadString);
        }

        Context context = ActivityManager.getInstance().getApplicationContext();

        //find pending
        long pendingTransaction = DataManager.findInappPendingPurchase(context, purchase.getToken());
        // 0 means the pending store has no id for this token.
        if(pendingTransaction != 0) {
            return pendingTransaction;
        }

        return Utility.generateTransactionId(9);
    }

    /**
     * Writes a purchase to the transaction store, replacing any stored entries with the same
     * purchase token. A stored non-zero id not starting with "9" is carried over to the new
     * purchase first, so the id first recorded for a token survives re-delivery. Returns false
     * only for a null context or purchase. A NullPointerException from the final save is printed
     * and true is still returned.
     */
    private boolean saveTransaction(Purchase purchase) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null || purchase == null) {
            Log.d(TAG, "fail to save transaction");
            return false;
        }

        // Each stored entry's token is compared with the new purchase's. More than one entry with
        // the same token is possible, and all of them are removed.
        List<Purchase> existTransactions = DataManager.loadTransactions(context);
        if(existTransactions != null && existTransactions.size() > 0) {
            List<Purchase> removeTransactions = new ArrayList<>();
            for(Purchase exist : existTransactions) {
                String exist_token = exist.getToken();
                // Older entries may lack a token field; then the token is read from the
                // Base64-encoded purchase JSON. Bad Base64 or bad JSON gives an empty token, which
                // matches no real purchase token.
                if(TextUtils.isEmpty(exist_token)) {
                    try {
                        String exist_data = new String(Base64.decode(exist.getPurchaseData(), Base64.NO_WRAP));
                        exist_token = new JSONObject(exist_data).optString("purchaseToken");
                    } catch (IllegalArgumentException | JSONException e) {
                        exist_token = "";
                    }
                }

                if(exist_token.equals(purchase.getToken())) {
                    Log.d(TAG, "already saved token: " + exist_token);

                    long existTransactionId = exist.getTransactionId();
                    // Example: stored id 123456 replaces the id on the new purchase, while stored
                    // id 987654 is ignored and the new purchase keeps its own.
                    if(existTransactionId != 0 && !Long.toString(existTransactionId).startsWith("9")) {
                        Log.d(TAG, "update transactionId from saved purchase transactionId: " + existTransactionId);
                        purchase.setTransactionId(existTransactionId);
                    }

                    // Removed even when its id is not carried over, so the new save becomes the
                    // only entry for this token.
                    removeTransactions.add(exist);
                }
            }

            if(removeTransactions.size() > 0) {
                DataManager.removeTransactions(context, removeTransactions);
            }
        }

        // Saved after the removal, so a token never ends up stored twice by this method.
        try {
            DataManager.saveTransaction(context, purchase);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "save transaction");
        return true;
    }

    /**
     * Acknowledges a subscription with the store. Non-PURCHASED purchases and those already
     * acknowledged are skipped, and the listener is called at once. A failed market call is logged
     * with code, message, transaction id and token, but the listener is still called so the
     * waiting work finishes.
     */
    private void acknowledge(final PurchaseImpl purchase, final AcknowledgeListener listener) {
        if (purchase.getPurchaseState() != PurchaseState.PURCHASED) {
            Log.d(TAG, "pending transaction. skip market acknowledge.");
            listener.onAcknowledged();
            return;
        }

        // Purchases from earlier sessions may already be acknowledged, and then no market call is
        // made.
        if (purchase.isAcknowledged()) {
            Log.d(TAG, "already acknowledged.");
            listener.onAcknowledged();
            return;
        }

        Log.d(TAG, "market acknowledge - " + purchase.getToken());
        AcknowledgePurchaseParams.Builder acknowledgeParams = AcknowledgePurchaseParams.newBuilder();
        acknowledgeParams.setPurchaseToken(purchase.getToken());
        AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgeParams.build();
        // Asynchronous: the listener is called from the library callback, not before this method
        // returns.
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "market acknowledge success");
                } else {
                    Log.d(TAG, "market acknowledge fail - " + result.getResponseCode());

                    Map<String, Object> params = new HashMap<>();
                    params.put("resultCode", result.getResponseCode());
                    params.put("resultMessage", result.getDebugMessage());
                    params.put("transactionId", purchase.getTransactionId());
                    params.put("purchaseToken", purchase.getToken());
                    Logger.e("market acknowledge fail - " + result, "IAP_ACKNOWLEDGE_MARKET_ERROR", params);
                }

                // ignore errors.
                listener.onAcknowledged();
            }
        });
    }

    /**
     * Consumes a one-time purchase with the store so it can be bought again. Only PURCHASED
     * purchases are sent; others finish at once. Errors are logged with code, message, transaction
     * id and token, and the listener is always called so ConcurrentWorkHelper can complete.
     */
    private void consume(final PurchaseImpl purchase, final ConsumeListener listener) {
        if (purchase.getPurchaseState() != PurchaseState.PURCHASED) {
            Log.d(TAG, "pending transaction. skip market consume.");
            listener.onConsumed();
            return;
        }

        Log.d(TAG, "market consume - " + purchase.getToken());
        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
        consumeParams.setPurchaseToken(purchase.getToken());
        ConsumeParams builtConsumeParams = consumeParams.build();
        // Unlike acknowledge(), there is no isAcknowledged check, since consuming also
        // acknowledges a one-time purchase.
        mBillingClient.consumeAsync(builtConsumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String tracingId) {
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "market consume success");
                } else {
                    Log.d(TAG, "market consume fail - " + result);

                    Map<String, Object> params = new HashMap<>();
                    params.put("resultCode", result.getResponseCode());
                    params.put("resultMessage", result.getDebugMessage());
                    params.put("transactionId", purchase.getTransactionId());
                    params.put("purchaseToken", purchase.getToken());
                    Logger.e("market consume fail - " + result, "IAP_CONSUME_MARKET_ERROR", params);
                }

                // ignore consume errors.
                listener.onConsumed();
            }
        });
    }

    /**
     * Product id to kind type, read from the cached SKU list stored under "skulist_signIn" for
     * "googleplay". Only the "Y" kind is checked by callers. With no cache the map is empty, so no
     * item is treated as "Y".
     */
    private Map<String, String> getSkuTypeMap() {
        Map<String, String> skuTypeMap = new HashMap<>();

        Context context = ActivityManager.getInstance().getApplicationContext();
        // Read from the cache on every call, so the map reflects the list as last saved.
        List<IAPSku> skuList = CacheManager.loadSkuList(context, "skulist_signIn", "googleplay");
        if(skuList != null && skuList.size() > 0) {
            for(IAPSku sku : skuList) {
                skuTypeMap.put(sku.getProductId(), sku.getKindType());
            }
        }

        return skuTypeMap;
    }

    /**
     * Encrypts the player id with AES/CBC/PKCS5Padding, using the key and IV from the session URL
     * entries "iapKey" and "iapIv", both Base64-decoded. Returns the ciphertext as Base64 without
     * line breaks. Returns null for an empty id, missing key or IV, or any exception such as a bad
     * key length.
     */
    private String encrypt(String playerID) {
        if(TextUtils.isEmpty(playerID)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }

        // Both values must be present, or no account id is set on the billing flow.
        String iapKey = SessionImpl.getInstance().getUrl("iapKey");
        String iapIv = SessionImpl.getInstance().getUrl("iapIv");
        if(TextUtils.isEmpty(iapKey) || TextUtils.isEmpty(iapIv)) {
            Log.d(TAG, "Check GMC2 ( iapKey or iapIv )");
            return null;
        }

        try {
            // AES accepts 16, 24 or 32-byte keys and CBC needs a 16-byte IV; any other length
            // makes init throw, and the catch returns null.
            byte[] encodeKey = Base64.decode(iapKey, Base64.DEFAULT);
            byte[] encodeIv = Base64.decode(iapIv, Base64.DEFAULT);

            SecretKeySpec keySpec = new SecretKeySpec(encodeKey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(encodeIv));

            // PKCS5 padding always adds 1 to 16 bytes, so a 10-byte id becomes 16 bytes of
            // ciphertext and 24 Base64 characters. getBytes() uses the default charset.
            return Base64.encodeToString(cipher.doFinal(playerID.getBytes()), Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 text as 64 lowercase hex characters, or null for
     * empty input or an exception.
     */
    private String digestSha256(String plainText) {
        if(TextUtils.isEmpty(plainText)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");

            byte[] result = null;

            result = mDigest.digest(plainText.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                // Adding 0x100 forces a three-digit hex string, and the leading "1" is dropped so
                // every byte becomes two digits: 0x0A gives 266, "10a", then "0a"; byte -1 gives
                // 511, "1ff", then "ff".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
