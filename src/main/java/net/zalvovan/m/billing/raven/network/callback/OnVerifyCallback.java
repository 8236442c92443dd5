package net.zalvovan.m.billing.raven.network.callback;

/** Hears the billing server's verify answer: its resCode (or a network code) and its body. */
public interface OnVerifyCallback {
    void onVerify(int errorCode, String data);
}
