/*
 * Wraps one URL and one HTTP method name in a Volley request, then reports the outcome to a
 * callback as a Result paired with the response body converted to T. The public execute overloads
 * each pick a default body content type and encode their input. The private execute checks the URL
 * and method and builds the retry policy. executeRequest attaches the listeners, applies the
 * request options, records the start time and adds the request to the queue. Headers, content
 * type, timeout, retry settings and the queue tag are instance state, so setters and addHeader
 * must run before an execute call to take effect.
 */
package com.zalvovan.network

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils

import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

import com.zalvovan.Log
import com.zalvovan.Result

import org.json.JSONException
import org.json.JSONObject

/**
 * The converter turns raw bytes into T on success and also on every failure path of the execute
 * overloads, where it receives the error body or an empty array.
 */
open class NetworkHelper<T : Any> (
    private val url: String,
    private val method: String,
    private val converter: (ByteArray) -> T
) {

    companion object {
        private const val tag = "NetworkHelper"

        /** post data encoding */
        private const val ENCODING = "UTF-8"

        /**
         * Used to compose your request with HTTP `GET`.
         *
         *
         *
         * A request with this method will put all parameters to URL
         *
         */
        const val GET = "GET"

        /**
         * Used to compose your request with HTTP `POST`.
         *
         *
         *
         * A request with this method will post the data stream to body.
         *
         */
        const val POST = "POST"

        /**
         * Used to compose your request with HTTP `PUT`.
         *
         *
         *
         * A request with this method will put the data stream to body.
         *
         */
        const val PUT = "PUT"

        /**
         * Used to compose your request with HTTP `DELETE`.
         *
         *
         *
         * A request with this method will just delete the resource.
         *
         */
        const val DELETE = "DELETE"

        /**
         * Used to compose your request with HTTP `HEAD`.
         *
         */
        const val HEAD = "HEAD"

        /**
         * Used to compose your request with HTTP `OPTIONS`.
         *
         */
        const val OPTIONS = "OPTIONS"

        /**
         * Used to compose your request with HTTP `TRACE`.
         *
         */
        const val TRACE = "TRACE"

        /**
         * Used to compose your request with HTTP `PATCH`.
         *
         */
        const val PATCH = "PATCH"

        /**
         * Used to compose your request only for image requests
         *
         */
        const val IMAGE_SHOULD_CACHE_DEFAULT = true;
        /**
         * Used only by executeBitmap, whose retry policy ignores the instance's retryCount and
         * retryMultiplier.
         */
        const val IMAGE_MAX_MULT_DEFAULT: Float = 2f
        const val IMAGE_MAX_RETRIES_DEFAULT = 2

        /**
         * Any JSONException, including the one from the empty array passed on failures, yields an
         * empty JSONObject instead of propagating.
         */
        @JvmStatic
        val CONVERTER_JSON_OBJECT: (ByteArray) -> JSONObject = {
            try {
                JSONObject(String(it))
            } catch (e: JSONException) {
                JSONObject()
            }
        }
        /**
         * Kotlin's String(ByteArray) decodes as UTF-8.
         */
        @JvmStatic
        val CONVERTER_STRING: (ByteArray) -> String = {
            String(it)
        }
        /**
         * Returns the same array unchanged.
         */
        @JvmStatic
        val CONVERTER_BYTE_ARRAY: (ByteArray) -> ByteArray = {
            it
        }
    }

    /**
     * Stays empty until addHeader sees a Content-Type or an execute overload picks a default; it
     * is passed to setBodyContentType with UTF-8.
     */
    private var contentType = "";
    /**
     * Read only when a request is built; converted to milliseconds there, so 15 becomes 15000.
     */
    private var timeOutSec: Int = 15;
    private var retryCount: Int = 1;
    private var retryMultiplier = 0f
    /**
     * This map object itself is handed to each request, not a snapshot.
     */
    private var headers: MutableMap<String, String> = HashMap()

    /**
     * Passed with every request to the queue's add; null is allowed.
     */
    private var requestQueueTag : String? = null

    /**
     * Matching is case-sensitive, so "get" maps to -1 and execute reports it as a wrong method.
     */
    private fun convertRequestMethod(method: String?): Int {
        var requestMethod = -1

        requestMethod = when (method) {
            GET -> Request.Method.GET
            POST -> Request.Method.POST
            PUT -> Request.Method.PUT
            DELETE -> Request.Method.DELETE
            HEAD -> Request.Method.HEAD
            OPTIONS -> Request.Method.OPTIONS
            TRACE -> Request.Method.TRACE
            PATCH -> Request.Method.PATCH
            else -> -1
        }

        return requestMethod
    }

    /**
     * Builds a form body with Uri.Builder and skips empty keys, so {"a":"1 2","":"x"} becomes the
     * bytes of "a=1%202".
     */
    private fun encodeParameters(params: Map<String, String>): ByteArray {
        if (params.isEmpty()) {
            return byteArrayOf()
        }

        val uri = Uri.Builder()
        for (p in params) {
            val key = p.key
            val value = p.value
            if (key.isEmpty()) continue
            uri.appendQueryParameter(key, value)
        }

        var contents: ByteArray? = null
        // encodedQuery is null when every key was empty and nothing was appended; the result is
        // then an empty array.
        uri.build().encodedQuery?.let {
            contents = it.toByteArray()
        }

        return contents ?: byteArrayOf()
    }

    private var ignoreLog = false
    /**
     * startTime is set in httpStart and read by httpEndSuccess, which gives latency in
     * milliseconds.
     */
    private var startTime: Long = 0
    private var latency: Long = 0

    /**
     * Validation failures call the listener synchronously, before anything is queued, with code
     * 65538 and the converter applied to an empty array.
     */
    private fun execute(url: String, method: String, body: ByteArray?, listener: (Result, T) -> Unit, priority: Request.Priority = Request.Priority.IMMEDIATE, shouldCache: Boolean = false) {
        if (TextUtils.isEmpty(url)) {
            listener(Result(65538, "url is null or empty"), converter(byteArrayOf()))
            return
        }

        val md = convertRequestMethod(method)
        if (md < 0) {
            val msg = "wrong method :  $method"
            Log.e(tag, msg)
            listener(Result(65538, msg), converter(byteArrayOf()))
            return
        }

        // A new retry policy is built on each call from the current timeout, retry count and
        // multiplier.
        executeRequest(url, md, priority, shouldCache, ZalvovanRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier), body, listener)
    }

    private fun executeRequest(_url: String, _method: Int, priority: Request.Priority, shouldCache: Boolean, retryPolicy: RetryPolicy, body: ByteArray?, listener: (Result, T) -> Unit) {
        val callSuccessListener = object: Response.Listener<String> {
            override fun onResponse(response: String) {
                httpEndSuccess(response)

                // The response string is encoded back to bytes as UTF-8 before conversion.
                listener(Result(0, "Success"), converter(response.toByteArray()))
            }
        }

        val errorListener = object: Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                var msg: String?

                if (error != null) {
                    // With a TimeoutError that has no message and no network response, msg is just
                    // "TimeoutError".
                    msg = "${error.javaClass.simpleName}"
                    if (!TextUtils.isEmpty(error.message))
                        msg += " [Error Message] ${error.message}"

                    // httpCode stays 0 and responseData stays null when Volley supplies no network
                    // response.
                    var httpCode = 0
                    var responseData: String? = null
                    error.networkResponse?.let {
                        httpCode = it.statusCode
                        it.data?.let {
                            if (!it.isEmpty()) {
                                responseData = String(it)
                                msg += " Response $responseData"
                            }
                        }
                    }

                    httpEndFail(msg)

                    // TimeoutError gives code 65540, NetworkError or NoConnectionError gives
                    // 65539, and any other error gives 65538, each with the HTTP status or 0.
                    val resultError = when (error) {
                        is TimeoutError -> {
                            Result(65540, msg!!, httpCode)
                        }
                        is NetworkError, is NoConnectionError -> {
                            Result(65539, msg!!, httpCode)
                        }
                        else -> {
                            Result(65538, msg!!, httpCode)
                        }
                    }

                    // The error body, when present, goes through the same converter as a success
                    // body, so the caller gets a parsed error payload.
                    listener(resultError, responseData?.let {
                        converter(it.toByteArray())
                    } ?: converter(byteArrayOf()))
                } else {
                    httpEndFail(null)

                    listener(Result(65539, "Unknown Error"), converter(byteArrayOf()))
                }
            }
        }

        val request = ZalvovanRequest(_method, _url, priority, this.headers, callSuccessListener, errorListener)
        request.setShouldCache(shouldCache)
        // Lets the retry policy also retry server error (5xx) responses, not only timeouts and
        // connection failures.
        request.setShouldRetryServerErrors(true)
        request.setRetryPolicy(retryPolicy)
        request.setBodyContentType(contentType, ENCODING)
        request.setBody(body)

        // Records the start time before the request is queued, so it precedes any callback.
        httpStart(body)

        ZalvovanRequestQueue.getInstance().add(request, this.requestQueueTag)
    }

    private fun httpStart(body: ByteArray?) {
        startTime = System.nanoTime()

        if (!ignoreLog) {
            // Logs the stored url field, so for GET the logged URL lacks the query built by
            // makeGetUrl.
            Log.HttpStart(hashCode(), method, url, headers, body?.let {
                String(it)
            })
        }
    }

    private fun httpEndSuccess(responseData: String) {
        // For example, 250,000,000 ns divided by 1,000,000 gives 250 ms; this line logs whatever
        // ignoreLog is set to.
        latency = (System.nanoTime() - startTime) / 1000000

        Log.v(tag, "$url : ${latency}ms")

        if (!ignoreLog) {
            Log.HttpEndSuccess(hashCode(), method, url, responseData)
        }
    }

    /**
     * No latency is computed on failure.
     */
    private fun httpEndFail(errorMessage: String?) {
        if (!ignoreLog) {
            Log.HttpEndFail(hashCode(), method, url, errorMessage)
        }
    }

    /**
     * Appends to any existing query, so "/p?x=1" with {y:"2"} gives "/p?x=1&y=2"; unlike
     * encodeParameters, empty keys are not skipped.
     */
    private fun makeGetUrl(url: String, data: Map<String, String>): String {
        val uriBuilder = Uri.parse(url).buildUpon()

        data.forEach {
            uriBuilder.appendQueryParameter(it.key, it.value)
        }

        return uriBuilder.toString()
    }

    /**
     * Add a HTTP header field with the specified content for this HTTP request.
     *
     * @param name    The key of header to add.
     * @param value   The value of header to add.
     */
    fun addHeader(name: String, value: String) {
        if (name.isNullOrEmpty()) {
            Log.w(tag, "Header key is null.")
            return
        }

        // Values containing control characters or non-ASCII, such as "é" (0xE9), are dropped
        // silently without a log entry.
        if (value.any { c -> c.code < 0x20 || c.code >= 0x7F })
            return

        // Keeps the body content type in step with an explicit Content-Type header, which also
        // stops the execute overloads from overriding it.
        if (name.equals("Content-Type", true)) {
            contentType = value
        }

        // A repeated name replaces the earlier value, but HashMap keys are case-sensitive, so
        // "content-type" and "Content-Type" are both kept.
        this.headers[name] = value
    }

    /**
     * Add HTTP header fields with the specified content for this HTTP request.
     *
     * @param headers The headers to add.
     */
    fun addHeaders(headers: Map<String, String>) {
        // Each entry passes through addHeader's empty-name and character checks.
        for (h in headers) {
            addHeader(h.key, h.value)
        }
    }

    fun execute(listener: (Result, T) -> Unit) {
        execute(mapOf(), listener)
    }

    fun execute(params: Map<String, String>, listener: (Result, T) -> Unit) {
        // The default is chosen again on every call unless a Content-Type header was added.
        if (headers.none { it.key.equals("Content-Type", true) && it.value.isNotEmpty() })
            contentType = "application/x-www-form-urlencoded"

        // For GET the parameters go into the URL and the body is empty; other methods send them as
        // a form-encoded body.
        if (method == GET) {
            execute(makeGetUrl(url, params), method, byteArrayOf(), listener)
        } else {
            execute(url, method, encodeParameters(params), listener)
        }
    }

    fun execute(jsonObject: JSONObject, listener: (Result, T) -> Unit) {
        if (headers.none { it.key.equals("Content-Type", true) && it.value.isNotEmpty() })
            contentType = "application/json"

        // The JSON text is sent as UTF-8 bytes at the default IMMEDIATE priority.
        execute(url, method, jsonObject.toString().toByteArray(), listener)
    }

    fun execute(contents: ByteArray, listener: (Result, T) -> Unit) {
        if (headers.none { it.key.equals("Content-Type", true) && it.value.isNotEmpty() })
            contentType = "application/octet-stream"

        // This is the only overload that lowers the priority to NORMAL.
        execute(url, method, contents, listener, Request.Priority.NORMAL)
    }

    @Suppress("UNCHECKED_CAST")
    fun executeBitmap(listener: (Result, T?) -> Unit) {
        if (TextUtils.isEmpty(url)) {
            listener(Result(65538, "url is null or empty"), null)
            return
        }

        val request = ZalvovanImageRequest(url, this.headers, object: Response.Listener<Bitmap> {
            override fun onResponse(response: Bitmap?) {
                httpEndSuccess("bitmap")

                // the bitmap is handed over as the helper's result type
                listener(Result(0, "Success"), response as T?)
            }
        }, object: Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                var msg: String?

                if (error != null) {
                    msg = "${error.javaClass.simpleName}"
                    if (!TextUtils.isEmpty(error.message))
                        msg += " [Error Message] ${error.message}"

                    var httpCode = 0
                    var data: ByteArray? = null
                    // Same message building as executeRequest, except the body is labelled
                    // "[Response Data]" and is not passed to the listener.
                    error.networkResponse?.let {
                        data = it.data
                        data?.let {
                            if (!it.isEmpty()) {
                                msg += " [Response Data] ${String(it)}"
                            }
                        }

                        httpCode = it.statusCode
                    }

                    httpEndFail(msg)

                    val resultError = when (error) {
                        is TimeoutError -> {
                            Result(65540, msg!!, httpCode)
                        }
                        else -> {
                            Result(65539, msg!!, httpCode)
                        }
                    }

                    listener(resultError, null)
                } else {
                    httpEndFail(null)

                    listener(Result(65539, "Unknown Error"), null)
                }
            }

        })

        // Keeps the instance timeout but takes the retry count and multiplier from the image
        // defaults.
        request.setRetryPolicy(ZalvovanRetryPolicy(timeOutSec * 1000, IMAGE_MAX_RETRIES_DEFAULT, IMAGE_MAX_MULT_DEFAULT))
        request.setShouldCache(IMAGE_SHOULD_CACHE_DEFAULT)

        httpStart(null)

        ZalvovanRequestQueue.getInstance().add(request, this.requestQueueTag)
    }

    /**
     * Takes effect at the next execute call, since the policy is built per request.
     */
    fun setRetryCount(retryCount: Int) {
        this.retryCount = retryCount
    }

    fun setRetryMultiplier(retryMultiplier: Float) {
        this.retryMultiplier = retryMultiplier
    }

    fun setTimeoutSecond(timeOutSec: Int) {
        this.timeOutSec = timeOutSec
    }

    fun getRequestQueueTag() : String? {
        return this.requestQueueTag;
    }

    /**
     * Applies to requests queued after this call.
     */
    fun setRequestQueueTag(requestQueueTag: String?) {
        this.requestQueueTag = requestQueueTag;
    }
}
