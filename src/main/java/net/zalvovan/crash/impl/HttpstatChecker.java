package net.zalvovan.crash.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Times count GET requests to one URL, one after another, as PingMonitor pings a host. Each check
 * gives one record: the network kind; the milliseconds of the DNS lookup, the connection, the wait
 * for the response, the body transfer and the whole check (-1 for a step not reached); the status
 * code, or the exception's class, as text; and the time of the check.
 */
class HttpstatChecker {
    private CrashReportComponent networkState;
    private boolean logEnabled;
    private CrashReportData.HttpStatReport report;
    private String url;
    private int count;

    HttpstatChecker(CrashReportComponent state, boolean isLogging, CrashReportData.HttpStatReport report, String url, int count) {
        this.networkState = state;
        this.logEnabled = isLogging;
        this.report = report;
        this.url = url;
        this.count = count;
    }

    interface HttpstatListener {
        void onHttpstatComplete(CrashReportData.HttpStatReport report);
    }

    void start(final HttpstatListener listener) {
        new Thread() {
            @Override
            public void run() {
                List<byte[]> statList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    byte[] bytes = check().toBytes();
                    if (logEnabled) {
                        FlatbuffersUtils.logData(FlatbuffersUtils.FlatbuffersLogType.HTTPSTAT_LOG_DATA, bytes);
                    }
                    statList.add(bytes);
                }
                report.setBreadcrumbs(statList);
                listener.onHttpstatComplete(report);
            }
        }.start();
    }

    private CrashReportData.NetworkStatRecord check() {
        long start = SystemInfo.estimateCurrentTime();
        int[] steps = {-1, -1, -1, -1};
        String text;
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            long t = System.nanoTime();
            InetAddress.getAllByName(target.getHost());
            steps[0] = millisSince(t);

            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            t = System.nanoTime();
            connection.connect();
            steps[1] = millisSince(t);

            t = System.nanoTime();
            int code = connection.getResponseCode();
            steps[2] = millisSince(t);

            t = System.nanoTime();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (body != null) {
                byte[] buffer = new byte[4096];
                while (body.read(buffer) > 0) {
                }
                body.close();
            }
            steps[3] = millisSince(t);
            text = String.valueOf(code);
        } catch (IOException e) {
            text = e.getClass().getName();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        int total = (int) (SystemInfo.estimateCurrentTime() - start);
        return new CrashReportData.NetworkStatRecord(networkState.getNetworkType(), steps[0], steps[1], steps[2], steps[3], total, text, start, logEnabled);
    }

    private static int millisSince(long nanoTime) {
        return (int) ((System.nanoTime() - nanoTime) / 1000000);
    }
}
