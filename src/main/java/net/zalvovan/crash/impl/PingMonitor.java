/*
 * Measures round-trip times to a host by running the system ping binary pingCount times on a
 * background thread, one echo per run. Each attempt becomes a serialized TimedSample carrying the
 * time, the current network type and a timestamp, and is optionally logged. The samples are stored
 * on the shared PingReport as breadcrumbs in attempt order, and the callback then receives that
 * report. A time of -1 marks a run with no time in its output, and -2 marks an attempt skipped
 * while disconnected.
 */
package net.zalvovan.crash.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvovan.crash.impl.CrashReportData.PingReport;
import net.zalvovan.crash.impl.CrashReportData.TimedSample;

class PingMonitor {
    /**
     * For a reply line such as "64 bytes from host: icmp_seq=1 ttl=57 time=12.3 ms", the lazy
     * group makes timePattern match "time=12.3 ms", and numberPattern then picks "12.3" out of it,
     * giving 12.3f.
     */
    private static final Pattern timePattern = Pattern.compile("time=(.*?ms)", Pattern.CASE_INSENSITIVE);
    private static final Pattern numberPattern = Pattern.compile("[+-]?([0-9]*[.])?[0-9]+");
    private CrashReportComponent networkState;
    private boolean logEnabled;
    private PingReport report;
    private String host;
    private int pingCount;

    PingMonitor(CrashReportComponent state, boolean isLogging, PingReport report, String host, int count) {
        this.networkState = state;
        this.logEnabled = isLogging;
        this.report = report;
        this.host = host;
        this.pingCount = count;
    }

    /**
     * When the binary is missing or not executable, no thread is started and the callback is never
     * called.
     */
    void startPing(PingCallback callback) {
        File mSysBinPing = new File("/system/bin/ping");
        if (mSysBinPing.exists() && mSysBinPing.canExecute()) {
            new PingThread(callback).start();
        }
    }

    interface PingCallback {
        void onPingComplete(PingReport report);
    }

    private class PingThread extends Thread {
        private PingCallback callback;

        PingThread(PingCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            List<byte[]> pingDataList = new ArrayList<>();
            try {
                // The network type is checked before every attempt, so a connection dropping
                // halfway through yields -2 samples only for the remaining attempts.
                for(int i = 0; i < pingCount; i++) {
                    if(!networkState.getNetworkType().equals("disconnected")) {
                        ProcessBuilder processBuilder = new ProcessBuilder("/system/bin/ping", "-c", "1", host);
                        // Error output is merged into standard output, so failure messages are
                        // scanned for a time value too.
                        Process process = processBuilder.redirectErrorStream(true).start();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);
                        String stdOut;
                        boolean isExistsTime = false;
                        try {
                            while((stdOut = reader.readLine()) != null) {
                                Matcher timeMatcher = timePattern.matcher(stdOut);
                                if(timeMatcher.find()) {
                                    String time = timeMatcher.group();
                                    Matcher numberMatcher = numberPattern.matcher(time);
                                    if(numberMatcher.find()) {
                                        time = numberMatcher.group();
                                        try {
                                            float timeTaken = Float.parseFloat(time);
                                            TimedSample sample = new TimedSample(timeTaken, networkState.getNetworkType(), SystemInfo.estimateCurrentTime(), logEnabled);
                                            byte[] bytes = sample.toBytes();
                                            if(logEnabled) {
                                                FlatbuffersUtils.logData(FlatbuffersUtils.FlatbuffersLogType.PING_LOG_DATA, bytes);
                                            }
                                            pingDataList.add(bytes);
                                        } catch (NumberFormatException ignore) {
                                        }
                                        // Any output line that contained a number after "time="
                                        // counts as a timed reply, which stops the -1 sample below
                                        // from being added.
                                        isExistsTime = true;
                                    }
                                }
                            }
                        } finally {
                            // The nested finally makes the process destroyed even when closing the
                            // reader throws.
                            try {
                                reader.close();
                            } finally {
                                process.destroy();
                            }
                        }
                        // No timed line, as with an unreachable host or an unresolved name, still
                        // yields one sample, so every completed run leaves a trace.
                        if(!isExistsTime) {
                            TimedSample sample = new TimedSample(-1f, networkState.getNetworkType(), SystemInfo.estimateCurrentTime(), logEnabled);
                            byte[] bytes = sample.toBytes();
                            if(logEnabled) {
                                FlatbuffersUtils.logData(FlatbuffersUtils.FlatbuffersLogType.PING_LOG_DATA, bytes);
                            }
                            pingDataList.add(bytes);
                        }
                    } else {
                        TimedSample sample = new TimedSample(-2f, networkState.getNetworkType(), SystemInfo.estimateCurrentTime(), logEnabled);
                        byte[] bytes = sample.toBytes();
                        if(logEnabled) {
                            FlatbuffersUtils.logData(FlatbuffersUtils.FlatbuffersLogType.PING_LOG_DATA, bytes);
                        }
                        pingDataList.add(bytes);
                    }
                }
            } catch (IOException e) {
                // An IOException, for example from starting the process, ends the remaining
                // attempts; the samples gathered so far are still stored and reported below.
                CrashLog.error("IO exception occurred. Exception message : " + e.getMessage());
            }
            report.setBreadcrumbs(pingDataList);
            callback.onPingComplete(report);
        }
    }
}
