/*
 * Sends crash-related data over the network: UDP datagrams of gzipped JSON arrays, gzipped file
 * uploads, agreement queries and updates, and generic GET or POST calls, each built as an
 * HttpAsyncTask2 and given a callback. The private helpers sendRequest and sendTypedRequest pick
 * the task from the method string, and only "POST" or "GET" produce a request. getWithParams also
 * reads the response's Date header to reset the SystemInfo time base before passing the result on.
 * Every method is static, and no state is kept between calls.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConsoleLogSender {
    /**
     * Sends one UDP datagram whose payload is the gzip of the JSON array [deviceId, "android",
     * version, body], and returns without sending when the body is null or empty. For example,
     * body "x", id "d" and version "r" compress the text ["d","android","r","x"]. Any IOException,
     * including one from socket creation, is logged rather than thrown.
     */
    static void sendUdpDatagram2(String host, int port, String strBody, String strDeviceId, String strVersionR) {
        if (TextUtils.isEmpty(strBody)) {
            return;
        }

        try {
            InetAddress serverAddress;
            DatagramSocket socket = new DatagramSocket();

            JSONArray json = new JSONArray();
            json.put(strDeviceId);
            json.put("android");
            json.put(strVersionR);
            if (!TextUtils.isEmpty(strBody))
                json.put(strBody);

            byte[] bBuf = SystemInfo.compressGzipString(json.toString());
            // getByName may resolve the name through DNS, which blocks the calling thread. A name
            // that cannot be resolved raises UnknownHostException, an IOException, so it lands in
            // the catch below.
            serverAddress = InetAddress.getByName(host);
            DatagramPacket data = new DatagramPacket(bBuf, bBuf.length, serverAddress, port);
            socket.send(data);
            socket.close();
        } catch (IOException e) {
            CrashLog.error("Exception occurrend during sendUdpDatagram(..). Error message : " + e.getMessage());
        }
    }

    /**
     * Reads the whole file as text, one line at a time, and joins the lines with "\n". Because
     * readLine strips "\r\n", "\r" and "\n" alike, Windows line endings become "\n", and a final
     * newline is always added. The text is then gzipped and POSTed as a console-log request. A
     * read failure returns quietly and sends nothing. A null file is ignored.
     */
    static void postGzippedFile(String host, final File file) {
        if (file == null)
            return;

        byte[] bBuf;

        try {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
            bBuf = SystemInfo.compressGzipString(stringBuilder.toString());
            bufferedReader.close();
        } catch (IOException e) {
            return;
        }

        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Content-Encoding", "gzip");
        sendTypedRequest(host, "POST", bBuf, header, HttpAsyncTask2.RequestType.TYPE_CONSOLE_LOG, new HttpAsyncTask2.ResponseCallback() {
            @Override
            public void onResponse(CallResult callResult, Map<String, List<String>> headers, String body) {
                // callResult is not checked here, so the file is removed after any response,
                // whether the upload succeeded or failed.
                CrashFileUtils.deleteFile(file);
            }
        });
    }

    /**
     * Issues a GET to hostname + "/agreement" with playerId, gameCode and type "crashreport" as
     * parameters for sendGmc2. The reply goes straight to cb without any processing here.
     */
    static void getAgreementStatus(String hostname, String strUserId, String strGameCode, HttpAsyncTask2.ResponseCallback cb) {
        CrashLog.debug("getAgreementStatus API called");
        String url = hostname + "/agreement";
        HttpAsyncTask2 httpAsyncTask2 = new HttpAsyncTask2(url, "GET", null);
        httpAsyncTask2.addHeader("Content-Type", "application/json; charset=utf-8");
        Map<String, String> params = new HashMap<>();
        params.put("playerId", strUserId);
        params.put("gameCode", strGameCode);
        params.put("type", "crashreport");
        httpAsyncTask2.sendGmc2(params, cb);
    }

    /**
     * POSTs a UTF-8 JSON body with playerId, gameCode, type "crashreport" and agreementFlag. The
     * flag is "Y" when isEnable is true and "N" otherwise. If a put fails, the error is only
     * printed, and the body keeps whatever keys were added before the failure.
     */
    static void updateAgreementStatus(String hostname, String strUserId, String strGameCode, boolean isEnable, HttpAsyncTask2.ResponseCallback cb) {
        CrashLog.debug("updateAgreementStatus API called");

        String url = hostname + "/agreement";
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("playerId", strUserId);
            jsonObject.put("gameCode", strGameCode);
            jsonObject.put("type", "crashreport");
            jsonObject.put("agreementFlag", isEnable ? "Y" : "N");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        HttpAsyncTask2 httpAsyncTask2 = new HttpAsyncTask2(url, "POST", header);
        byte[] body;

        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch leaves body
            // null only in theory.
            body = jsonObject.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            body = null;
        }

        httpAsyncTask2.send(body, cb, HttpAsyncTask2.RequestType.TYPE_CRASH_REPORT);
    }

    /**
     * A POST keeps the caller's headers, while a GET always passes null headers. Any other method
     * string builds no task, so nothing is sent and cb is never called.
     */
    private static void sendRequest(String url, String method, Map<String, String> params, Map<String, String> headers, HttpAsyncTask2.ResponseCallback cb) {
        HttpAsyncTask2 task = null;
        if (method.equals("POST")) {
            task = new HttpAsyncTask2(url, "POST", headers);
        } else if (method.equals("GET")) {
            task = new HttpAsyncTask2(url, "GET", null);
        }

        if (task != null) {
            task.sendGmc2(params, cb);
        }
    }

    /**
     * Unlike the helpers, this passes method and headers to the task unchanged. A null or empty
     * data array sends nothing, and cb never fires.
     */
    static void sendBytes(String url, String method, byte[] data, Map<String, String> headers, final HttpAsyncTask2.ResponseCallback cb) {
        HttpAsyncTask2 task = new HttpAsyncTask2(url, method, headers);
        if (data != null && data.length > 0) {
            task.send(data, cb, HttpAsyncTask2.RequestType.TYPE_CRASH_REPORT);
        }
    }

    /**
     * Uses the same POST/GET dispatch as sendRequest, but sends raw bytes with a request type
     * chosen by the caller instead of parameters through sendGmc2.
     */
    private static void sendTypedRequest(String url, String method, byte[] data, Map<String, String> headers, HttpAsyncTask2.RequestType type, HttpAsyncTask2.ResponseCallback cb) {
        HttpAsyncTask2 task = null;
        if (method.equals("POST")) {
            task = new HttpAsyncTask2(url, "POST", headers);
        } else if (method.equals("GET")) {
            task = new HttpAsyncTask2(url, "GET", null);
        }

        if (task != null) {
            task.send(data, cb, type);
        }
    }

    /**
     * params must not be null, because its toString is called for the log line. Every response
     * first recalibrates the SystemInfo time base. The callback then gets the data on success and
     * null on failure.
     */
    static void getWithParams(final String url, final Map<String,String> params, final HttpAsyncTask2.StringCallback callback) {
        CrashLog.debug("params : " + params.toString() + "\n"
                + "Method : GET" + "\n"
                + "url : " + url);
        sendRequest(url, "GET", params, null, new HttpAsyncTask2.ResponseCallback() {
            @Override
            public void onResponse(CallResult callResult, Map<String, List<String>> headers, String data) {
                // Both clocks are read as soon as the response arrives and before the Date header
                // is parsed, so the wall time and the nanoTime passed to initTimeBase refer to
                // almost the same instant.
                long nanotime = System.nanoTime();
                long now = System.currentTimeMillis();
                String strResponseTime = (headers != null) && (headers.get("Date") != null) && (headers.get("Date").size() != 0) ? headers.get("Date").get(0) : "";
                long time = 0;
                if (!TextUtils.isEmpty(strResponseTime)) {
                    // The pattern follows the HTTP date format. Locale.ENGLISH is needed so that
                    // day and month names still parse on devices with a non-English default
                    // locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    try {
                        Date d = sdf.parse(strResponseTime);
                        time = d.getTime();
                    } catch (ParseException ignored) {
                    }
                }
                // time stays 0 when the header is missing or unparseable, and the device clock is
                // used instead.
                SystemInfo.initTimeBase(time == 0 ? now : time, nanotime);

                if (callResult.isSuccess()) {
                    if (callback != null) {
                        callback.onResult(callResult, data);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(callResult, null);
                    }
                }
            }
        });
    }

    /**
     * Gzips the body and POSTs it as a crash-report request. The caller's headers are copied into
     * a fresh map, so the caller's map is never handed to the task.
     */
    static void reportToUrl(String url, boolean keepAlive, byte[] body, Map<String, String> headers, HttpAsyncTask2.ResponseCallback callback) {
        CrashLog.debug("report to url = " + url);

        byte[] newBody;
        Map<String, String> newheaders = new HashMap<>();
        newBody = SystemInfo.compressGzip(body);
        if (headers != null && !headers.isEmpty()) {
            newheaders.putAll(headers);
        }
        sendTypedRequest(url, "POST", newBody, newheaders, HttpAsyncTask2.RequestType.TYPE_CRASH_REPORT, callback);
    }

    /**
     * Sends only while the socket is open, and closes it only when close is true, so one socket
     * can carry several packets and be closed with the last. If send throws, the close step is
     * skipped and the error is logged.
     */
    static void sendPacket(DatagramSocket socket, DatagramPacket data, boolean close) {
        try {
            if (!socket.isClosed()) {
                socket.send(data);
            }
            if (close) {
                socket.close();
            }
        } catch (IOException e) {
            CrashLog.error("Exception occurrend during sendUdpDatagram(..). Error message : " + e.getMessage());
        }
    }
}
