/*
 * Sends HTTP requests for one url and method on a single background thread shared by every
 * instance, so all requests run one at a time in the order they were queued. sendGmc2 issues a
 * request with query parameters and no body, and send posts a body. Both store the callback and
 * call executeRequest, which captures url, method and callback. The outcome is reported through
 * ResponseCallback with a CallResult.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class HttpAsyncTask2 {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * These fixed results are reused for every call. A non-OK status reached through a normal read
     * instead gets a new CallResult that carries the status code.
     */
    private static final CallResult successResult = new CallResult(0, "Success");
    private static final CallResult urlEmptyResult = new CallResult(65538, "url is null or empty");
    private static final CallResult timeoutResult = new CallResult(65540, "network timeout occurred");
    private static final CallResult unknownErrorResult = new CallResult(65537, "unknown error occurred");

    /**
     * Replaced on each send, but a request already queued keeps the callback captured when it was
     * queued.
     */
    private ResponseCallback callback;
    private String url;
    private String method;
    private Map<String, String> httpHeader = new HashMap<>();

    HttpAsyncTask2(String url, String method, Map<String, String> headers) {
        initialize(url, method, "application/json; charset=utf-8", headers);
    }

    /**
     * With an empty url or method nothing is stored and only a log line is written, so later sends
     * report the url-empty result. A non-null headers map is used as given, so addHeader writes
     * into the caller's map.
     */
    private void initialize(String url, String method, String contentType, Map<String, String> headers) {

        if (false == TextUtils.isEmpty(url) && false == TextUtils.isEmpty(method)) {
            this.url = url;
            this.method = method;
            if (null != headers) {
                httpHeader = headers;
            }
        }
        else {
            CrashLog.error("Invalid arguments during HttpAsyncTask.initialize(String url, String method, String contentType, Map<String, String> headers)");
        }
    }

    /**
     * Appends each entry unencoded in the map's iteration order, using ? when the url has none yet
     * and & after that. For example, base with {a=1, b=2} becomes base?a=1&b=2.
     */
    private void appendQueryParams(Map<String, String> params) {
        if (null == params) {
            return;
        }

        for (String key : params.keySet()) {
            Object value = params.get(key);

            url = url + (!url.contains("?") ? "?" : "&") + key + "=" + value;
        }
    }

    /**
     * url, method and callback are read when the task is queued, so a later send on the same
     * instance does not change them for a request still waiting.
     */
    private void executeRequest(final byte[] postData, final RequestType requestType) {
        final String url = this.url;
        final String method = this.method;
        final ResponseCallback callback = this.callback;
        // Unlike url and method, httpHeader is read when the task runs, so headers added after
        // queuing still apply.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    URL oURL = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) oURL.openConnection();

                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setDoInput(true);
                    connection.setRequestMethod(method);
                    // Only crash report and console log requests set headers and write postData.
                    // GMC2 and custom log requests send neither.
                    if (requestType == RequestType.TYPE_CRASH_REPORT
                        || requestType == RequestType.TYPE_CONSOLE_LOG) {

                        connection.setDoOutput(true);
                        if (false == httpHeader.isEmpty()) {
                            for (String key : httpHeader.keySet()) {
                                connection.setRequestProperty(key, httpHeader.get(key));
                            }
                        }

                        OutputStream post = connection.getOutputStream();
                        post.write(postData);
                        post.flush();
                        post.close();
                    }
                    // The body is read before the status code. HttpURLConnection.getInputStream
                    // throws for statuses of 400 and above, so those reach the IOException branch
                    // and report unknownErrorResult rather than Fail.
                    BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = input.readLine()) != null) {
                        sb.append(line);
                    }
                    input.close();

                    if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                        if (null != callback) {
                            callback.onResponse(successResult, connection.getHeaderFields(), sb.toString());
                        }
                    } else {
                        if (null != callback) {
                            CallResult failResult = new CallResult(1, "Fail",
                                    connection.getResponseCode());

                            callback.onResponse(failResult, connection.getHeaderFields(), sb.toString());
                        }
                    }
                } catch (IOException e) {
                    CrashLog.error("IOException Occurred on Http Request / Exception : " +
                            e.getClass().getName());
                    // The class must match exactly: a subclass of SocketTimeoutException counts as
                    // an unknown error.
                    if (e.getClass() == SocketTimeoutException.class) {
                        if (null != callback) {
                            callback.onResponse(timeoutResult, null, null);
                        }
                    } else {
                        if (null != callback) {
                            callback.onResponse(unknownErrorResult, null, null);
                        }
                    }
                }
            }
        };

        executor.execute(runnable);
    }

    public void addHeader(String key, String value) {
        httpHeader.put(key, value);
    }

    /**
     * executeRequest captures the url with its query when it queues the task. url is then set back
     * to the base, so repeated calls do not pile up parameters.
     */
    public void sendGmc2(Map<String, String> query, ResponseCallback cb) {
        if (TextUtils.isEmpty(url)) {
            if (cb != null) {
                cb.onResponse(urlEmptyResult, null, null);
            }
            return;
        }

        callback = cb;

        String baseUrl = url;
        appendQueryParams(query);
        executeRequest(null, RequestType.TYPE_GMC2);
        url = baseUrl;
    }

    /**
     * A null body returns without calling back. An empty url reports the url-empty code with -1 as
     * the extra value.
     */
    public void send(final byte[] postData, ResponseCallback cb, final RequestType requestType) {
        if (postData == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            if (cb != null) {
                cb.onResponse(new CallResult(65538, "url is null or empty", -1),
                        null, null);
            }
            return;
        }

        callback = cb;

        executeRequest(postData, requestType);
    }

    public enum RequestType {
        TYPE_GMC2, TYPE_CRASH_REPORT, TYPE_CONSOLE_LOG, TYPE_CUSTOM_LOG,
    }

    interface StringCallback {
        void onResult(CallResult result, String body);
    }

    interface ResponseCallback {
        void onResponse(CallResult result, Map<String,List<String>> headers, String body);
    }
}
