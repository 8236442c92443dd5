package net.zalvovan.m.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tests' Play store in place of the absent one: the client that BillingClient.Builder builds is
 * connected, owns the purchases in `owned` (by sku type), sells the items in `sold` (a billing flow
 * is paid at once: the app's listener gets the purchase, token "paid-" + sku), and records the
 * tokens it consumes and acknowledges.
 */
@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder builder;
    private static PurchasesUpdatedListener app;
    static final Map<String, List<Purchase>> owned = new HashMap<>();
    static final List<SkuDetails> sold = new ArrayList<>();
    static final List<String> consumed = new ArrayList<>();
    static final List<String> acknowledged = new ArrayList<>();

    static void reset() {
        owned.clear();
        sold.clear();
        consumed.clear();
        acknowledged.clear();
    }

    static void own(String type, String sku, String token) throws Exception {
        owned.computeIfAbsent(type, t -> new ArrayList<>()).add(purchase(sku, token));
    }

    private static Purchase purchase(String sku, String token) throws Exception {
        return new Purchase(new JSONObject()
                .put("orderId", "GPA." + token).put("packageName", "com.zalvovan.marvelfr").put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", token)
                .put("acknowledged", false).toString(), "signature");
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        app = listener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        return new BillingClient() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public int getConnectionState() {
                return ConnectionState.CONNECTED;
            }

            @Override
            public void startConnection(BillingClientStateListener listener) {
                listener.onBillingSetupFinished(ok());
            }

            @Override
            public void endConnection() {
            }

            @Override
            public BillingResult isFeatureSupported(String feature) {
                return ok();
            }

            @Override
            public Purchase.PurchasesResult queryPurchases(String skuType) {
                return new Purchase.PurchasesResult(ok(), new ArrayList<>(owned.getOrDefault(skuType, new ArrayList<>())));
            }

            @Override
            public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
                List<SkuDetails> details = new ArrayList<>();
                for (SkuDetails d : sold) {
                    if (d.getType().equals(params.getSkuType()) && params.getSkusList().contains(d.getSku())) details.add(d);
                }
                listener.onSkuDetailsResponse(ok(), details);
            }

            @Override
            public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
                consumed.add(params.getPurchaseToken());
                listener.onConsumeResponse(ok(), params.getPurchaseToken());
            }

            @Override
            public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
                acknowledged.add(params.getPurchaseToken());
                listener.onAcknowledgePurchaseResponse(ok());
            }

            @Override
            public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
                // The flow's item (the library's own accessor of the params' SkuDetails).
                String sku = params.zzj().get(0).getSku();
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        app.onPurchasesUpdated(ok(), Collections.singletonList(purchase(sku, "paid-" + sku)));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
                return ok();
            }

            @Override
            public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
                throw new UnsupportedOperationException();
            }
        };
    }
}
