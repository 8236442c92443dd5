package net.zalvovan.m.billing.raven.internal;

import android.content.Context;

import com.zalvovan.Result;
import com.zalvovan.core.LogImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

/**
 * IAP's platform logs (the kit version, and each purchase, remaining-transactions and consume
 * step) and its platform log to the crash reporter, which is reached by reflection so that IAP
 * runs without it.
 */
public class LogManager {
    private static final int LOG_ID_SDK_VERSION = 6;
    private static final int LOG_ID_IAP = 8;
    private static final int DETAIL_PURCHASE_REQUEST = 1;
    private static final int DETAIL_PURCHASE_RESPONSE = 2;
    private static final int DETAIL_REMAIN = 3;
    private static final int DETAIL_CONSUME = 4;
    private static final int DETAIL_REPLACE_REQUEST = 5;

    public static void sendVersionLog(Context context, String kitName, String version, String gameCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("kitName", kitName);
        params.put("version", version);
        params.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(LOG_ID_SDK_VERSION, 1, params);
    }

    public static void sendPurchaseRequestLog(Context context, PurchaseData purchaseData, String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("transactionId", purchaseData.getTransactionId());
        params.put("productId", purchaseData.getProductId());
        params.put("itemId", purchaseData.getItemId());
        params.put("kindType", purchaseData.getKindType());
        LogImpl.getInstance().sendPlatformLog(LOG_ID_IAP, DETAIL_PURCHASE_REQUEST, params);
    }

    /** purchaseData is null for a purchase that no request of this run asked for. */
    public static void sendPurchaseResponseLog(Context context, IAPResult result, Purchase purchase, PurchaseData purchaseData) {
        Map<String, Object> params = resultParams(result);
        params.put("transactionId", purchase.getTransactionId());
        params.put("productId", purchase.getProductId());
        params.put("itemType", purchase.getItemType());
        params.put("purchaseToken", purchase.getToken());
        if (purchaseData != null) params.put("itemId", purchaseData.getItemId());
        LogImpl.getInstance().sendPlatformLog(LOG_ID_IAP, DETAIL_PURCHASE_RESPONSE, params);
    }

    public static void sendGetRemainLog(Context context, IAPResult result, List<Purchase> purchases) {
        Map<String, Object> params = resultParams(result);
        params.put("transactionIds", transactionIds(purchases));
        LogImpl.getInstance().sendPlatformLog(LOG_ID_IAP, DETAIL_REMAIN, params);
    }

    public static void sendConsumeLog(Context context, IAPResult result, List<Purchase> purchases, ConsumeData consumeData) {
        Map<String, Object> params = resultParams(result);
        params.put("transactionIds", transactionIds(purchases));
        params.put("isPurchase", consumeData.isPurchase());
        params.put("consumeResult", consumeData.getResult());
        LogImpl.getInstance().sendPlatformLog(LOG_ID_IAP, DETAIL_CONSUME, params);
    }

    public static void sendReplaceSubscriptionsRequestLog(Context context, String transactionId, String oldProductId, String newProductId) {
        Map<String, Object> params = new HashMap<>();
        params.put("transactionId", transactionId);
        params.put("oldProductId", oldProductId);
        params.put("productId", newProductId);
        LogImpl.getInstance().sendPlatformLog(LOG_ID_IAP, DETAIL_REPLACE_REQUEST, params);
    }

    /** Reports an error of an IAP step (e.g. "deeplink") to the crash reporter, when the game has one. */
    public static void sendCrashreportPlatformLog(String api, int errorCode, String errorMessage) {
        try {
            Class<?> clazz = Class.forName("net.zalvovan.crash.CrashReporter");
            Method method = clazz.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            method.invoke(null, api, Result.DEFAULT_DOMAIN, errorCode, errorMessage);
        } catch (Exception ignored) {
        }
    }

    private static Map<String, Object> resultParams(IAPResult result) {
        Map<String, Object> params = new HashMap<>();
        params.put("resultCode", result.getResponse());
        params.put("detailCode", result.getDetailCode());
        params.put("resultMessage", result.getMessage());
        return params;
    }

    private static List<Long> transactionIds(List<Purchase> purchases) {
        List<Long> ids = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) ids.add(purchase.getTransactionId());
        }
        return ids;
    }
}
