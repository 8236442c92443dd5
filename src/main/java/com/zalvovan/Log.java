package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

import java.util.Map;

/**
 * The SDK's log. Every line goes to the Android log, and only while the configuration's log flag
 * is on (Configuration.setUseLog).
 */
public class Log {
    private static final String API_TAG = "ZalvovanS.API";
    private static final String HTTP_TAG = "ZalvovanS.HTTP";

    private static boolean isOn() {
        return ConfigurationImpl.getInstance().getUseLog();
    }

    public static void v(String tag, String msg) {
        if (isOn()) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (isOn()) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (isOn()) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (isOn()) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (isOn()) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void APICalled(String api, String parameters) {
        i(API_TAG, "[Called] " + api + (parameters == null ? "" : "\n" + parameters));
    }

    public static void APICallback(String api, String result) {
        i(API_TAG, "[Callback] " + api + "\n" + result);
    }

    public static void APIReturn(String api, String value) {
        i(API_TAG, "[Return] " + api + "\n" + value);
    }

    public static void HttpStart(int id, String method, String url, Map<String, String> headers, String body) {
        d(HTTP_TAG, "[" + id + "] start " + method + " " + url + "\nheaders : " + headers + "\nbody : " + body);
    }

    public static void HttpEndSuccess(int id, String method, String url, String response) {
        d(HTTP_TAG, "[" + id + "] success " + method + " " + url + "\nresponse : " + response);
    }

    public static void HttpEndFail(int id, String method, String url, String error) {
        w(HTTP_TAG, "[" + id + "] fail " + method + " " + url + "\nerror : " + error);
    }
}
