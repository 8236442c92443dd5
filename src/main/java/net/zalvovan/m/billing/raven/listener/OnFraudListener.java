package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Hears the result of the anti-fraud page. */
public interface OnFraudListener {
    void onFraud(IAPResult result);
}
