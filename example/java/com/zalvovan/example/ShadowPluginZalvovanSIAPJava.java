package com.zalvovan.example;

import com.zalvovan.marvelfr.PluginZalvovanSIAPJava;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's native side of PluginZalvovanSIAPJava. */
@Implements(PluginZalvovanSIAPJava.class)
public class ShadowPluginZalvovanSIAPJava {
    @Implementation
    protected static void nativeOnCheckBuyLimit(int buyLimitLevel) {
        NativeCalls.record("PluginZalvovanSIAPJava.nativeOnCheckBuyLimit", buyLimitLevel);
    }

    @Implementation
    protected static void nativeOnGetSkuList(String json) {
        NativeCalls.record("PluginZalvovanSIAPJava.nativeOnGetSkuList", json);
    }

    @Implementation
    protected static void nativeOnPurchase(boolean isPurchase, String purchaseKey) {
        NativeCalls.record("PluginZalvovanSIAPJava.nativeOnPurchase", isPurchase, purchaseKey);
    }

    @Implementation
    protected static void nativeOnPurchaseFailed(int resultCode, int detailCode, String message) {
        NativeCalls.record("PluginZalvovanSIAPJava.nativeOnPurchaseFailed", resultCode, detailCode, message);
    }

    @Implementation
    protected static void nativeOnRemainTransation() {
        NativeCalls.record("PluginZalvovanSIAPJava.nativeOnRemainTransation");
    }

    @Implementation
    protected static void nativeOnFraud(String resultCode) {
        NativeCalls.record("PluginZalvovanSIAPJava.nativeOnFraud", resultCode);
    }

    @Implementation
    protected static void nativeOnFraudFailed(String resultCode) {
        NativeCalls.record("PluginZalvovanSIAPJava.nativeOnFraudFailed", resultCode);
    }

    @Implementation
    protected static void nativeOnConsume(int resultCode) {
        NativeCalls.record("PluginZalvovanSIAPJava.nativeOnConsume", resultCode);
    }
}
