package net.zalvovan.m.billing.raven.network.callback;

/** Hears the billing server's subscription verify answer. */
public interface OnSubscriptionVerifyCallback {
    void onSubscriptionVerify(int responseCode, String message, String response);
}
