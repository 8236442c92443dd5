/*
 * Process-wide singleton that keeps one Volley RequestQueue per reference id, so callers can group
 * requests into separate queues, each with its own dispatcher threads. The holder class builds the
 * instance lazily on the first getInstance call. Its constructor turns Volley debug logging on or
 * off from the configuration.
 */
package com.zalvovan.network;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

import java.util.concurrent.ConcurrentHashMap;

public class ZalvovanRequestQueue {
    private static final String TAG = ZalvovanRequestQueue.class.getName();
    private final ConcurrentHashMap<String, RequestQueue> requestQueues =
            new ConcurrentHashMap<>();

    private ZalvovanRequestQueue() {
        VolleyLog.DEBUG = ConfigurationImpl.getInstance().getUseLog();
    }

    public static ZalvovanRequestQueue getInstance() {
        return ZalvovanRequestQueue.RequestQueueHolder.instance;
    }

    public <T> void add(Request<T> request) {
        add(request, null);
    }

    /**
     * Synchronized so two callers with the same new id cannot both create a queue. A null id maps
     * to the shared "Default" queue.
     */
    public synchronized <T> void add(Request<T> request, String referenceId) {
        if (referenceId == null)
            referenceId = "Default";

        // Each queue is created on first use from the application context. Nothing here ever stops
        // or removes a queue once it has been made.
        if (requestQueues.get(referenceId) == null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            requestQueues.put(referenceId, Volley.newRequestQueue(context));
        }

        requestQueues.get(referenceId).add(request);
    }

    public static class RequestQueueHolder {
        static final ZalvovanRequestQueue instance = new ZalvovanRequestQueue();
    }
}
