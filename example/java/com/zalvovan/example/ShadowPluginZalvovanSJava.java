package com.zalvovan.example;

import com.zalvovan.marvelfr.PluginZalvovanSJava;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's native side of PluginZalvovanSJava. */
@Implements(PluginZalvovanSJava.class)
public class ShadowPluginZalvovanSJava {
    @Implementation
    protected static void nativeOnInitFacebookSDK() {
        NativeCalls.record("PluginZalvovanSJava.nativeOnInitFacebookSDK");
    }

    @Implementation
    protected static void nativeOnInitSDK() {
        NativeCalls.record("PluginZalvovanSJava.nativeOnInitSDK");
    }

    @Implementation
    protected static void nativeOnRewardRM() {
        NativeCalls.record("PluginZalvovanSJava.nativeOnRewardRM");
    }

    @Implementation
    protected static void nativeOnCoppaRestart() {
        NativeCalls.record("PluginZalvovanSJava.nativeOnCoppaRestart");
    }

    @Implementation
    protected static void nativeOnResetSession() {
        NativeCalls.record("PluginZalvovanSJava.nativeOnResetSession");
    }

    @Implementation
    protected static void nativeOnGetZalvoVanOptions(String country_code, String city_code, String remote_ip) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnGetZalvoVanOptions", country_code, city_code, remote_ip);
    }

    @Implementation
    protected static void nativeOnSetZoneFailed(String domain, int code, int detailCode) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnSetZoneFailed", domain, code, detailCode);
    }

    @Implementation
    protected static void nativeOnSetZone(String playerID) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnSetZone", playerID);
    }

    @Implementation
    protected static void nativeOnSignInFailed(String domain, int errorCode, int error_detail_code) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnSignInFailed", domain, errorCode, error_detail_code);
    }

    @Implementation
    protected static void nativeOnSignIn(String playerID, String gameToken, String joinedContryCode) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnSignIn", playerID, gameToken, joinedContryCode);
    }

    @Implementation
    protected static void nativeOnCheckCoppaState(int coppaLevel) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnCheckCoppaState", coppaLevel);
    }

    @Implementation
    protected static void nativeOnConnectToChannelFailed(int errorCode, String playerID) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnConnectToChannelFailed", errorCode, playerID);
    }

    @Implementation
    protected static void nativeOnConnectToChannel() {
        NativeCalls.record("PluginZalvovanSJava.nativeOnConnectToChannel");
    }

    @Implementation
    protected static void nativeOnSelectChannelConnectOption() {
        NativeCalls.record("PluginZalvovanSJava.nativeOnSelectChannelConnectOption");
    }

    @Implementation
    protected static void nativeOnSelectChannelConnectOptionFailed(int errorCode) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnSelectChannelConnectOptionFailed", errorCode);
    }

    @Implementation
    protected static void nativeOnDisConnectToChannel() {
        NativeCalls.record("PluginZalvovanSJava.nativeOnDisConnectToChannel");
    }

    @Implementation
    protected static void nativeOnDisConnectToChannelFailed(int errorCode) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnDisConnectToChannelFailed", errorCode);
    }

    @Implementation
    protected static void nativeOnGetChannelId(String channelID) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnGetChannelId", channelID);
    }

    @Implementation
    protected static void nativeOnIsConnectChannelList(boolean isGoogleConnected, boolean isFaceBookConnected, boolean isEmailAuthConnected) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnIsConnectChannelList", isGoogleConnected, isFaceBookConnected, isEmailAuthConnected);
    }

    @Implementation
    protected static void nativeOnViewOpened(int type) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnViewOpened", type);
    }

    @Implementation
    protected static void nativeOnRequestTag(String tagName) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnRequestTag", tagName);
    }

    @Implementation
    protected static void nativeOnCloseEmailOption(int resultCode) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnCloseEmailOption", resultCode);
    }

    @Implementation
    protected static void nativeOnCloseEmailRecovery(int resultCode) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnCloseEmailRecovery", resultCode);
    }

    @Implementation
    protected static void nativeOnCheckYoutubeReward(boolean isRewarded) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnCheckYoutubeReward", isRewarded);
    }

    @Implementation
    protected static void nativeOnCheckYoutubeRewardFailed(String domain, int errorCode, int detailCode) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnCheckYoutubeRewardFailed", domain, errorCode, detailCode);
    }

    @Implementation
    protected static void nativeOnBillingTermViewOpened(int result) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnBillingTermViewOpened", result);
    }

    @Implementation
    protected static void nativeOnGetCertValue(String certValue) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnGetCertValue", certValue);
    }

    @Implementation
    protected static void nativeOnGetFacebookAccessToken(String accessToken) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnGetFacebookAccessToken", accessToken);
    }

    @Implementation
    protected static void nativeOnGetCommonLogElements(String elements) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnGetCommonLogElements", elements);
    }

    @Implementation
    protected static void nativeOnUpdateCommonLogElements(String elements) {
        NativeCalls.record("PluginZalvovanSJava.nativeOnUpdateCommonLogElements", elements);
    }
}
