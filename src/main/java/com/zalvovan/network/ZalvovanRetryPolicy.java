/*
 * Volley retry policy that keeps DefaultRetryPolicy's timeout, retry count and backoff, but only
 * retries HTTP errors whose status code is in a given set.
 */
package com.zalvovan.network;

import com.zalvovan.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

import kotlin.collections.SetsKt;

import java.util.Set;

public final class ZalvovanRetryPolicy extends DefaultRetryPolicy {
    /**
     * Status codes that are allowed a retry. Any other status code fails the request immediately.
     */
    private final Set<Integer> retryHttpStatusCode;

    public ZalvovanRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier,
                                Set<Integer> retryHttpStatusCode) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        this.retryHttpStatusCode = retryHttpStatusCode;
    }

    // Default-argument constructor: the default status code set (502)
    public ZalvovanRetryPolicy(int initialTimeoutMs,
                                int maxNumRetries,
                                float backoffMultiplier) {
        this(initialTimeoutMs, maxNumRetries, backoffMultiplier, SetsKt.setOf(502));
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        // Logs the status code, or null when there was no response, each time Volley asks for a
        // retry.
        Log.w(ZalvovanRetryPolicy.class.getName(), "retry : " + (error.networkResponse != null ? Integer.valueOf(error.networkResponse.statusCode): null));
        // Errors with no response, such as timeouts, and listed statuses go to DefaultRetryPolicy.
        // It grows the timeout by the multiplier (for example, 2500 ms with 1.0 becomes 5000 ms)
        // and throws once the retry count is used up.
        if (error.networkResponse != null && !this.retryHttpStatusCode.contains(error.networkResponse.statusCode)) {
            throw error;
        } else {
            super.retry(error);
        }
    }
}
