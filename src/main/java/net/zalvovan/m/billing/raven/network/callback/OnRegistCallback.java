package net.zalvovan.m.billing.raven.network.callback;

/** Hears the billing server's regist answer: its resCode (or a network code) and its body. */
public interface OnRegistCallback {
    void onRegist(int errorCode, String data);
}
