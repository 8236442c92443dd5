package net.zalvovan.crash.impl;

import android.text.TextUtils;
import android.util.Patterns;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps an output stream and fills the NetworkData the registry holds for the current thread from
 * the request bytes. Every IOException is saved on the record and then rethrown.
 */
class HttpTrafficStream extends OutputStream {
    private static Pattern URL_PATTERN = Patterns.WEB_URL;
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes();
    private static Set<String> HTTP_METHODS = new HashSet<String>();

    static {
        HTTP_METHODS.add("GET");
        HTTP_METHODS.add("POST");
        HTTP_METHODS.add("HEAD");
        HTTP_METHODS.add("PUT");
        HTTP_METHODS.add("DELETE");
        HTTP_METHODS.add("TRACE");
        HTTP_METHODS.add("OPTIONS");
        HTTP_METHODS.add("CONNECT");
        HTTP_METHODS.add("PATCH");
    }

    private final OutputStream delegate;
    private NetworkData record;

    public HttpTrafficStream(OutputStream delegate) {
        this.delegate = delegate;
        this.record = RecordRegistry.getInstance().getRecord(Thread.currentThread().getId());
    }

    private void detectRequestStart(String head) {
        if (TextUtils.isEmpty(head)) return;

        // Only the first 8 bytes are passed in by write, which is enough for a method and its
        // space, e.g. "OPTIONS " or "POST /ap". Anything else drops the record for this thread.
        String[] requestLineTokens = head.split("\\s+");
        if (requestLineTokens != null && requestLineTokens.length > 0) {
            String method = requestLineTokens[0];
            if (HTTP_METHODS.contains(method)) return;
        }

        record = null;
        RecordRegistry.getInstance().removeRecord(Thread.currentThread().getId());
    }

    private void resetRecord(NetworkData record) {
        // A record already logged is being reused for the next request, so its per-request state
        // is cleared and its start time restarted.
        if (record.isLogged()) {
            record.setUrlParsed(false);
            record.setMethodFlag(false);
            record.setResponseFlag(false);
            record.setContentDisabled(false);
            record.clearContent();
            record.setRequestVolume(0L);
            record.setResponseVolume(0L);
            record.setLogged(false);
            record.resetTimings();
            record.setResponseCode(HttpURLConnection.HTTP_OK);
            record.setRequestStart(SystemInfo.estimateCurrentTime());
        }
    }

    private void parseRequestHead(String head) {
        String[] lines = head.split("\\r\\n");
        String[] methodLineTokens = lines[0].split("\\s+");

        for (int i = 0; i < methodLineTokens.length; i++) {
            if (HTTP_METHODS.contains(methodLineTokens[i])) {
                record.setMethod(methodLineTokens[i]);

                if (record.getMethod().equals("CONNECT")) {
                    record.setProtocol("http");
                }
            }

            // The second token is the request target. An absolute URL is parsed whole; otherwise
            // it is split at '?', e.g. "/a?b=1" gives path "/a" and query "b=1".
            if (1 == i && !record.isUrlParsed()) {
                if (methodLineTokens[i].toLowerCase().startsWith("http")) {
                    record.parseUrl(methodLineTokens[i]);
                } else {
                    String[] urlTokens = methodLineTokens[i].split("\\?");
                    if (urlTokens != null && urlTokens.length > 0) {
                        record.setPath(urlTokens[0]);
                        if (urlTokens.length > 1) {
                            record.setQuery(urlTokens[1]);
                        }
                    }
                }
            }
        }

        // Without an absolute URL, the domain comes from the first Host header that WEB_URL
        // matches.
        if (!record.isUrlParsed()) {
            for (int j = 1; j < lines.length; j++) {
                if (lines[j].toLowerCase().startsWith("host:")) {
                    Matcher urlMatcher = URL_PATTERN.matcher(lines[j]);
                    if (urlMatcher.find()) {
                        record.setDomain(urlMatcher.group());
                        break;
                    }
                }
            }
        }

        // No known method token means this is not an HTTP request, so the record is dropped.
        if (TextUtils.isEmpty(record.getMethod())) {
            RecordRegistry.getInstance().removeRecord(Thread.currentThread().getId());
            record = null;
        }
    }

    @Override
    public final void close() throws IOException {
        try {
            delegate.close();
        } catch (IOException e) {
            if (record != null) {
                record.saveNetworkData(e);
            }
            throw e;
        }
    }

    @Override
    public final void flush() throws IOException {
        try {
            delegate.flush();
        } catch (IOException e) {
            if (record != null) {
                record.saveNetworkData(e);
            }
            throw e;
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        try {
            delegate.write(oneByte);
        } catch (IOException e) {
            if (record != null) {
                record.saveNetworkData(e);
            }
            throw e;
        }
    }

    @Override
    public final void write(byte[] buffer) throws IOException {
        try {
            delegate.write(buffer);

            // Detection runs only while no bytes have been counted, that is, on the first write of
            // a request.
            if (record != null && record.getRequestVolume() == 0) {
                final int requestLineDetectionMargin = 8;
                int roughHeadLength = (buffer.length < requestLineDetectionMargin) ? buffer.length : requestLineDetectionMargin;
                detectRequestStart(new String(buffer, 0, roughHeadLength));
            }

            if (record != null) {
                resetRecord(record);

                record.addRequestVolume(buffer.length);

                // The head is parsed only until a method is set. Bytes after the blank line that
                // ends the headers are left out of the head string.
                if (!record.isMethodSet()) {
                    int headerEndPos = SystemInfo.indexOfBytes(buffer, HEADER_END);

                    String head;
                    if (headerEndPos != -1) {
                        head = new String(buffer, 0, headerEndPos);
                    } else {
                        head = new String(buffer);
                    }

                    parseRequestHead(head);
                }
            }
        } catch (IOException e) {
            if (record != null) {
                record.saveNetworkData(e);
            }
            throw e;
        }
    }

    @Override
    public final void write(byte[] buff, int offset, int count) throws IOException {
        try {
            delegate.write(buff, offset, count);

            if (record != null && record.getRequestVolume() == 0) {
                final int requestLineDetectionMargin = 8;
                int roughHeadLength = (count < requestLineDetectionMargin) ? count : requestLineDetectionMargin;
                detectRequestStart(new String(buff, offset, roughHeadLength));

            }

            if (record != null) {
                resetRecord(record);

                record.addRequestVolume(count);

                if (!record.isMethodSet()) {
                    byte[] written = Arrays.copyOfRange(buff, offset, offset + count);
                    int headerEndPos = SystemInfo.indexOfBytes(written, HEADER_END);

                    String head;
                    if (headerEndPos != -1) {
                        head = new String(written, 0, headerEndPos);
                    } else {
                        head = new String(written);
                    }

                    parseRequestHead(head);
                }
            }
        } catch (IOException e) {
            if (record != null) {
                record.saveNetworkData(e);
            }
            throw e;
        }
    }
}
