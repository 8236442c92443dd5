/*
 * Provides the app's static in-app purchase API through a lazily created singleton that also
 * receives session lifecycle and deep-link callbacks. Request methods such as skuList, purchase
 * and consumeItems log the call and stop at once if the listener is null. They then check the
 * current activity or context and the request data, and report a failed check to the listener as a
 * PARAMETER_INVALIDATE-based IAPResult. Otherwise they delegate to GooglePlayIAPImpl, SkuManager
 * or FraudProxy, with a wrapper listener that logs the outcome before passing it on. Deep links
 * reaching onDeepLink go through buy-limit and terms-of-service steps before deeplinkPurchase runs
 * a pay flow guarded by a static in-progress flag. After sign-in, the SKU list is cached in
 * preferences.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.internal.PreferencesManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.IAPDeepLinkManager;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAP class.
 */
public class IAP implements IDeepLink, IRequest {
	/**
	 * Serves as the log tag and as the name under which onCreatedSession sends version logs, once
	 * as is and once with a "_googleplay" suffix.
	 */
	public final static String TAG = "IAP";
	/**
	 * Reported by getVersion, printed by the constructor and sent in onCreatedSession's version
	 * log, so all three always carry the same value.
	 */
	private final static String VERSION = "4.7.0.3.2";

    /**
     * Lock shared by every deep-link purchase. flagStartProgress sets it, flagEndProgress clears
     * it, and while it is set a second deep-link purchase is refused with INITIALIZE_FAIL. Both
     * accessors are static synchronized, so the check and the set happen under the class lock.
     */
    private static boolean mInProgress = false;
    /**
     * Modal progress dialog shown while the deep-link purchase lock is held. Each successful
     * flagStartProgress replaces it and flagEndProgress dismisses it.
     */
    private static ProgressDialog mLoading = null;
    /**
     * These six codes are compared with the failure code in showPurchaseFailAlert. On a match, the
     * alert gets a second line from the string resource with the matching suffix; any other code
     * gets only the generic line.
     */
    private static int DEEPLINK_PURCHASE_NOT_RECEIVE = 97;
    private static int DEEPLINK_PURCHASE_MAX_NUMBER = 98;
    private static int DEEPLINK_PURCHASE_AMOUNT_LIMIT = 99;
    private static int DEEPLINK_PURCHASE_INSPECTION = 100;
    private static int DEEPLINK_PURCHASE_UNAVAILABLE_TIME = 102;
    private static int DEEPLINK_PURCHASE_MAX_NUMBER_PURCHASE = 103;

	/**
	 * Runs once, through the holder class below. It prints the plug-in version and calls
	 * Logger.setMarketContext before any API on the instance can be used.
	 */
	private IAP() {
		Log.i("IAP", "[Plug-in Version] IAP : " + VERSION);
        Logger.setMarketContext();
	}

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, and class
     * initialization runs exactly once, so only one IAP is ever built, even if two threads ask at
     * the same moment.
     */
    private static class IAPImpl {
        static final IAP instance = new IAP();
    }

	/**
	 * @brief created IAP instance.
	 * 
	 * @return IAP instance.
	 */
	public static IAP getInstance() {
		// The first call triggers the holder's class initialization and so the constructor; every
		// later call returns the same object.
		return IAPImpl.instance;
	}

    /**
     * @brief get Market type.
     *
     * @return marketcode string.
     */
	public static String getStoreType() {
        // A fixed market code, not read from any configuration.
        return "googleplay";
	}

	/**
     * @brief get Plug-in Version.
     *
     * @return Plug-in Version.
     */
	public static String getVersion() {
		// The same constant the constructor logs, so the reported and logged versions always
		// agree.
		return VERSION;
	}

	/**
	 * @brief create IAP.
	 *
	 * @param storeType : only logged.
	 *
	 * @return static boolean value. (Always value is true)
	 *         <ul>
	 *         <li>true: when called</li>
	 *         </ul>
	 */
	@Deprecated
	public static boolean createIAP(String storeType) {
        // Only records the call in the API log; no state is set, and storeType appears nowhere but
        // in that log text.
        com.zalvovan.Log.APICalled("boolean createIAP(String storeType)", "Parameters\n" + "storeType : " + storeType);

        return true;
	}

	/**
	 * @brief create IAP.
	 * 
	 * @param isTest :unused, no more test prodution.
	 * @return boolean : static boolean value. (Always value is true) <br>
	 *         true: when called
	 * 
	 */
	@Deprecated
	public static boolean createIAP(String storeType, boolean isTest) {
        // isTest is dropped; the result comes from the one-argument overload and is therefore
        // always true.
        return createIAP(storeType);
	}

	/**
	 * @brief set Zone (Server type).
	 * 
	 * @param zone : unused
	 * @return boolean. (Always value is true)
	 */
    @Deprecated
	public static boolean setZone(String zone) {
		// The argument is ignored and nothing is stored, so getZone below is not affected by this
		// call.
		return true;
	}

    @Deprecated
    public static String getZone() {
        // Reads the zone from ConfigurationImpl, which setZone never writes.
        return ConfigurationImpl.getInstance().getZone();
    }

    /**
     * Get Purchasable Items (IAP SKU List).
     *
     * @param listener OnSkuListener
     *
     * @attention If you need the productId (gpSkuId) list set in the ZalvovanS, you should contact
     * with game planners.
     *
     * @result See IAPResult.IAPResponse
     */
    public static int skuList(OnSkuListener listener) {
        // Only the listener is logged; there are no other inputs to record.
        com.zalvovan.Log.APICalled("int skuList(OnSkuListener listener)",
                "Parameters\n" +
                "listener : " + listener);

        // NullPointerException
        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Listener is null.");

            com.zalvovan.Log.e(TAG, "int skuList(OnSkuListener listener) not called");
            com.zalvovan.Log.d(TAG, "skuList_callback " + result.toString());
            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", result.toString());

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // Uses the application context held by ActivityManager instead of taking one from the
        // caller; the deprecated overloads that accept a context drop it.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Context is null.");

            com.zalvovan.Log.e(TAG, "int skuList(OnSkuListener listener) not called");
            com.zalvovan.Log.d(TAG, "skuList_callback " + result.toString());
            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", result.toString());

            // From here on, every failure reaches the listener synchronously, before the return,
            // and the list argument is null rather than empty.
            listener.onSkuList(result, null);
            return result.getResponse();
        }

        // A fresh SkuData with default fields, so any data passed to the deprecated overloads
        // never reaches the query. onSignedSession, by contrast, sets kind type, world and
        // character on its own SkuData.
        SkuData data = new SkuData();
        Logger.d("[skuList] querySkuList: " + data.toJSONString());
        // A new SkuManager is made for each call; no manager is kept between queries.
        SkuManager manager = new SkuManager(context);
        // The wrapper logs the result twice, through the API log and Logger, then forwards the
        // result and list unchanged.
        manager.querySkuList(data, new OnSkuListener() {
            @Override
            public void onSkuList(IAPResult result, List<IAPSku> skuList) {
                com.zalvovan.Log.d(TAG, "skuList_callback " + result.toString());
                com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", result.toString());
                Logger.d("[skuList] result: " + result.toString());

                listener.onSkuList(result, skuList);
            }
        });

        // RESPONSE_OK here only means the query was started; the real outcome, which may be an
        // error, arrives later through the listener.
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Get Purchasable Items (IAP SKU List).
     *
     * @param data : All parameters are unused.
     * @param listener : OnSkuListener
     *
     * @attention If you need the productId (gpSkuId) list set in the ZalvovanS, you should contact
     * with game planners.
     *
     */
    @Deprecated
    public static int skuList(SkuData data, OnSkuListener listener) {
        // data is ignored; the request always uses the defaults built in skuList(OnSkuListener).
        return skuList(listener);
    }

    /**
     * Get Purchasable Items (IAP SKU List).
     *
     * @param context : unused
     * @param data : unused
     * @param listener : OnSkuListener
     *
     * @attention If you need the productId (gpSkuId) list set in the ZalvovanS, you should contact
     * with game planners.
     *
     * @deprecated {@link #skuList(OnSkuListener)}<br>use，{@link #skuList(OnSkuListener)}
     */
    @Deprecated
    public static void skuList(Context context, SkuData data, OnSkuListener listener) {
        // Both context and data are dropped, and so is the int result, since this overload returns
        // void.
        skuList(data, listener);
    }

    /**
     * Purchase a product.
     *
     * @param activity : unused
     * @param purchaseData : purchase params
     * @param listener : OnPurchaseListener
     *
     * @attention After basic validation and data transmission logic, it will call
     * market(ex. OneStore) API internal. But there are some exception cases...
     * e.g) Network disconnected, Session time expired, Server response unreachable
     *
     */
    @Deprecated
    public static void purchase(Activity activity, PurchaseData purchaseData,
                                OnPurchaseListener listener) {
        // The activity argument is ignored; purchase takes the current activity from
        // ActivityManager.
        purchase(purchaseData, listener);
    }

    /**
     * Purchase a product.
     *
     * @param purchaseData : purchase params
     * @param listener : OnPurchaseListener
     *
     * @attention After basic validation and data transmission logic, it will call
     * market(ex. OneStore) API internal. But there are some exception cases...
     * e.g) Network disconnected, Session time expired, Server response unreachable
     *
     * @result See IAPResult.IAPResponse
     */
    public static int purchase(PurchaseData purchaseData, OnPurchaseListener listener) {
        // Only the listener is logged, and under the text of the old three-argument signature, so
        // API logs for both purchase overloads look the same.
        com.zalvovan.Log.APICalled("int purchase(Activity activity, PurchaseData purchaseData, " +
                        "OnPurchaseListener listener)",
                "Parameters\n" +
                "listener : " + listener);

        // NullPointerException
        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Listener is null.");

            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, " +
                    "OnPurchaseListener listener) not called");
            com.zalvovan.Log.d(TAG, "purchase_callback " + result.toString());
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, " +
                    "OnPurchaseListener listener)", result.toString());

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // Checks run in a fixed order: activity, then purchaseData, then its result code, then its
        // transactionId. Only the first failure is reported; for example, a null activity together
        // with null purchaseData yields "Activity is null."
        Activity activity = ActivityManager.getInstance().getActivity();
        IAPResult result = null;
        if (activity == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                    " - Activity is null.");
        } else if (purchaseData == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                    " - PurchaseData is null.");
        } else if (purchaseData.getResult() != 0) {
            switch (purchaseData.getResult()) {
                case -9006:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - group info is empty.");
                    break;
                case -9005:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - productId is invalid.");
                    break;
                case -9003:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - applicationId is invalid.");
                    break;
                case -9001:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - resCode is null.");
                    break;
                case -9000:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - PurchaseData.serverResponse is null.");
                    break;
                case -9999:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - JSON Exception has occured (PurchaseData.serverResponse).");
                    break;
                // Any nonzero code not listed above, for example -1, gives a plain
                // PARAMETER_INVALIDATE result with no detail in the message.
                default:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                    break;
            }
        } else if (purchaseData.getTransactionId() == 0) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - transactionId is empty(0).");
        }

        // Shared failure path for all the checks above: the listener gets the result with a null
        // Purchase before the method returns, and the return value equals the result's response
        // code.
        if (result != null) {
            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, " +
                    "OnPurchaseListener listener) not called");
            com.zalvovan.Log.d(TAG, "purchase_callback " + result.toString());
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, " +
                    "OnPurchaseListener listener)", result.toString());

            listener.onPurchase(result, null);
            return result.getResponse();
        }

        // The request log is sent before the market flow starts, tagged "purchase";
        // replaceSubscriptions sends the same log tagged "replace".
        LogManager.sendPurchaseRequestLog(activity, purchaseData, "purchase");

        com.zalvovan.Log.d(TAG, "purchase : " + purchaseData.toJSONString());
        Logger.d("[purchase] purchaseJson: " + purchaseData.toJSONString());

        // The transaction id is passed separately from purchaseData, even though it is read from
        // purchaseData itself.
        GooglePlayIAPImpl.getInstance().purchase(activity, purchaseData,
                purchaseData.getTransactionId(),
                new OnPurchaseListener() {
                    @Override
                    public void onPurchase(IAPResult result, Purchase purchase) {
                        com.zalvovan.Log.d(TAG, "purchase_callback " + result.toString());
                        com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, " +
                                "OnPurchaseListener listener)", result.toString());
                        Logger.d("[purchase] result: " + result.toString());

                        // The response log and transaction-id print happen only when a Purchase
                        // object comes back; a result without one is still forwarded, just without
                        // that log.
                        if (purchase != null) {
                            com.zalvovan.Log.i(TAG, Long.toString(purchase.getTransactionId()));

                            LogManager.sendPurchaseResponseLog(ActivityManager.getInstance().getApplicationContext(), result, purchase, purchaseData);

                        }

                        // The caller's listener is always invoked, whether or not purchase is
                        // null, so callers must handle a null Purchase.
                        listener.onPurchase(result, purchase);
                    }
                });

        // Means the request was dispatched, not that it succeeded; the outcome comes through the
        // listener.
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Replace Subscriptions.
     *
     * @param purchaseData : purchase params
     * @param listener : OnReplaceSubscriptionsListener event
     *
     * @attention After basic validation and data transmission logic, it will call
     * market(ex. OneStore) API internal. But there are some exception cases...
     * e.g) Network disconnected, Session time expired, Server response unreachable
     */
    public static void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener) {
        // This method returns void, so callers learn of rejected input only through the listener.
        com.zalvovan.Log.APICalled("void replaceSubscriptions(PurchaseData purchaseData, " +
                        "OnReplaceSubscriptionsListener listener)",
                "Parameters\n" +
                        "listener : " + listener);

        // NullPointerException
        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Listener is null.");

            com.zalvovan.Log.e(TAG, "void replaceSubscriptions(PurchaseData purchaseData, " +
                    "OnReplaceSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "replaceSubscriptions_callback " + result.toString());
            com.zalvovan.Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, " +
                    "OnReplaceSubscriptionsListener listener)", result.toString());

            // With a null listener the call ends after logging; the caller gets neither a return
            // code nor a callback.
            return;
        }

        // Same check order as purchase: activity, then purchaseData, then its result code.
        Activity activity = ActivityManager.getInstance().getActivity();
        IAPResult result = null;
        if (activity == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Activity is null.");
        } else if (purchaseData == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - PurchaseData is null.");
        } else if (purchaseData.getResult() != 0) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - " + purchaseData.getResult());
        }

        if (result != null) {
            com.zalvovan.Log.e(TAG, "void replaceSubscriptions(PurchaseData purchaseData, " +
                    "OnReplaceSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "replaceSubscriptions_callback " + result.toString());
            com.zalvovan.Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, " +
                    "OnReplaceSubscriptionsListener listener)", result.toString());

            // The listener is called synchronously with a null Purchase, and then the method
            // returns.
            listener.onReplaceSubscriptions(result, null);
            return;
        }

        com.zalvovan.Log.d(TAG, "replaceSubscriptions : " + purchaseData.toJSONString());

        // Tagged "replace" so the request log can be told apart from a normal purchase.
        LogManager.sendPurchaseRequestLog(activity, purchaseData, "replace");

        // Delegates to GooglePlayIAPImpl with the current activity and the transaction id read
        // from purchaseData.
        GooglePlayIAPImpl.getInstance().replaceSubscriptions(activity, purchaseData,
                purchaseData.getTransactionId(),
                new OnReplaceSubscriptionsListener() {
                    @Override
                    public void onReplaceSubscriptions(IAPResult result, Purchase purchase) {
                        com.zalvovan.Log.d(TAG, "replaceSubscriptions_callback " + result.toString());
                        com.zalvovan.Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, " +
                                "OnReplaceSubscriptionsListener listener)", result.toString());

                        // As in purchase, the response log is sent only when a Purchase is
                        // returned, and the listener is called either way.
                        if (purchase != null) {
                            com.zalvovan.Log.i(TAG, Long.toString(purchase.getTransactionId()));

                            LogManager.sendPurchaseResponseLog(ActivityManager.getInstance().getApplicationContext(), result, purchase, purchaseData);
                        }

                        listener.onReplaceSubscriptions(result, purchase);
                    }
                });

	}

	/**
     * @brief Replace Subscriptions.
     *
     * @param skus : sku map list
     * @param listener : OnReplaceSubscriptionsListener event
     *
     * @result it will always response IAPResult.NO_SUPPORTED_API
     *
     * @deprecated Not supported.
     *
     */
    @Deprecated
	public static int replaceSubscriptions(Map<String, Object> skus, OnReplaceSubscriptionsListener listener) {
        // The skus map is only logged; it is never sent anywhere.
        com.zalvovan.Log.APICalled("int replaceSubscriptions(Map<String, Object> skus, " +
                        "OnReplaceSubscriptionsListener listener)",
                "Parameters\n" +
                        "skus : " + skus + ", listener : " + listener);

        // Always NO_SUPPORTED_API. The callback fires only when a listener is given, and the
        // return value is the same code either way.
        IAPResult result = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);
        if (listener != null)
            listener.onReplaceSubscriptions(result, null);

		return IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse();
	}
	
    /**
     * Get Remain Transactions (that is consumed or restored).
     *
     * @param listener OnGetRemainTransactionsListener
     *
     * @attention After a purchase has been completed, <br>
     * the purchased item is needed to consume for using related. <br>
     * All of purchased items are remained without consuming.
     *
     * @result See IAPResult.IAPResponse
     */
	public static int getRemainTransactions(OnGetRemainTransactionsListener listener) {
	    // Same entry pattern as skuList: log the call, reject a null listener, then check the
	    // application context.
	    com.zalvovan.Log.APICalled("int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                "Parameters\n" +
                "listener : " + listener);

	    // NullPointerException
        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Listener is null.");

            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result.toString());
            com.zalvovan.Log.APICallback(
                    "int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                    result.toString());

            // No listener, so the error is only returned.
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Context is null.");

            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result.toString());
            com.zalvovan.Log.APICallback(
                    "int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                    result.toString());

            // The listener gets a null list, not an empty one, and the return matches the reported
            // code.
            listener.onGetRemainTransactions(result, null);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // GooglePlayIAPImpl is a shared singleton, so every request method here works against the
        // same billing instance.
        GooglePlayIAPImpl googlePlayIAP = GooglePlayIAPImpl.getInstance();
        googlePlayIAP.getRemainTransactions(context, new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
                com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result.toString());
                // Prints the purchase count, or "null" when the list is absent, so a failure with
                // no list does not throw while logging.
                com.zalvovan.Log.d(TAG, "purchases: " + (purchases == null ? "null" : purchases.size()));
                com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                        result.toString());

                // The remain log is sent for every outcome, including failures and null lists,
                // before the caller's listener runs.
                LogManager.sendGetRemainLog(
                        ActivityManager.getInstance().getApplicationContext(), result, purchases);

                listener.onGetRemainTransactions(result, purchases);
            }
        });

	    // Only confirms that the query was started.
	    return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
	}

    /**
     * Get Remain Transactions (that is consumed or restored).
     *
     * @param context : unused
     * @param listener : OnGetRemainTransactionsListener event
     *
     * @attention After a purchase has been completed, <br>
     * the purchased item is needed to consume for using related. <br>
     * All of purchased items are remained without consuming.
     *
     * @deprecated {@link #getRemainTransactions(OnGetRemainTransactionsListener)}<br>use，{@link #getRemainTransactions(OnGetRemainTransactionsListener)}
     */
    @Deprecated
	public static void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
        // context is ignored; the application context comes from ActivityManager.
        getRemainTransactions(listener);
	}

	/**
	 * @brief Consume Items (Transactions).
	 * 
	 * @param context     : unused
	 * @param consumeData : ConsumeData
	 * @param listener    : OnConsumeItemsListener event 
	 */
    @Deprecated
	public static void consumeItems(Context context, ConsumeData consumeData, OnConsumeItemsListener listener) {
        // context is dropped and the int result is discarded.
        consumeItems(consumeData, listener);
	}

    /**
     * Consume Items (Transactions).
     *
     * @param consumeData : ConsumeData
     * @param listener : OnConsumeItemsListener event
     *
     * @result See IAPResult.IAPResponse
     */
	public static int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) {
        // Only the listener is logged, not the consume data.
        com.zalvovan.Log.APICalled("int consumeItems(ConsumeData consumeData, " +
                        "OnConsumeItemsListener listener)",
                "Parameters\n" +
                "listener : " + listener);

	    // NullPointerException
        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Listener is null.");

            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, " +
                    "OnConsumeItemsListener listener) not called");
            com.zalvovan.Log.d(TAG, "consumeItems_callback " + result.toString());
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, " +
                    "OnConsumeItemsListener listener)", result.toString());

            // A null listener returns the error with no callback.
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        IAPResult result = null;
        // Checks run in order: context, then consumeData, then its result code; only the first
        // failure is reported.
        if (context == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Context is null.");
        } else if (consumeData == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - ConsumeData is null.");
        } else if (consumeData.isPurchase() && consumeData.getResult() != 0) {
            switch (consumeData.getResult()) {
                case -9999:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - JSON Exception has occured (ConsumeData.serverResponse).");
                    break;
                case -9000:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - ConsumeData.serverResponse is null.");
                    break;
                // -8 and -7 are treated alike and reported as nothing to consume.
                case -8:
                case -7:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Nothing to consume");
                    break;
                // Any other nonzero code gives a plain PARAMETER_INVALIDATE with no detail
                // message.
                default:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                    break;
            }
        }
        if (result != null) {
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, " +
                    "OnConsumeItemsListener listener) not called");
            com.zalvovan.Log.d(TAG, "consumeItems_callback " + result.toString());
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, " +
                    "OnConsumeItemsListener listener)", result.toString());

            // The public listener takes only a result, so failures carry no purchase list.
            listener.onConsumeItems(result);
            return result.getResponse();
        }

        com.zalvovan.Log.d(TAG, "consumeItems");

        GooglePlayIAPImpl googlePlayIAP = GooglePlayIAPImpl.getInstance();
        // The internal GooglePlayIAPImpl listener also delivers the consumed purchases; that list
        // is used only for the consume log and is not passed to the caller.
        googlePlayIAP.consumeItems(context, consumeData, new GooglePlayIAPImpl.OnConsumeItemsListener() {

            @Override
            public void onConsumeItems(final IAPResult result, final List<Purchase> purchases) {
                com.zalvovan.Log.d(TAG, "consumeItems_callback " + result.toString());
                com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, " +
                        "OnConsumeItemsListener listener)", result.toString());

                // The consume log is sent for every outcome and includes the original consumeData.
                LogManager.sendConsumeLog(
                        ActivityManager.getInstance().getApplicationContext(), result, purchases, consumeData);

                listener.onConsumeItems(result);
            }

        });

        // Only confirms that the consume request was started.
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
	}

    /**
     * Get Subscription Status.
     *
     * @param listener OnGetSubscriptionStatusListener
     *
     * @result See IAPResult.IAPResponse
     */
    public static int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) {
        // Same entry pattern as the other request methods.
        com.zalvovan.Log.APICalled("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)",
                "Parameters\n" +
                        "listener : " + listener);

        // NullPointerException
        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Listener is null.");

            com.zalvovan.Log.e(TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) not called");
            com.zalvovan.Log.d(TAG, "getSubscriptionStatus_callback " + result.toString());
            com.zalvovan.Log.APICallback(
                    "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)",
                    result.toString());

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // Unlike the other methods, the failures here use literal codes instead of
        // PARAMETER_INVALIDATE. Activity is checked first, then sign-in, which is judged only by a
        // non-empty game token from SessionImpl.
        IAPResult result = null;
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            result = new IAPResult(
                    -8621003,
                    "Activity is null.");
        } else if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            result = new IAPResult(
                    -8621001,
                    "Not signed in.");
        }
        if (result != null) {
            com.zalvovan.Log.e(TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) not called");
            com.zalvovan.Log.d(TAG, "getSubscriptionStatus_callback " + result.toString());
            com.zalvovan.Log.APICallback(
                    "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)",
                    result.toString());

            // The listener gets an empty list rather than null, but the return value is
            // PARAMETER_INVALIDATE whichever specific code was reported. For example, a signed-out
            // call sends -8621001 to the listener and returns PARAMETER_INVALIDATE's code.
            listener.onGetSubscriptionStatus(result, new ArrayList<Map<String, Object>>());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        GooglePlayIAPImpl googlePlayIAP = GooglePlayIAPImpl.getInstance();
        // The activity is not passed on; it only gates whether the request is made.
        googlePlayIAP.getSubscriptionStatus(new OnGetSubscriptionStatusListener() {
            @Override
            public void onGetSubscriptionStatus(IAPResult result,
                                                List<Map<String, Object>> subscriptionList) {
                com.zalvovan.Log.APICallback(
                        "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)",
                        result.toString());
                com.zalvovan.Log.d(TAG, "getSubscriptionStatus_callback " + result.toString());
                // The status list is forwarded exactly as GooglePlayIAPImpl delivered it.
                listener.onGetSubscriptionStatus(result, subscriptionList);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Restore Subscriptions.
     *
     * @param listener OnRestoreSubscriptionsListener
     *
     * @result See IAPResult.IAPResponse
     */
    public static int restoreSubscriptions(OnRestoreSubscriptionsListener listener) {
        // Mirrors getSubscriptionStatus, with its own literal error codes.
        com.zalvovan.Log.APICalled("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                "Parameters\n" +
                        "listener : " + listener);

        // NullPointerException
        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Listener is null.");

            com.zalvovan.Log.e(TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "restoreSubscriptions_callback " + result.toString());
            com.zalvovan.Log.APICallback(
                    "int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                    result.toString());

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // Activity is checked first, then a non-empty game token; the codes differ from
        // getSubscriptionStatus only in their own range.
        IAPResult result = null;
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            result = new IAPResult(
                    -8622003,
                    "Activity is null.");
        } else if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            result = new IAPResult(
                    -8622001,
                    "Not signed in.");
        }
        if (result != null) {
            com.zalvovan.Log.e(TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "restoreSubscriptions_callback " + result.toString());
            com.zalvovan.Log.APICallback(
                    "int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                    result.toString());

            // As in getSubscriptionStatus, the listener gets the specific code and an empty list,
            // while the return is PARAMETER_INVALIDATE's code.
            listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        GooglePlayIAPImpl googlePlayIAP = GooglePlayIAPImpl.getInstance();
        // Nothing but the wrapped listener is passed; the restore needs no activity or data from
        // this class.
        googlePlayIAP.restoreSubscriptions(new OnRestoreSubscriptionsListener() {
            @Override
            public void onRestoreSubscriptions(IAPResult result,
                                               List<Map<String, Object>> restoreList) {
                com.zalvovan.Log.d(TAG, "restoreSubscriptions_callback " + result.toString());
                com.zalvovan.Log.APICallback(
                        "int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                        result.toString());
                listener.onRestoreSubscriptions(result, restoreList);
            }
        });

        // Only confirms that the restore request was started.
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
	 * @brief No longer registers anything.
	 * 
	 * @param context : unused
	 * @param listener : unused
	 * 
     * @return : static boolean value. (Always will return value is true)
     *
	 * @deprecated
	 * 
	 */
    @Deprecated
	public static boolean registerGooglePromoListener(Context context, OnIabBroadcastListener listener) {
        // context is ignored; the result is always true.
        return registerGooglePromoListener(listener);
    }

    @Deprecated
    public static boolean registerGooglePromoListener(OnIabBroadcastListener listener) {
        // Registers nothing and always reports true.
        return true;
    }

	/**
	 * @deprecated
	 * @param context : unused
	 */
    @Deprecated
	public static void unregisterGooglePromoListener(Context context) {
        // context is ignored, and the boolean result of the no-argument form is dropped.
        unregisterGooglePromoListener();
	}

    @Deprecated
    public static boolean unregisterGooglePromoListener() {
        // Unregisters nothing and always reports true.
        return true;
    }

	/**
	 * @brief Search for a suspected invalid transaction.
	 * 
	 * @param listener : OnFraudListener event 
	 * 
	 * @return see IAPResult.IAPResponse.
	 * 
	 */
    public static int antiFraud(OnFraudListener listener) {
        // The logged signature names the TransactionData overload, so all three antiFraud
        // overloads appear under the same text in the API log.
        com.zalvovan.Log.APICalled("int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                "Parameters\n" +
                        "listener : " + listener);

        // NullPointerException
        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Listener is null.");

            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            com.zalvovan.Log.d(TAG, "antiFraud_callback " + result.toString());
            com.zalvovan.Log.APICallback(
                    "int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                    result.toString());

            // No listener, so only the error code is returned.
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // The fraud view needs a live activity; without one the listener gets the error
        // synchronously and the same code is returned.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() +
                            " - Activity is null.");

            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            com.zalvovan.Log.d(TAG, "antiFraud_callback " + result.toString());
            com.zalvovan.Log.APICallback(
                    "int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                    result.toString());

            listener.onFraud(result);
            return result.getResponse();
        }

        // A fresh TransactionData with default fields, so data given to the deprecated overloads
        // never reaches the fraud view.
        TransactionData transactionData = new TransactionData();
        // A new FraudProxy is made for each call, and the fraud view is launched on the current
        // activity.
        FraudProxy fraud = FraudProxy.newInstance();
        fraud.launchFraudView(activity, transactionData, new OnFraudListener() {

            @Override
            public void onFraud(IAPResult error) {
               // The result's string form is built once and reused for both log calls.
               String resultString = error.toString();
               com.zalvovan.Log.d(TAG, "antiFraud_callback " + resultString);
               com.zalvovan.Log.APICallback(
                       "int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                       resultString);
               listener.onFraud(error);
            }

        });

        // Only confirms that the fraud view was launched.
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * @brief Search for a suspected invalid transaction.
     *
     * @param transactionData : unused
     * @param listener : OnFraudListener event
     *
     * @deprecated {@link #antiFraud(OnFraudListener)}<br>use，{@link #antiFraud(OnFraudListener)}
     */
    @Deprecated
    public static int antiFraud(TransactionData transactionData, OnFraudListener listener) {
        // transactionData is ignored; the call becomes antiFraud(listener).
        return antiFraud(listener);
    }

    /**
     * @brief Search for a suspected invalid transaction.
     *
     * @param activity : unused
     * @param productData : unused
     * @param listener : OnFraudListener event
     *
     * @deprecated {@link #antiFraud(TransactionData, OnFraudListener)} <br>use，{@link #antiFraud(TransactionData, OnFraudListener)}
     *
     */
    @Deprecated
    public static void antiFraud(final Activity activity, TransactionData productData, final OnFraudListener listener) {
        // activity is ignored, and the int result from the chained overload is discarded.
        antiFraud(productData, listener);
    }

    /**
	 * @brief set show/hide alert dialog.
	 * 
	 * @param useAlert : unused
	 * 
	 * @deprecated Not supported.
	 * 
	 */
    @Deprecated
	public static void setUseSkuAlert(boolean useAlert) {
	}

	/**
	 * Routes deep links for this plug-in by URI path. /purchase starts a purchase, either directly
	 * or by first asking the terms-of-service host for a buy-limit check. The /buylimit/isshow,
	 * /buylimit/level and /showResult cases receive the later steps of that check. Every step that
	 * goes on calls deeplinkPurchase with a URI that still carries the original productCode, type
	 * and purchaseResult parameters.
	 */
	@Override
	public void onDeepLink(Uri uri) {
        com.zalvovan.Log.d(TAG, "onDeepLink: " + uri);
		// Without a URI there is nothing to route, and no alert is shown.
		if (uri == null) {
			com.zalvovan.Log.w(TAG, "onDeepLink: uri is null");
			return;
		}

        // The path alone picks the case; a link with no path is dropped after a warning.
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            com.zalvovan.Log.w(TAG, "path is null or empty.");
            return;
        }

        // The context is needed for the stored preferences and for deeplinkPurchase, so nothing
        // proceeds without it.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            com.zalvovan.Log.w(TAG, "context is null");
            return;
        }

        // Paths are matched exactly, including the leading slash; any other path is only logged.
        switch (path) {
            case "/purchase":
                // productCode and type are the item to buy and its mode flag; purchaseResult, when
                // present, is used to build the deep link that reports the outcome back.
                String productCode = uri.getQueryParameter("productCode");
                String purchaseResult = uri.getQueryParameter("purchaseResult");
                Activity activity = ActivityManager.getInstance().getActivity();
                String type = uri.getQueryParameter("type");
                // Without an activity, not even the failure alert can be shown, so the link is
                // dropped with only a warning.
                if (activity == null) {
                    com.zalvovan.Log.w(TAG, "deeplink purfchase fail. activity is null");
                    return;
                } else if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(type)) {
                    showPurchaseFailAlert(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse());
                    if (!TextUtils.isEmpty(purchaseResult)) {
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult,
                                new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), productCode));
                    }
                    return;
                }

                // The stored terms-of-service version decides whether the buy-limit check runs
                // before the purchase.
                String tosVersion = PreferencesManager.read(context, "ZalvovanS.Tos", "ZalvovanS.TosVersion");
                if (!TextUtils.isEmpty(tosVersion)) {
                    com.zalvovan.Log.d(TAG, "TosVersion : " + tosVersion);
                    // split takes a regular expression, so the dot must be escaped; an unescaped
                    // "." would match every character. For example, "2.1.0" gives ["2","1","0"]
                    // and a major version of 2.
                    String[] version = tosVersion.split("\\.");
                    int majorVersion = 0;
                    if (version != null) {
                        majorVersion = Integer.parseInt(version[0]);
                    }

                    // From major version 2 upward, the purchase is not started here. The whole
                    // original query, with host=iap added, goes to the terms-of-service
                    // buylimit/isshow link, and only a later /buylimit/isshow or /showResult link
                    // leads to deeplinkPurchase.
                    if (majorVersion >= 2) {
                        String query = uri.getQuery() + "&host=iap";
                        IAPDeepLinkManager.startDeepLink("termsofservice", "buylimit/isshow", query, null);
                    } else {
                        com.zalvovan.Log.i(TAG, "TosVersion is less than 2.0.0.");
                        deeplinkPurchase(context, uri);
                    }
                } else {
                    // With no stored version, the buy-limit check is skipped and the purchase
                    // starts directly.
                    deeplinkPurchase(context, uri);
                }
                break;

            case "/buylimit/isshow":
                // result holds the answer to the buy-limit isshow check; the other original query
                // parameters are still on the URI.
                String isShow = uri.getQueryParameter("result");

                // A missing answer is reported three ways: a crash-report log, an alert, and a
                // result link. The result link is sent only when both productCode and
                // purchaseResult are present, which is stricter than the /purchase case.
                if (TextUtils.isEmpty(isShow)) {
                    com.zalvovan.Log.i(TAG, "[/buylimit/isshow] result is null or empty.");
                    LogManager.sendCrashreportPlatformLog("deeplink", -8630001, "[/buylimit/isshow] result is null or empty.");
                    showPurchaseFailAlert(-8630001);

                    String productCodeisShow = uri.getQueryParameter("productCode");
                    String purchaseResultisShow = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCodeisShow) && !TextUtils.isEmpty(purchaseResultisShow)){
                        IAPDeepLinkManager.startDeepLink(
                                IAPDeepLinkManager.getPurchaseResultUri(purchaseResultisShow,
                                        new IAPResult(-8630001, "[/buylimit/isshow] result is null or empty."), productCodeisShow));
                    }
                    return;
                } else if (isShow.equalsIgnoreCase("true")) {
                    String query = uri.getQuery();
                    Set<String> keys = new HashSet<>();
                    keys.add("result");
                    IAPDeepLinkManager.startDeepLink("termsofservice", "buylimit/level", query + "&host=iap", keys);
                    return;
                }else{
                    // User can purchase item
                    com.zalvovan.Log.i(TAG, "[/buylimit/isshow] start deeplinkPurchase");
                    deeplinkPurchase(context, uri);
                }

                break;
            case "/buylimit/level":
                // result here holds the level answer from the buy-limit flow.
                String level = uri.getQueryParameter("result");

                if (TextUtils.isEmpty(level)) {
                    com.zalvovan.Log.i(TAG, "[/buylimit/level] result is null or empty.");
                    LogManager.sendCrashreportPlatformLog("deeplink", -8631001, "[/buylimit/level] result is null or empty.");
                    showPurchaseFailAlert(-8631001);

                    String productCodeLevel = uri.getQueryParameter("productCode");
                    String purchaseResultLevel = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCodeLevel) && !TextUtils.isEmpty(purchaseResultLevel)){
                        IAPDeepLinkManager.startDeepLink(
                                IAPDeepLinkManager.getPurchaseResultUri(purchaseResultLevel,
                                        new IAPResult(-8631001, "[/buylimit/level] result is null or empty."), productCodeLevel));
                    }
                    return;
                }

                // The level must be an integer string; the checks below route on its value.
                int userLevel = Integer.parseInt(level);

                // -1 sends the terms-of-service show link with location 11004 and showResult=iap.
                // That location is the only one the /showResult case accepts.
                if (userLevel == -1) {
                    String query = uri.getQuery();
                    Set<String> keys = new HashSet<>();
                    keys.add("result");
                    IAPDeepLinkManager.startDeepLink("termsofservice", "show", query + "&location=11004&showResult=iap", keys);
                    return;

                } else if (userLevel < 0) {
                    com.zalvovan.Log.i(TAG, "[/buylimit/level] result is invalid.");
                    LogManager.sendCrashreportPlatformLog("deeplink", -8631002, "[/buylimit/level] result is invalid.");
                    showPurchaseFailAlert(-8631002);

                    String productCodeLevel = uri.getQueryParameter("productCode");
                    String purchaseResultLevel = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCodeLevel) && !TextUtils.isEmpty(purchaseResultLevel)){
                        IAPDeepLinkManager.startDeepLink(
                                IAPDeepLinkManager.getPurchaseResultUri(purchaseResultLevel,
                                        new IAPResult(-8631002, "[/buylimit/level] result is invalid."), productCodeLevel));
                    }
                    return;
                }

                // Copies the level onto the URI as "level", because deeplinkPurchase reads that
                // name to set the userLevel parameter. For example, result=3 adds level=3.
                // getQueryParameter returns the first value, so a "level" already earlier in the
                // query would be the one read.
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter("level", level);

                com.zalvovan.Log.i(TAG, "[/buylimit/level] start deeplinkPurchase");
                deeplinkPurchase(context, builder.build());
                break;

            case "/showResult":

                // location tells which terms-of-service screen produced this result.
                String location = uri.getQueryParameter("location");
                String viewState = null;

                if (TextUtils.isEmpty(location)) {
                    com.zalvovan.Log.i(TAG, "[/showResult] location is null or empty.");
                    LogManager.sendCrashreportPlatformLog("deeplink", -8632001, "[/showResult] location is null or empty.");
                    showPurchaseFailAlert(-8632001);

                    String productCodeViewState = uri.getQueryParameter("productCode");
                    String purchaseResultViewState = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCodeViewState) && !TextUtils.isEmpty(purchaseResultViewState)){
                        IAPDeepLinkManager.startDeepLink(
                                IAPDeepLinkManager.getPurchaseResultUri(purchaseResultViewState,
                                        new IAPResult(-8632001, "[/showResult] location is null or empty."), productCodeViewState));
                    }
                    return;
                }

                switch (location) {
                    // Only "11004" is accepted, the location sent from the -1 level branch above.
                    case "11004":
                        // viewState decides between going on to the purchase and treating the
                        // screen as cancelled.
                        viewState = uri.getQueryParameter("viewState");

                        if (TextUtils.isEmpty(viewState)) {
                            com.zalvovan.Log.i(TAG, "[/showResult] viewState is null or empty.");
                            LogManager.sendCrashreportPlatformLog("deeplink", -8632002, "[/showResult] viewState is null or empty.");
                            showPurchaseFailAlert(-8632002);

                            String productCodeViewStat = uri.getQueryParameter("productCode");
                            String purchaseResultViewStat = uri.getQueryParameter("purchaseResult");

                            if (!TextUtils.isEmpty(productCodeViewStat) && !TextUtils.isEmpty(purchaseResultViewStat)){
                                IAPDeepLinkManager.startDeepLink(
                                        IAPDeepLinkManager.getPurchaseResultUri(purchaseResultViewStat,
                                                new IAPResult(-8632002, "[/showResult] viewState is null or empty."), productCodeViewStat));
                            }
                            return;
                        }

                        // "1" is the only value that goes on, and only if a non-negative level is
                        // present. Other non-empty values count as cancelled.
                        if (viewState.equalsIgnoreCase("1")) {
                            String level2 = uri.getQueryParameter("level");

                            if (TextUtils.isEmpty(level2)) {
                                com.zalvovan.Log.i(TAG, "[/showResult] level is null or empty.");
                                LogManager.sendCrashreportPlatformLog("deeplink", -8632003, "[/showResult] level is null or empty.");
                                showPurchaseFailAlert(-8632003);

                                String productCodeViewStat = uri.getQueryParameter("productCode");
                                String purchaseResultViewStat = uri.getQueryParameter("purchaseResult");

                                if (!TextUtils.isEmpty(productCodeViewStat) && !TextUtils.isEmpty(purchaseResultViewStat)){
                                    IAPDeepLinkManager.startDeepLink(
                                            IAPDeepLinkManager.getPurchaseResultUri(purchaseResultViewStat,
                                                    new IAPResult(-8632003, "[/showResult] level is null or empty."), productCodeViewStat));
                                }
                                return;
                            }

                            // The URI is passed on unchanged, so deeplinkPurchase reads this same
                            // level parameter as userLevel.
                            if (Integer.parseInt(level2) < 0) {
                                com.zalvovan.Log.i(TAG, "[/showResult] level is invalid.");
                                LogManager.sendCrashreportPlatformLog("deeplink", -8632004, "[/showResult] level is invalid.");
                                showPurchaseFailAlert(-8632004);

                                String productCodeViewStat = uri.getQueryParameter("productCode");
                                String purchaseResultViewStat = uri.getQueryParameter("purchaseResult");

                                if (!TextUtils.isEmpty(productCodeViewStat) && !TextUtils.isEmpty(purchaseResultViewStat)){
                                    IAPDeepLinkManager.startDeepLink(
                                            IAPDeepLinkManager.getPurchaseResultUri(purchaseResultViewStat,
                                                    new IAPResult(-8632004, "[/showResult] level is invalid."), productCodeViewStat));
                                }
                                return;
                            }

                            com.zalvovan.Log.i(TAG, "[/showResult] start deeplinkPurchase");
                            deeplinkPurchase(context, uri);
                        } else {
                            // Cancelled: no alert and no progress lock; a result link with
                            // -8632100 is sent only when both productCode and purchaseResult are
                            // present.
                            String productCodeViewStatCancelled = uri.getQueryParameter("productCode");
                            String purchaseResultViewStatCancelled = uri.getQueryParameter("purchaseResult");

                            if (!TextUtils.isEmpty(productCodeViewStatCancelled) && !TextUtils.isEmpty(purchaseResultViewStatCancelled)) {
                                IAPDeepLinkManager.startDeepLink(
                                        IAPDeepLinkManager.getPurchaseResultUri(purchaseResultViewStatCancelled,
                                                new IAPResult(-8632100, "User cancelled buylimit."), productCodeViewStatCancelled));
                            }
                        }

                        break;
                    // An unknown location gets a crash-report log and, if both parameters are
                    // present, a result link; unlike the other error branches, no alert is shown.
                    default:
                        com.zalvovan.Log.i(TAG, "[showResult] location is invalid.");
                        LogManager.sendCrashreportPlatformLog("deeplink", -8632005, "[showResult] location is invalid.");
                        String productCodeViewStat = uri.getQueryParameter("productCode");
                        String purchaseResultViewStat = uri.getQueryParameter("purchaseResult");

                        if (TextUtils.isEmpty(productCodeViewStat) || TextUtils.isEmpty(purchaseResultViewStat)) {
                            return;
                        }
                        IAPDeepLinkManager.startDeepLink(
                                IAPDeepLinkManager.getPurchaseResultUri(purchaseResultViewStat,
                                        new IAPResult(-8632005, "[showResult] location is invalid."), productCodeViewStat));
                        return;
                }

                break;
            default:
                // Unknown paths are only logged; no alert or result link is sent.
                com.zalvovan.Log.w(TAG, "undefined path.");
                break;
        }
	}

    /**
     * Builds a TransactionData from the URI, takes the single in-progress lock, and runs a
     * PayTransaction pay flow. The outcome is reported through an alert, the purchaseResult link
     * and, on success, the reward link. Once the lock is taken, each callback branch and the catch
     * block call flagEndProgress.
     */
    private void deeplinkPurchase(final Context context, final Uri uri) {
        final String productCode = uri.getQueryParameter("productCode");
        final String type = uri.getQueryParameter("type");
        final String purchaseResult = uri.getQueryParameter("purchaseResult");

        // All query parameter names are read here, because every parameter is later copied into
        // the reserved map.
        Set<String> queryKeys = uri.getQueryParameterNames();
        Activity activity = ActivityManager.getInstance().getActivity();
        String level = uri.getQueryParameter("level");
        // Repeats the /purchase parameter check because the /buylimit and /showResult cases reach
        // this method without checking productCode or type.
        if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(type)) {
            showPurchaseFailAlert(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse());
            if (!TextUtils.isEmpty(purchaseResult)) {
                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult,
                        new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), productCode));
            }
            return;
        }

        // If another deep-link purchase holds the lock, this one is refused with INITIALIZE_FAIL,
        // and the running purchase and its dialog are left alone.
        if (flagStartProgress(activity) == false) {
            com.zalvovan.Log.w(TAG, "deeplink purfchase fail. still in progress some purchase request.");
            showPurchaseFailAlert(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse());
            if (!TextUtils.isEmpty(purchaseResult) && !TextUtils.isEmpty(productCode)) {
                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult,
                        new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), productCode));
            }
            return;
        }

        // World comes from the session and character id from the network cache; each is added only
        // when non-empty.
        String worldId = SessionImpl.getInstance().getWorld();
        String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");
        TransactionData productData = new TransactionData();
        productData.setItemId(productCode);
        // type is passed as the mode flag exactly as it arrived in the query.
        productData.setModeFlag(type);

        String userLevel = level;
        if (!TextUtils.isEmpty(worldId)) {
            productData.setWorldId(worldId);
        }

        // level is present only when one of the buy-limit cases put it on the URI; otherwise no
        // userLevel parameter is sent.
        if (!TextUtils.isEmpty(userLevel)) {
            productData.addParam("userLevel", userLevel);
        }

        // The reserved map holds the cached character id plus every query parameter, with the
        // first value of each. A query key named NMCharacterID overwrites the cached id because it
        // is put later. For example, ?productCode=A&type=B&purchaseResult=cb gives a reserved JSON
        // with those three keys plus NMCharacterID.
        Map<String, String> reservedMap = new HashMap<>();
        if (!TextUtils.isEmpty(characterId)) {
            reservedMap.put("NMCharacterID", characterId);
        }

        // reserved is added only when the query has parameters, so with an empty query the cached
        // character id is never sent.
        if (queryKeys != null && !queryKeys.isEmpty()) {
            for (String key : queryKeys) {
                String value = uri.getQueryParameter(key);
                reservedMap.put(key, value);
            }

            productData.addParam("reserved", Utility.mapToJsonString(reservedMap));
        }

        // Kept in a final variable so the callback can run startRemainFlow on the same
        // PayTransaction.
        final PayTransaction pt = PayTransaction.newInstance();

        try {
            // The same productData and '6' argument are used for the later remain flow, so both
            // flows describe one purchase.
            pt.startPayFlow(activity, productData, '6', new OnPayCallback() {

                @Override
                public void onPay(final IAPResult response, int requestCode, String requestId) {
                    // Branches on requestCode, not on the response object. On success the lock is
                    // released, the purchaseResult link is sent if given, and the reward link is
                    // always sent.
                    if (requestCode == IAPResult.IAPResponse.RESPONSE_OK.getResponse()) {
                        flagEndProgress();

                        if (!TextUtils.isEmpty(purchaseResult)) {
                            IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, response, productCode));
                        }

                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getRewardUri());

                    } else if (requestCode == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
                        pt.startRemainFlow(activity, productData, '6', new OnPayCallback() {

                            @Override
                            public void onPay(IAPResult remainResponse, int reqCode, String reqId) {
                                flagEndProgress();

                                // A successful remain flow is treated like a direct success: a
                                // result link with the remain response, then the reward link.
                                if (remainResponse.isSuccess()) {
                                    if (!TextUtils.isEmpty(purchaseResult)) {
                                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, remainResponse, productCode));
                                    }

                                    IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getRewardUri());
                                } else {
                                    // When the remain flow fails, the alert and the result link
                                    // both use the outer pay response, not remainResponse.
                                    showPurchaseFailAlert(response.getResponse());

                                    if (!TextUtils.isEmpty(purchaseResult)) {
                                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, response, productCode));
                                    }
                                }
                            }
                        });
                    } else {
                        flagEndProgress();

                        // The alert is skipped only for MARKET_ERROR with detail code 1;
                        // MARKET_ERROR with detail 2, or any other failure code, shows it. The
                        // result link is sent either way when purchaseResult is present.
                        if (requestCode != IAPResult.IAPResponse.MARKET_ERROR.getResponse() || response.getDetailCode() != 1) {
                            showPurchaseFailAlert(requestCode);
                        }

                        if (!TextUtils.isEmpty(purchaseResult)) {
                            IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, response, productCode));
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            flagEndProgress();
            showPurchaseFailAlert(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse());
            if (!TextUtils.isEmpty(purchaseResult)) {
                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult,
                        new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), productCode));
            }
        }
    }

    /**
     * Shows a one-button dialog on the current activity; with no activity the failure is not shown
     * at all.
     */
    private void showPurchaseFailAlert(int code) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            return;
        }

        String result = null;

        // Pending purchase
        if (code == IAPResult.IAPResponse.RESPONSE_PENDING.getResponse()) {
            result = activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_pending_purchase"));
        } else {
            result = activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_failed_to_purchase"))+ "(" + code + ")";
        }

        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(result);

        // For example, code 98 gives "<failure text>(98)", a newline, and then the max-number
        // text.
        if (code == DEEPLINK_PURCHASE_NOT_RECEIVE) {
            errorMessage.append("\n");
            errorMessage.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_not_receive")));
        } else if (code == DEEPLINK_PURCHASE_MAX_NUMBER) {
            errorMessage.append("\n");
            errorMessage.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_max_number")));
        } else if (code == DEEPLINK_PURCHASE_AMOUNT_LIMIT) {
            errorMessage.append("\n");
            errorMessage.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_amount_limit")));
        } else if (code == DEEPLINK_PURCHASE_INSPECTION) {
            errorMessage.append("\n");
            errorMessage.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_inspection")));
        } else if (code == DEEPLINK_PURCHASE_UNAVAILABLE_TIME) {
            errorMessage.append("\n");
            errorMessage.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_unavailable_time")));
        } else if (code == DEEPLINK_PURCHASE_MAX_NUMBER_PURCHASE) {
            errorMessage.append("\n");
            errorMessage.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_max_number_purchase")));
        }

        // The message is built on the calling thread, and the dialog is created inside
        // runOnUiThread, since views must be built on the UI thread.
        final String resultMessage = errorMessage.toString();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String ok = activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_ok"));

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The OK button only dismisses the dialog; it triggers no retry or callback.
                builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

                builder.setMessage(resultMessage);
                builder.show();
            }
        });
    }

    /**
     * Check-and-set of the shared flag under the class lock. It returns false without touching the
     * dialog when a purchase is already in progress.
     */
    private static synchronized boolean flagStartProgress(final Activity activity) {
        if (mInProgress == true) {
            return false;
        } else {
            mInProgress = true;
        }

        // If the dialog cannot be created or shown, the exception is only printed; the flag stays
        // set and true is still returned, so the purchase goes ahead without a spinner.
        try {
            mLoading = new ProgressDialog(activity);
            mLoading.setTitle(null);
            mLoading.setMessage("Loading...");
            mLoading.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss the spinner while the pay flow runs; only
            // flagEndProgress removes it.
            mLoading.setCancelable(false);
            mLoading.show();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Clears the flag even if it was never set, and dismisses the dialog only while it is showing.
     * mLoading keeps its reference until the next flagStartProgress replaces it.
     */
    private static synchronized void flagEndProgress() {
        mInProgress = false;

        if (mLoading != null && mLoading.isShowing() == true) {
            mLoading.dismiss();
        }
    }

	/**
	 * Initializes GooglePlayIAPImpl on every session creation, even without an activity. The
	 * advertising id and both version logs need an activity and are skipped without one.
	 */
	@Override
	public void onCreatedSession() {
        GooglePlayIAPImpl googlePlayIAP = GooglePlayIAPImpl.getInstance();
        googlePlayIAP.createIAP();

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity != null) {
            Utility.initADID(activity);
            // getVersion is static; the call through this returns the same constant.
            LogManager.sendVersionLog(activity, TAG, this.getVersion(), ConfigurationImpl.getInstance().getGameCode());
            LogManager.sendVersionLog(activity, TAG + "_googleplay", googlePlayIAP.getIapSdkVersion(), ConfigurationImpl.getInstance().getGameCode());
        }
	}

	/**
	 * Nothing is done on session initialization; billing setup happens in onCreatedSession.
	 */
	@Override
	public void onInitializedSession() {

	}

	/**
	 * After sign-in, queries every SKU kind for the current world and character and caches the
	 * product codes with their display amounts in preferences as a JSON array.
	 */
	@Override
	public void onSignedSession() {
        String worldId = SessionImpl.getInstance().getWorld();
        String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");

        SkuData skuData = new SkuData();
        // "ALL" is a kind filter that the public skuList never sets, so this query may return a
        // different list.
        skuData.setKindType("ALL");

        if (!TextUtils.isEmpty(worldId)) {
            skuData.setWorldId(worldId);
        }

        if (!TextUtils.isEmpty(characterId)) {
            skuData.setCharacterId(characterId);
        }

		final Context context = ActivityManager.getInstance().getApplicationContext();

		// Without a context neither SkuManager nor the preferences can be used, so the cache is
		// left as it was.
		if(context != null) {
            Logger.d("[onSignedSession] querySkuList: " + skuData.toJSONString());
            SkuManager manager = new SkuManager(context);
            manager.querySkuList(skuData, new OnSkuListener() {

                @Override
                public void onSkuList(IAPResult error, List<IAPSku> skuList) {
                    com.zalvovan.Log.d(TAG, "onSkuList-"+error.getResponse());
                    Logger.d("[onSignedSession] result: " + error.toString());
                    if(skuList != null) {
                        com.zalvovan.Log.d(TAG, "skulist count-"+skuList.size());
                    }
                    // A success with at least one SKU rewrites the cache with one
                    // productCode/dispAmount object per SKU, in list order.
                    if(error.isSuccess() == true && skuList != null && skuList.size() > 0) {
                        try {
                            JSONArray skuListArray = new JSONArray();
                            for(IAPSku sku : skuList) {
                                JSONObject skuObject = new JSONObject();
                                skuObject.put("productCode", sku.getItemId());
                                skuObject.put("dispAmount", sku.getDispAmount());
                                skuListArray.put(skuObject);
                                com.zalvovan.Log.d(TAG, sku.getItemId() + " : "
                                        + sku.getDispAmount());
                            }
                            if(skuListArray.length() > 0) {
                                PreferencesManager.update(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST",
                                        skuListArray.toString());
                                com.zalvovan.Log.d(TAG, "new >> skulist stored > NM_IAP_SKU_LIST : "
                                        + PreferencesManager.read(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if(error.getResponse() == 1000 ||
                            (error.isSuccess() == true && (skuList == null || skuList.size() == 0)) ) {
                        PreferencesManager.update(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST", "");
                        com.zalvovan.Log.d(TAG, "new >> skulist stored > NM_IAP_SKU_LIST : "
                                + PreferencesManager.read(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST"));
                    }
                }
            });
		} else {
            com.zalvovan.Log.i(TAG, "onSignedSession skuList : Context is null");
		}
	}

	/**
	 * Session state changes and the activity lifecycle callbacks below are accepted but need no
	 * work in this plug-in.
	 */
	@Override
	public void onUpdatedSession(int state) {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {

	}
}
