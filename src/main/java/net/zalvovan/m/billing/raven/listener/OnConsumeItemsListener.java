package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Hears the end of a consume. */
public interface OnConsumeItemsListener {
    void onConsumeItems(IAPResult result);
}
