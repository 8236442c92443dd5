package net.zalvovan.m.billing.raven.listener;

import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Hears the player's subscriptions as the billing server keeps them. */
public interface OnGetSubscriptionStatusListener {
    void onGetSubscriptionStatus(IAPResult result, List<Map<String, Object>> subscriptionList);
}
