package com.zalvovan.network;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Result;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * One HTTP request with a text answer, on NetworkHelper. The listener always hears the outcome on
 * the main looper.
 */
public class HttpAsyncTask {
    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String response);
    }

    private final NetworkHelper<String> helper;

    public HttpAsyncTask(String url, String method) {
        helper = new NetworkHelper<>(url, method, NetworkHelper.getCONVERTER_STRING());
    }

    /** A header with a null value is not sent. */
    public void addHeader(String name, String value) {
        if (value != null) helper.addHeader(name, value);
    }

    public void execute(HttpAsyncTaskListener listener) {
        helper.execute(onMainLooper(listener));
    }

    /** For GET the parameters go into the query, otherwise into a form body; null values are left out. */
    public void execute(Map<String, ?> params, HttpAsyncTaskListener listener) {
        Map<String, String> strings = new HashMap<>();
        for (Map.Entry<String, ?> e : params.entrySet()) {
            if (e.getValue() != null) strings.put(e.getKey(), String.valueOf(e.getValue()));
        }
        helper.execute(strings, onMainLooper(listener));
    }

    public void execute(JSONObject json, HttpAsyncTaskListener listener) {
        helper.execute(json, onMainLooper(listener));
    }

    private static Function2<Result, String, Unit> onMainLooper(final HttpAsyncTaskListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        return (result, response) -> {
            handler.post(() -> {
                if (listener != null) listener.onReceive(result, response);
            });
            return Unit.INSTANCE;
        };
    }
}
