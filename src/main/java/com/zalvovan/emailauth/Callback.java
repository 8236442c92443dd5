package com.zalvovan.emailauth;

/** Hears the answer of an EmailAuth request. */
public interface Callback {
    void onReceived(Response response);
}
