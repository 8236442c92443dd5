package com.zalvovan;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.pushnotification.PushNotification;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The core's push facade: the player's allow flags (notice, game, night notice) go to the push
 * server through PushNotification; NONE leaves a flag as it is.
 */
public class Push {
    public enum AllowPushNotification {
        NONE,
        ON,
        OFF
    }

    public static void setAllowPushNotification(AllowPushNotification notice, AllowPushNotification game,
                                                AllowPushNotification nightNotice, Function1<? super Result, Unit> listener) {
        PushNotification.INSTANCE.setAllowPushNotification(ActivityManager.getInstance().getApplicationContext(),
                new PushNotification.AllowTypes(toAllowType(notice), toAllowType(game), toAllowType(nightNotice)), listener);
    }

    private static PushNotification.AllowType toAllowType(AllowPushNotification allow) {
        return PushNotification.AllowType.valueOf(allow.name());
    }
}
