/*
 * Collects key/value strings into one process-wide JSON object, created on the first getInstance
 * call through the holder class, and renders it as JSON text, or as an empty string when nothing
 * has been added.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomData {
    private JSONObject data;

    private CustomData() {
        data = new JSONObject();
    }

    private static class InstanceHolder {
        static final CustomData instance = new CustomData();
    }

    public static CustomData getInstance() {
        return InstanceHolder.instance;
    }

    public void addEntry(String key, String value) {
        // Null or empty keys and values are ignored, and a repeated key replaces its earlier
        // value.
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        try {
            data.put(key, value);
        } catch (JSONException e) {
        }
    }

    @Override
    public String toString() {
        if(data.length() == 0) {
            return "";
        }
        return data.toString();
    }
}
