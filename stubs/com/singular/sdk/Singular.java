/*
 * Stand-in for Singular's attribution SDK (not served): it sends nothing and keeps what it was given
 * (its configuration's key, the user id and each event), so the host can read it.
 */
package com.singular.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Singular {
    public static String apiKey;
    public static String customUserId;
    public static final List<String> events = new ArrayList<>();

    public static boolean init(Context context, SingularConfig config) {
        apiKey = config.apiKey;
        return true;
    }

    public static void setCustomUserId(String userId) {
        customUserId = userId;
    }

    public static boolean event(String name) {
        return events.add(name);
    }

    public static boolean eventJSON(String name, JSONObject args) {
        return events.add(name + " " + args);
    }
}
