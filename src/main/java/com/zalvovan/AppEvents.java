package com.zalvovan;

import android.net.Uri;

/**
 * App events for the game: rewards ("app.event.manager/reward" deep links) and the game's other deep
 * links, which no part of the SDK answers.
 */
public class AppEvents {
    public interface RewardListener {
        void onRewarded();
    }

    public interface DeepLinkListener {
        void onDeepLink(Uri uri);
    }

    static final String AUTHORITY = "app.event.manager";

    private static RewardListener rewardListener;
    private static DeepLinkListener deepLinkListener;

    public static void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    public static void setDeepLinkListener(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /** Called by the session for a deep link of the game's scheme that no part claims. */
    public static void onDeepLink(Uri uri) {
        if (AUTHORITY.equals(uri.getAuthority()) && "/reward".equals(uri.getPath())) {
            if (rewardListener != null) rewardListener.onRewarded();
        } else if (deepLinkListener != null) {
            deepLinkListener.onDeepLink(uri);
        }
    }
}
