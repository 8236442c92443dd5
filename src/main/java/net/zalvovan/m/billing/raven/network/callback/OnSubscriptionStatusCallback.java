package net.zalvovan.m.billing.raven.network.callback;

/** Hears the billing server's subscription status answer. */
public interface OnSubscriptionStatusCallback {
    void onSubscriptionStatus(int responseCode, String message, String response);
}
