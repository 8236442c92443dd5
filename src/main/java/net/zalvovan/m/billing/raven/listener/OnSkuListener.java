package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

/** Hears the item list: the store's items with their prices, or null on failure. */
public interface OnSkuListener {
    void onSkuList(IAPResult result, List<IAPSku> skuList);
}
