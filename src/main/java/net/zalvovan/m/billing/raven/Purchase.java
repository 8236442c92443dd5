package net.zalvovan.m.billing.raven;

/**
 * A store purchase as IAP reports and stores it: its transaction (issued by the billing server or
 * generated), the store's product, token and item type ("inapp" or "subs").
 */
public interface Purchase {
    long getTransactionId();

    void setTransactionId(long transactionId);

    String getProductId();

    String getToken();

    String getItemType();

    /** The store's application (package) the purchase was made in. */
    String getApplicationId();

    /** The store's original purchase JSON, Base64 (NO_WRAP). */
    String getPurchaseData();

    /** The purchase as one JSON object. */
    String toJSONString();
}
