/*
 * Wraps an InputStream and records an HTTP response into the NetworkData that RecordRegistry holds
 * for the constructing thread. Each read adds the bytes returned to the response volume and
 * collects text until the first CRLFCRLF. That text supplies the status line and the
 * Content-Length and Transfer-Encoding headers, and the record is saved once the body looks
 * complete. IOExceptions from the wrapped stream are saved into the record and rethrown. With a
 * null trace, all tracking stops while data still passes through.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class HttpResponseStream extends InputStream {
    final private static byte[] headerEndBytes = "\r\n\r\n".getBytes();
    final private static byte[] chunkTerminatorBytes = "\r\n0\r\n".getBytes();
    /**
     * Kept lowercase so each header line can be matched case-insensitively after it is lowered.
     */
    final private static String transferEncodingHeader = "Transfer-Encoding:".toLowerCase();
    final private static String contentLengthHeader = "Content-Length:".toLowerCase();

    final private InputStream source;
    final private long threadId;
    private NetworkData trace;
    /**
     * Value of the first Content-Length header, or -1 when none has been parsed.
     */
    private long contentLength;
    /**
     * Set by processHeaders to the length of the collected header text, excluding the CRLFCRLF.
     */
    private long bodyStart;

    public HttpResponseStream(InputStream inputStream) {
        threadId = Thread.currentThread().getId();
        trace = RecordRegistry.getInstance().getRecord(threadId);
        contentLength = -1L;
        bodyStart = -1L;
        source = inputStream;
        if (trace != null) trace.setProtocol("http");
    }

    /**
     * Unlike the other constructor, this one leaves the protocol unchanged when ssl is false.
     */
    public HttpResponseStream(InputStream inputStream, boolean ssl) {
        threadId = Thread.currentThread().getId();
        trace = RecordRegistry.getInstance().getRecord(threadId);
        contentLength = -1L;
        bodyStart = -1L;
        source = inputStream;
        if (ssl && trace != null) trace.setProtocol("https");
    }

    /**
     * Text that does not start with HTTP/ drops the trace and removes the current thread's record;
     * empty text keeps tracking.
     */
    private void resetIfNotHttp(String content) {
        if (!TextUtils.isEmpty(content) && !content.startsWith("HTTP/")) {
            trace = null;
            RecordRegistry.getInstance().removeRecord(Thread.currentThread().getId());
        }
    }

    /**
     * A chunked response is saved once the buffer holds CRLF 0 CRLF. Otherwise, with a known
     * Content-Length, the volume becomes header length plus body length plus 4 for the CRLFCRLF,
     * for example 120 + 500 + 4 = 624, and the record is saved. Without a length, it is saved when
     * the source reports nothing available.
     */
    private void checkChunkEnd(byte[] buffer) {
        if (trace.isExcluded()) {
            int pos = SystemInfo.indexOfBytes(buffer, chunkTerminatorBytes);
            if (pos == -1) return; // end marker not found

            // end chunked transfer
            trace.saveNetworkData(null);
        } else {
            // available() already saves the record with its exception before throwing, so that
            // failure is swallowed here.
            try {
                if (contentLength != -1L) {
                    trace.setResponseVolume(bodyStart + contentLength + headerEndBytes.length);
                    trace.saveNetworkData(null);
                    contentLength = -1L;
                    bodyStart = -1L;
                } else if (available() < 1) {
                    trace.saveNetworkData(null);
                }
            } catch (IOException e) { }
        }
    }

    /**
     * Keeps the bytes read until a CRLFCRLF arrives, then parses everything before it as headers.
     */
    private void scanHeaders(byte[] buffer, int start, int count) {
        // A count of -1 at end of stream gives an empty copy, so nothing is appended.
        byte[] data = Arrays.copyOfRange(buffer, start, start + Math.max(count, 0));
        int pos = SystemInfo.indexOfBytes(data, headerEndBytes);
        if (pos != -1) {
            this.processHeaders(new String(data, 0, pos));
        } else {
            trace.appendContent(new String(data));
        }
        this.checkChunkEnd(data);
    }

    /**
     * bodyStart becomes the total header length collected across all reads. Content capture is
     * then turned off and cleared, so later reads skip header scanning.
     */
    private void processHeaders(String content) {
        trace.appendContent(content);
        bodyStart = trace.getContent().length();
        parseHeaders(trace.getContent());
        trace.setContentDisabled(true);
        trace.clearContent();
    }

    /**
     * A header value must follow whitespace after the colon: Content-Length: 42 sets 42, while
     * Content-Length:42 is a single word and is ignored, as is a non-numeric value. A chunked
     * Transfer-Encoding marks the trace excluded and ends the scan.
     */
    private void parseHeaders(String content) {
        String[] lines = content.split("\\r\\n");

        for (String line : lines) {
            if (line.toLowerCase().startsWith(transferEncodingHeader)) {
                String[] words = line.split("\\s+");
                if (words.length >= 2 && words[1].equalsIgnoreCase("chunked")) {
                    trace.setExcluded(true);
                }
            } else if (line.toLowerCase().startsWith(contentLengthHeader)) {
                if (contentLength != -1L) continue; // consider the first one only
                String[] words = line.split("\\s+");
                if (words.length >= 2) {
                    try {
                        contentLength = Long.valueOf(words[1]);
                    } catch (NumberFormatException nfe) { }
                }
            }

            if (trace.isExcluded()) break;
        }

        // quick validation check
        if (!trace.isResponseSet()) {
            // Takes the second word of the first line as the status, so HTTP/1.1 200 OK gives 200.
            // A non-numeric word removes the registry record, but this stream keeps its trace
            // reference.
            String[] words = lines[0].split("\\s+");
            for (int i = 0; i < words.length; i++) {
                if (1 == i) {
                    try {
                        trace.setResponseCode(Integer.parseInt(words[i]));
                        trace.setResponseFlag(true);
                    } catch (NumberFormatException nfe) {
                        RecordRegistry.getInstance().removeRecord(threadId);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final int available() throws IOException {
        try {
            return this.source.available();
        } catch (IOException e) {
            if (trace != null) trace.saveNetworkData(e);
            throw e;
        }
    }

    @Override
    public final void close() throws IOException {
        try {
            this.source.close();
        } catch (IOException e) {
            if (trace != null) trace.saveNetworkData(e);
            throw e;
        }
    }

    @Override
    public final void mark(int readLimit) {
        this.source.mark(readLimit);
    }

    @Override
    public final boolean markSupported() {
        return this.source.markSupported();
    }

    /**
     * A single-byte read counts one byte unless it hits end of stream, and it never scans header
     * text.
     */
    @Override
    public int read() throws IOException {
        try {
            int result = this.source.read();
            if (trace != null) {
                trace.setResponseStart(SystemInfo.estimateCurrentTime());
                if (result >= 0) trace.addResponseVolume(1);
                if (!trace.isContentDisabled()) {
                    if (bodyStart == -1L){
                        bodyStart = result;
                    }
                    this.checkChunkEnd(new byte[0]);
                }
                if (trace.isExcluded()) {
                    this.checkChunkEnd(new byte[0]);
                }
            }

            return result;
        } catch (IOException e) {
            if (trace != null) trace.saveNetworkData(e);
            throw e;
        }
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        try {
            int result = this.source.read(buffer);
            // Runs only while the volume is still 0, that is before any byte has been counted, and
            // checks up to the first 8 bytes of the buffer for HTTP/.
            if (trace != null && trace.getResponseVolume() == 0L) {
                int headerSize = 8 <= buffer.length ? 8 : buffer.length;
                resetIfNotHttp(new String(buffer, 0, headerSize));
            }

            if (trace != null) {
                trace.setResponseStart(SystemInfo.estimateCurrentTime());
                if (result >= 0) trace.addResponseVolume(result);
                if (!trace.isContentDisabled()) {
                    // Bytes before the first CRLFCRLF are treated as headers; with no marker, the
                    // bytes read are kept until one arrives.
                    this.scanHeaders(buffer, 0, result);
                }
                // For chunked responses the whole buffer is searched for the terminator, not only
                // the bytes just read.
                if (trace.isExcluded()) this.checkChunkEnd(buffer);
            }

            return result;
        } catch (IOException e) {
            if (trace != null) trace.saveNetworkData(e);
            throw e;
        }
    }

    @Override
    public final int read(byte[] buffer, int start, int length) throws IOException {
        try {
            int result = this.source.read(buffer, start, length);
            // Same first-read check, applied to the bytes from start, up to 8 of the requested
            // length.
            if (trace != null && trace.getResponseVolume() == 0L) {
                int headerSize = 8 <= length ? 8 : length;
                resetIfNotHttp(new String(buffer, start, headerSize));
            }

            if (trace != null) {
                trace.setResponseStart(SystemInfo.estimateCurrentTime());
                if (result >= 0) trace.addResponseVolume(result);
                if (!trace.isContentDisabled()) {
                    this.scanHeaders(buffer, start, result);
                }
                if (trace.isExcluded()) this.checkChunkEnd(buffer);
            }

            return result;
        } catch (IOException e) {
            if (trace != null) trace.saveNetworkData(e);
            throw e;
        }
    }

    @Override
    public final synchronized void reset() throws IOException {
        try {
            this.source.reset();
        } catch (IOException e) {
            if (trace != null) trace.saveNetworkData(e);
            throw e;
        }
    }

    /**
     * Skipped bytes are not added to the response volume.
     */
    @Override
    public final long skip(long byteCount) throws IOException {
        try {
            return this.source.skip(byteCount);
        } catch (IOException e) {
            if (trace != null) trace.saveNetworkData(e);
            throw e;
        }
    }
}
