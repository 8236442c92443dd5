/*
 * Volley request that returns the response body as a String, with a caller-supplied priority,
 * headers, body bytes and body content type. When a response arrives, parseNetworkResponse turns
 * the raw bytes into text. It inflates a raw deflate body when Content-Encoding is exactly
 * "deflate", and otherwise decodes with the charset from the response headers (UTF-8 by default).
 * deliverResponse then passes that text to the listener. setBody and setBodyContentType only take
 * effect if called before Volley sends the request, because Volley reads getBody and
 * getBodyContentType at send time.
 */
package com.zalvovan.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZalvovanRequest extends Request<String> {
    private static final String TAG = ZalvovanRequest.class.getName();

    private Response.Listener<String> listener;
    /**
     * Null means the request falls back to Volley's default priority in getPriority.
     */
    private Priority priority;
    private Map<String, String> headers;
    private byte[] body;
    /**
     * Used only when both this and charSet are non-empty; otherwise Volley's default body content
     * type is sent.
     */
    private String contentType;
    private String charSet;

    public ZalvovanRequest(int method,
                     String url,
                     Priority priority,
                     Map<String, String> headers,
                     Response.Listener<String> listener,
                     Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.priority = priority;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(String response) {
        // A null listener makes a successful response be silently dropped.
        if (listener != null)
            listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        return this.body;
    }

    @Override
    public String getBodyContentType() {
        // For example, "application/json" and "UTF-8" produce "application/json; charset=UTF-8".
        if (!TextUtils.isEmpty(contentType) && !TextUtils.isEmpty(charSet))
            return contentType + "; charset=" + charSet;

        return super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public Priority getPriority() {
        if (this.priority == null) {
            return super.getPriority();
        } else
            return this.priority;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        // A null response or a response without headers falls through to the ParseError at the
        // end.
        if (networkResponse != null && networkResponse.headers != null) {
            // An empty or missing body succeeds with an empty string instead of being decoded.
            if (networkResponse.data != null && networkResponse.data.length > 0) {
                String contentEncodingHeader = networkResponse.headers.get("Content-Encoding");
                // The match is exact and case-sensitive, so "gzip", "Deflate" or any other value
                // takes the charset-decoding branch.
                if (!TextUtils.isEmpty(contentEncodingHeader) && contentEncodingHeader.equals("deflate")) {
                    // With nowrap set to true, the Inflater expects raw deflate data with no zlib
                    // header or checksum.
                    Inflater inflater = new Inflater(true);
                    try {
                        // collect all inflated bytes first so multi-byte characters are not split at buffer edges
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        inflater.setInput(networkResponse.data);
                        byte[] buffer = new byte[1024];
                        while(!inflater.finished()) {
                            int len = inflater.inflate(buffer);
                            // Zero output while the inflater still wants input or a dictionary
                            // means the stream is truncated; throwing here stops the loop from
                            // spinning forever.
                            if (len == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                                throw new DataFormatException("Incomplete deflate data");
                            out.write(buffer, 0, len);
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(new String(out.toByteArray()));
                        // Cache headers are parsed from the original response, so caching follows
                        // the server's directives even for inflated bodies.
                        return Response.success(sb.toString(), HttpHeaderParser.parseCacheHeaders(networkResponse));
                    } catch (DataFormatException e) {
                        e.printStackTrace();
                        return Response.error(new ParseError(networkResponse));
                    } finally {
                        // Frees the inflater's native memory on every path, including the returns
                        // inside try.
                        inflater.end();
                    }
                } else {
                    try {
                        // The charset comes from the Content-Type header, falling back to UTF-8
                        // when none is given.
                        return Response.success(new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8")), HttpHeaderParser.parseCacheHeaders(networkResponse));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return Response.error(new ParseError(networkResponse));
                    }
                }
            } else
                return Response.success("", HttpHeaderParser.parseCacheHeaders(networkResponse));
        }

        return Response.error(new ParseError(networkResponse));
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setBodyContentType(String contentType, String charSet) {
        this.contentType = contentType;
        this.charSet = charSet;
    }
}
