package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.android.billingclient.api.SkuDetails;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item list: the catalogue's items for the request (SkuEnvironment's list URL), priced by the
 * store. Items the store doesn't sell are left out; when none is left the list is ITEM_INVALIDATE.
 * The list of every kind (the one signing in loads) is cached as "skulist_signIn".
 */
public class SkuManager {
    private static final String TAG = "SkuManager";
    private static final String STORE_TYPE = "googleplay";

    private final Context mContext;

    public SkuManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public void querySkuList(final SkuData skuData, final OnSkuListener listener) {
        SkuEnvironment environment = SkuEnvironment.getInstance(mContext);
        if (environment.isError()) {
            listener.onSkuList(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "The item list server is unknown."), null);
            return;
        }

        JSONObject body;
        try {
            body = new JSONObject(skuData.toJSONString());
        } catch (JSONException e) {
            listener.onSkuList(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
            return;
        }
        HttpAsyncTask task = new HttpAsyncTask(environment.getSkuListUrl(), "POST");
        task.addHeader("GameCode", ConfigurationImpl.getInstance().getGameCode());
        task.execute(body, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (!result.isSuccess()) {
                    listener.onSkuList(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), result.getCode(), result.getMessage()), null);
                    return;
                }
                List<IAPSku> catalogue = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(response);
                    int resCode = json.optInt("resCode", -1);
                    if (resCode != 0) {
                        listener.onSkuList(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), resCode, json.optString("resMsg")), null);
                        return;
                    }
                    JSONArray products = json.optJSONArray("productList");
                    for (int i = 0; products != null && i < products.length(); i++) {
                        catalogue.add(new IAPSku(products.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    listener.onSkuList(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), -999, "JSON parsing exception"), null);
                    return;
                }
                Log.d(TAG, "catalogue : " + catalogue.size() + " items");
                if (catalogue.isEmpty()) {
                    listener.onSkuList(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), catalogue);
                    return;
                }
                queryPrices(skuData, catalogue, listener);
            }
        });
    }

    /** Asks the store for the in-app and the subscription items at once. */
    private void queryPrices(final SkuData skuData, final List<IAPSku> catalogue, final OnSkuListener listener) {
        final Map<String, SkuDetails> details = new HashMap<>();
        final IAPResult[] failure = new IAPResult[1];
        List<ConcurrentWork> works = new ArrayList<>();
        for (final String itemType : new String[] {"inapp", "subs"}) {
            final List<String> productIds = new ArrayList<>();
            for (IAPSku sku : catalogue) {
                if (itemType.equals("subs") == sku.getItemType().equals("subs")) productIds.add(sku.getProductId());
            }
            if (productIds.isEmpty()) continue;
            works.add(new ConcurrentWork() {
                @Override
                public void run() {
                    GooglePlayIAPImpl.getInstance().skuList(productIds, itemType, new GooglePlayIAPImpl.SkuListener() {
                        @Override
                        public void onSku(IAPResult result, Map<String, SkuDetails> skuDetailsMap) {
                            if (result.isSuccess()) {
                                details.putAll(skuDetailsMap);
                            } else {
                                failure[0] = result;
                            }
                            finish();
                        }
                    });
                }
            });
        }
        ConcurrentWorkHelper.waitForAllDone(works, new ConcurrentWorkHelper.FinishAllListener() {
            @Override
            public void onFinishAll() {
                if (failure[0] != null) {
                    listener.onSkuList(failure[0], null);
                    return;
                }
                List<IAPSku> skuList = new ArrayList<>();
                for (IAPSku sku : catalogue) {
                    SkuDetails skuDetails = details.get(sku.getProductId());
                    if (skuDetails == null) {
                        Log.d(TAG, sku.getProductId() + " is not sold in the store.");
                        continue;
                    }
                    setPrice(sku, skuDetails);
                    skuList.add(sku);
                }
                if (skuList.isEmpty()) {
                    listener.onSkuList(new IAPResult(IAPResult.IAPResponse.ITEM_INVALIDATE.getResponse(), "No item of the list is sold in the store."), skuList);
                    return;
                }
                if ("ALL".equals(skuData.getKindType())) {
                    CacheManager.saveSkuList(mContext, "skulist_signIn", STORE_TYPE, skuList);
                }
                listener.onSkuList(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), skuList);
            }
        });
    }

    private static void setPrice(IAPSku sku, SkuDetails skuDetails) {
        sku.setAmount(BigDecimal.valueOf(skuDetails.getPriceAmountMicros(), 6).stripTrailingZeros().toPlainString());
        sku.setCurrencyCd(skuDetails.getPriceCurrencyCode());
        sku.setCurrencySymbol(symbolOf(skuDetails.getPriceCurrencyCode()));
        sku.setDispAmount(skuDetails.getPrice());
        if (skuDetails.getType().equals("subs")) {
            sku.setSubscriptionPeriod(skuDetails.getSubscriptionPeriod());
            sku.setFreeTrialPeriod(skuDetails.getFreeTrialPeriod());
            sku.setDispIntroductoryAmount(skuDetails.getIntroductoryPrice());
            sku.setIntroductoryAmount(BigDecimal.valueOf(skuDetails.getIntroductoryPriceAmountMicros(), 6).stripTrailingZeros().toPlainString());
            sku.setIntroductoryPriceCycles(String.valueOf(skuDetails.getIntroductoryPriceCycles()));
            sku.setIntroductoryPricePeriod(skuDetails.getIntroductoryPricePeriod());
        }
    }

    private static String symbolOf(String currencyCode) {
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (IllegalArgumentException e) {
            return currencyCode;
        }
    }
}
