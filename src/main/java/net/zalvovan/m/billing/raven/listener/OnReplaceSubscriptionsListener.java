package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Hears the end of a subscription upgrade or downgrade. */
public interface OnReplaceSubscriptionsListener {
    void onReplaceSubscriptions(IAPResult result, Purchase purchase);
}
