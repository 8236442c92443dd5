package com.zalvovan.example;

import com.zalvovan.youtuberewards.YoutubeRewards;

/**
 * Until the bridge joins the build: the game's CheckYoutubeReward as the bridge makes it, its answer
 * printed as the bridge's native callbacks.
 */
public final class YoutubeRewardHost {
    private YoutubeRewardHost() {
    }

    public static void checkReward() {
        YoutubeRewards.getInstance().checkReward((result, isReward) -> {
            if (result.isSuccess()) NativeCalls.record("nativeOnCheckYoutubeReward", isReward);
            else NativeCalls.record("nativeOnCheckYoutubeRewardFailed", result.getDomain(), result.getCode(), result.getDetailCode());
        });
    }
}
