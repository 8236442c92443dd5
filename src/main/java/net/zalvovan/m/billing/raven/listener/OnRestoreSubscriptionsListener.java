package net.zalvovan.m.billing.raven.listener;

import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Hears the store's subscriptions as the billing server verified them. */
public interface OnRestoreSubscriptionsListener {
    void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> restoreList);
}
