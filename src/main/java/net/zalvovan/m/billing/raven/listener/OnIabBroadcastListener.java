package net.zalvovan.m.billing.raven.listener;

/** The listener of the store's promotion broadcasts, which IAP no longer registers. */
public interface OnIabBroadcastListener {
}
