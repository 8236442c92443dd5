package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Hears the end of a pay flow or pay page: its result and the code it ended with. */
public interface OnPayCallback {
    void onPay(IAPResult result, int requestCode, String requestId);
}
