package com.zalvovan.analytics;

import android.net.Uri;

import com.zalvovan.Configuration;

/** The install referrer that a store link of another game carries: this game and the ad's key. */
public class ReferralReceiver {
    public static String makeReferralUrl(String url, int adKey) {
        String referrer = "utm_source=" + Configuration.getGameCode() + "&utm_content=" + adKey;
        return Uri.parse(url).buildUpon().appendQueryParameter("referrer", referrer).build().toString();
    }
}
