package net.zalvovan.m.billing.raven.impl;

import android.util.Base64;

import net.zalvovan.m.billing.raven.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of Google Play as IAP keeps it: the Play purchase's token, product, order, package,
 * state and signed data, with the transaction, item type and price that IAP adds. toJSONString is
 * also its stored form (PurchaseImpl(JSONObject) reads it back).
 */
public class PurchaseImpl implements Purchase {
    private long transactionId = 0;
    private String productId = "";
    private String token = "";
    private String orderId = "";
    private String applicationId = "";
    private String itemType = "";
    private String purchaseData = "";
    private String signature = "";
    private String developerPayload = "";
    /** Play's PurchaseState: 1 PURCHASED, 2 PENDING, 0 unspecified. */
    private int purchaseState = 0;
    private boolean acknowledged = false;
    /** The billing server's payment state of a verified transaction, -1 when none. */
    private int paymentState = -1;
    private String currencyCodeOnMarket = "";
    private long amountMicrosOnMarket = 0;

    public PurchaseImpl() {
    }

    public PurchaseImpl(long transactionId, String productId) {
        this.transactionId = transactionId;
        this.productId = productId == null ? "" : productId;
    }

    public PurchaseImpl(com.android.billingclient.api.Purchase purchase) {
        productId = purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0);
        token = purchase.getPurchaseToken();
        orderId = purchase.getOrderId() == null ? "" : purchase.getOrderId();
        applicationId = purchase.getPackageName();
        purchaseData = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);
        signature = purchase.getSignature();
        developerPayload = purchase.getDeveloperPayload() == null ? "" : purchase.getDeveloperPayload();
        purchaseState = purchase.getPurchaseState();
        acknowledged = purchase.isAcknowledged();
    }

    public PurchaseImpl(JSONObject json) {
        transactionId = json.optLong("transactionId");
        productId = json.optString("productId");
        token = json.optString("purchaseToken");
        orderId = json.optString("orderId");
        applicationId = json.optString("applicationId");
        itemType = json.optString("itemType");
        purchaseData = json.optString("purchaseData");
        signature = json.optString("signature");
        developerPayload = json.optString("developerPayload");
        purchaseState = json.optInt("purchaseState");
        acknowledged = json.optBoolean("acknowledged");
        paymentState = json.optInt("paymentState", -1);
        currencyCodeOnMarket = json.optString("currencyCode");
        amountMicrosOnMarket = json.optLong("amountMicros");
    }

    @Override
    public long getTransactionId() {
        return transactionId;
    }

    @Override
    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getPurchaseData() {
        return purchaseData;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setPaymentState(int paymentState) {
        this.paymentState = paymentState;
    }

    public void setCurrencyCodeOnMarket(String currencyCode) {
        this.currencyCodeOnMarket = currencyCode;
    }

    public void setAmountMicrosOnMarket(long amountMicros) {
        this.amountMicrosOnMarket = amountMicros;
    }

    @Override
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("transactionId", transactionId);
            json.put("productId", productId);
            json.put("purchaseToken", token);
            json.put("orderId", orderId);
            json.put("applicationId", applicationId);
            json.put("itemType", itemType);
            json.put("purchaseState", purchaseState);
            json.put("acknowledged", acknowledged);
            json.put("developerPayload", developerPayload);
            json.put("paymentState", paymentState);
            json.put("currencyCode", currencyCodeOnMarket);
            json.put("amountMicros", amountMicrosOnMarket);
            json.put("purchaseData", purchaseData);
            json.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
