package com.zalvovan.emailauth;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/** The email-auth page's platform logs (log id 1, as its sendlog links give): mail sent, sign-in failed, password changed, recovery email set. */
public final class EmailAuthLog {
    private static final int LOG_ID = 1;

    private EmailAuthLog() {
    }

    public static void sendEmail(int sendType, String authorizationCode, String trackingId) {
        Map<String, Object> map = new HashMap<>();
        map.put("sendType", sendType);
        map.put("authorizationCode", authorizationCode);
        send(54, map, trackingId);
    }

    public static void signIn(int resultCode, int loginType, String trackingId) {
        Map<String, Object> map = new HashMap<>();
        map.put("resultCode", resultCode);
        map.put("loginType", loginType);
        send(55, map, trackingId);
    }

    public static void changePassword(int resultCode, String trackingId) {
        Map<String, Object> map = new HashMap<>();
        map.put("resultCode", resultCode);
        send(56, map, trackingId);
    }

    public static void setRecoveryEmail(int resultCode, String trackingId) {
        Map<String, Object> map = new HashMap<>();
        map.put("resultCode", resultCode);
        send(57, map, trackingId);
    }

    private static void send(int logDetailId, Map<String, Object> map, String trackingId) {
        map.put("trackingId", trackingId);
        LogImpl.getInstance().sendPlatformLog(LOG_ID, logDetailId, map);
    }
}
