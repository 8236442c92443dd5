/*
 * Builds, stores and uploads crash, event, app-load, network, ping, httpstat and MetaInfo reports,
 * taking URLs and identity from the settings component and recent events from the breadcrumb
 * store. initialize must run first. It clears old load files and creates the app-load, crash and
 * network report objects. It then sends network logs left by earlier runs, console files and the
 * app-load report, and only then marks the component enabled. Each network event is written to its
 * own file, and scheduleUpload batches these files into one network report. The app-load response
 * handler can start console tracking, ping and httpstat checks, and sets retryPending so that
 * sendSavedAppLoad can resend the stored copy.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the context and enabled state inherited from ComponentBase. Most package methods check
 * isEnabled, which initialize sets true only after the report objects exist.
 */
class LogHandlerComponent extends ComponentBase {

    private CrashReportComponent settings = null;
    private CrashReportNDKSupport ndkSupport = null;
    private BreadcrumbComponent breadcrumbStore = null;
    /**
     * Set only when an app-load response asks for console tracking; stays null otherwise.
     */
    private ConsoleMonitoringComponent consoleTracker = null;
    /**
     * Suffix for network log file names. It grows by one per saved event for this instance's
     * lifetime, so events under one start time T get distinct files, e.g. T.000 and T.001.
     */
    private AtomicInteger fileSequence = new AtomicInteger();
    /**
     * True while a delayed network upload is scheduled or a network report awaits its response. It
     * is cleared by the network response callback and by the early exits in sendNetworkLogs,
     * sendNetworkLog's URL check and sendSavedAppLoad.
     */
    private AtomicBoolean sending = new AtomicBoolean(false);

    // For Log Data
    private CrashReportData.ReportRequest networkLog;
    /**
     * Created in initialize; its bytes are gzipped, saved under load/ and posted by sendAppLoad.
     */
    private CrashReportData.AppStateReport appLoadLog;
    /**
     * Created in initialize and refilled by buildCrashLog for each crash; setSession updates its
     * user key.
     */
    private CrashReportData.CrashReport crashLog;

    // MetaInfo 전송 실패 시 재시도용 timer
    Timer retryTimer;

    // 재전송 관련
    private boolean retryPending = false;
    /**
     * Milliseconds to wait before the next network batch, taken from the server's numeric
     * Retry-When header given in seconds; 0 means batch at once.
     */
    private long retryDelay = 0;
    /**
     * Read by MetaInfoRetryCallback, which starts no retry timer when this is 0.
     */
    int maxRetryCount = 5;


    /**
     * Handles responses to app-load uploads, both the first send and sendSavedAppLoad. It applies
     * server directives from the headers and body, then records whether the app-load must be
     * resent.
     */
    private HttpAsyncTask2.ResponseCallback responseHandler = new HttpAsyncTask2.ResponseCallback() {
        @Override
        public void onResponse(CallResult result, Map<String, List<String>> headers, String response) {
            // Only the first Retry-When value is read. A lower-cased "never" sets the NETWORK
            // report flag, after which isNetworkBlocked returns false and network events are no
            // longer saved or sent.
            if (headers != null && headers.get("Retry-When") != null) {
                String retryWhen = headers.get("Retry-When").get(0);
                if (!TextUtils.isEmpty(retryWhen) && retryWhen.toLowerCase(Locale.getDefault()).equals("never")) {
                    settings.setReportTypeEnabled(ReportType.NETWORK, true);
                }
            }

            // Console tracking starts only on API 14 or later, and only when the config holds the
            // matching console_udp host or console_file URL. Each start replaces the
            // consoleTracker reference that stopConsole flushes.
            if (headers != null && headers.get("Console-Tracking") != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                String consoleTracking = headers.get("Console-Tracking").get(0);

                if (!TextUtils.isEmpty(consoleTracking)) {
                    if (consoleTracking.equals("realtime")) {
                        String consoleUdpHost = settings.getConfigValue("console_udp", null);
                        if (!TextUtils.isEmpty(consoleUdpHost)) {
                            consoleTracker = new ConsoleMonitoringComponent(context, settings, ConsoleWatchDog.LogMode.REALTIME, consoleUdpHost);
                            consoleTracker.start();
                        }
                    }

                    if (consoleTracking.equals("file")) {
                        String consoleFileUrl = settings.getConfigValue("console_file", null);
                        if (!TextUtils.isEmpty(consoleFileUrl)) {
                            // File mode takes no host; its stored files are posted by
                            // sendConsoleFiles, which runs during initialize.
                            consoleTracker = new ConsoleMonitoringComponent(context, settings, ConsoleWatchDog.LogMode.FILE, null);
                            consoleTracker.start();
                        }
                    }

                }
            }

            if (!TextUtils.isEmpty(response)) {
                try {
                    // Parse JSON response, get the ping hosts, then do the ping monitoring
                    JSONObject jsonObj = new JSONObject(response);

                    JSONArray jsonPingHost = jsonObj.optJSONArray("pingHosts");
                    // pingCount defaults to -1 when absent, so pings run only when the body lists
                    // hosts and gives a positive count. For example,
                    // {"pingHosts":["a"],"pingCount":3} starts one monitor with count 3.
                    int pingCount = jsonObj.optInt("pingCount", -1);
                    if (jsonPingHost != null && pingCount > 0) {
                        for (int i = 0; i < jsonPingHost.length(); i++) {
                            final String host = jsonPingHost.optString(i, "");
                            if (!TextUtils.isEmpty(host)) {
                                // One report and one monitor per non-empty host; each finished
                                // report is posted by sendPing.
                                CrashReportData.PingReport pingReport = new CrashReportData.PingReport(context, settings, host, ndkSupport.isFlatbuffers());
                                PingMonitor pingMonitor = new PingMonitor(settings, ndkSupport.isFlatbuffers(), pingReport, host, pingCount);
                                pingMonitor.startPing(new PingMonitor.PingCallback() {
                                    @Override
                                    public void onPingComplete(CrashReportData.PingReport report) {
                                        sendPing(report);
                                    }
                                });
                            }
                        }
                    }

                    JSONArray httpstatUrls = jsonObj.optJSONArray("httpstatUrls");
                    // optInt defaults to 0 here, so a missing count skips httpstat; the checks
                    // also need NDK httpstat support.
                    int httpstatCount = jsonObj.optInt("httpstatCount");
                    if (httpstatUrls != null && httpstatCount > 0) {
                        if (ndkSupport.isHttpstatEnabled()) {
                            for (int i = 0; i < httpstatUrls.length(); i++) {
                                final String url = httpstatUrls.optString(i, "");
                                if (!TextUtils.isEmpty(url)) {
                                    CrashReportData.HttpStatReport httpstatReport = new CrashReportData.HttpStatReport(context, settings, url, ndkSupport.isFlatbuffers());
                                    HttpstatChecker httpstatChecker = new HttpstatChecker(settings, ndkSupport.isFlatbuffers(), httpstatReport, url, httpstatCount);
                                    httpstatChecker.start(new HttpstatChecker.HttpstatListener() {
                                        @Override
                                        public void onHttpstatComplete(CrashReportData.HttpStatReport report) {
                                            sendHttpstat(report);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (JSONException jsonErr) {
                    // Nothing to do
                }
            }

            // A malformed body does not skip this step. A non-zero result code marks the app-load
            // for resend by sendSavedAppLoad, while 0 deletes the saved load files.
            if (result.getCode() != 0) {
                retryPending = true;
            } else {
                retryPending = false;
                clearLoadFiles();
            }
        }
    };

    /**
     * Rejects a null context or support, and any config or breadcrumb store that ReflectionUtils
     * reports as not enabled. The report objects are created in initialize, not here.
     */
    LogHandlerComponent(Context context,
                        CrashReportComponent config,
                        CrashReportNDKSupport support,
                        BreadcrumbComponent breadcrumbsStore) throws Exception {
        if (context == null
                || !ReflectionUtils.isComponentEnabled(config)
                || support == null
                || !ReflectionUtils.isComponentEnabled(breadcrumbsStore)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.settings = config;
        this.ndkSupport = support;
        this.breadcrumbStore = breadcrumbsStore;
    }

    // Stack 정보 수집
    // NDK인 경우에는 모든 Thread의 Stack 정보를, 그 외에는 예외의 Stack 정보와 모든 Thread의 Stack 정보를 수집
    private String buildStackTrace(CrashCause cause, Throwable e) {
        // Threads are numbered from 1 across the whole dump.
        int threadCount = 1;
        StringBuilder stringBuilder;
        String stackTrace = "";
        // NDK crashes get only a dump of every live thread: "Thread n:", a name and state line,
        // one line per frame, then a blank line, e.g. "Thread 1:\nThread Name : main / Thread
        // state : RUNNABLE\n...". A non-NDK call with a null e or an empty stack returns "".
        if (CrashCause.NDK.equals(cause)) {
            stringBuilder = new StringBuilder();
            Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
            if (allStackTraces != null) {
                for (Map.Entry<Thread ,StackTraceElement[]> entry : allStackTraces.entrySet()) {
                    Thread thread = entry.getKey();
                    String nowThread = "Thread " + threadCount++ + ":\n";
                    stringBuilder.append(nowThread);
                    String threadInfo = "Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n";
                    stringBuilder.append(threadInfo);
                    // Frames come from a fresh getStackTrace call on each thread.
                    StackTraceElement[] value = thread.getStackTrace();
                    for (final StackTraceElement stackTraceElement : value) {
                        String stack = stackTraceElement.toString() + "\n";
                        stringBuilder.append(stack);
                    }
                    stringBuilder.append("\n");
                }
            }
            stackTrace = stringBuilder.toString();
        } else if (e != null && e.getStackTrace().length != 0) {
            // printStackTrace 메소드로부터 StackTrace 정보를 가져옴
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            Throwable sub = e;

            // Prints e and then each cause in turn, each with printStackTrace, into one buffer.
            while (sub != null) {
                sub.printStackTrace(printWriter);
                sub = sub.getCause();
            }

            String exceptionStackTrace = stringWriter.toString();
            printWriter.close();

            stringBuilder = new StringBuilder();
            stringBuilder.append(exceptionStackTrace);
            Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
            if (allStackTraces != null) {
                // The exception text is followed by a blank line and the same all-thread dump used
                // for NDK.
                stringBuilder.append("\n");
                for (Map.Entry<Thread ,StackTraceElement[]> entry : allStackTraces.entrySet()) {
                    Thread thread = entry.getKey();
                    String nowThread = "Thread " + threadCount++ + ":\n";
                    stringBuilder.append(nowThread);
                    String threadInfo = "Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n";
                    stringBuilder.append(threadInfo);
                    StackTraceElement[] value = thread.getStackTrace();
                    for (final StackTraceElement stackTraceElement : value) {
                        String stack = stackTraceElement.toString() + "\n";
                        stringBuilder.append(stack);
                    }
                    stringBuilder.append("\n");
                }
            }

            stackTrace = stringBuilder.toString();
        }
        return stackTrace;
    }

    /**
     * Posts a finished ping report to the PING URL, gzipped as flatbuffer or JSON according to NDK
     * support. The response is ignored and nothing is retried.
     */
    private void sendPing(CrashReportData.PingReport pingReport) {
        if (pingReport == null) {
            return;
        }

        final String url = ReflectionUtils.isComponentEnabled(settings) ? settings.getUrlForType(ReportType.PING) : "";
        if (TextUtils.isEmpty(url)) {
            CrashLog.error("Invalid Ping URL. Do nothing.");
            return;
        }

        final HttpAsyncTask2.ResponseCallback callback = new HttpAsyncTask2.ResponseCallback() {
            @Override
            public void onResponse(CallResult result, Map<String, List<String>> headers, String body) {
                // No Implemented
            }
        };

        ReportHeaders.Builder builder = new ReportHeaders.Builder();
        builder.setGameCode(pingReport.getGameCd());
        builder.setSessionKey(pingReport.getSessionKey());
        builder.setAppVersion(pingReport.getAppVersion());
        byte[] content;

        if (ndkSupport.isFlatbuffers()) {
            builder.setFormat(ReportHeaders.ContentFormat.FlatbuffersV3);
            content = SystemInfo.compressGzip(pingReport.toFlatbuffer());
        } else {
            builder.setFormat(ReportHeaders.ContentFormat.Json);
            content = SystemInfo.compressGzip(pingReport.toJsonBytes());
        }
        ConsoleLogSender.sendBytes(url, "POST", content, builder.build().getHeaders(ReportHeaders.LogType.CommonLog), callback);
    }
    /**
     * Posts one network report holding the batched event records. fromSettings chooses where the
     * game code, session key and app version headers come from: the current settings for this
     * run's batch, or the report object for a batch rebuilt from an earlier run. Flatbuffers
     * format needs both NDK flatbuffer support and fb, which callers derive from the file names.
     */
    private void sendNetworkLog(boolean fb, CrashReportData.ReportRequest networkLog, boolean fromSettings) {
        // Network reports go out only while the NETWORK report flag is false.
        if (!isNetworkBlocked()) {
            return;
        }

        final String url = ReflectionUtils.isComponentEnabled(settings) ? settings.getUrlForType(ReportType.NETWORK) : "";
        if (TextUtils.isEmpty(url)) {
            sending.set(false);
            CrashLog.error("Invalid LatencyURL. Do nothing.");
            return;
        }

        final HttpAsyncTask2.ResponseCallback callback = new HttpAsyncTask2.ResponseCallback() {
            @Override
            public void onResponse(CallResult result, Map<String, List<String>> headers, String body) {
                // A numeric Retry-When gives seconds until the next batch, e.g. "30" sets
                // retryDelay to 30000 ms for scheduleUpload. A non-number resets it to 0, and
                // "never" sets the NETWORK flag, which stops later saves and sends.
                if (headers != null && headers.get("Retry-When") != null) {
                    String retryWhen = headers.get("Retry-When").get(0);
                    if (!TextUtils.isEmpty(retryWhen)) {
                        if (retryWhen.toLowerCase(Locale.getDefault()).equals("never")) {
                            // remove Network Report type
                            settings.setReportTypeEnabled(ReportType.NETWORK, true);
                        } else {
                            try {
                                retryDelay = Long.parseLong(retryWhen) * 1000;
                            } catch (NumberFormatException exception) {
                                retryDelay = 0;
                            }
                        }
                    }
                }
                // Clearing sending lets the next scheduleUpload arm a delayed timer again.
                sending.set(false);
            }
        };

        ReportHeaders.Builder builder = new ReportHeaders.Builder();
        if (fromSettings) {
            builder.setGameCode(settings.getAppId());
            builder.setSessionKey(settings.getReportId());
            builder.setAppVersion(settings.getAppVersion());
        } else {
            builder.setGameCode(networkLog.getGameCd());
            builder.setSessionKey(networkLog.getSessionKey());
            builder.setAppVersion(networkLog.getAppVersion());
        }
        byte[] content;
        if (ndkSupport.isFlatbuffers() && fb) {
            builder.setFormat(ReportHeaders.ContentFormat.FlatbuffersV3);
            content = SystemInfo.compressGzip(networkLog.toFlatbuffer());
        } else {
            builder.setFormat(ReportHeaders.ContentFormat.Json);
            content = SystemInfo.compressGzip(networkLog.toJsonBytes());
        }
        ConsoleLogSender.sendBytes(url, "POST", content, builder.build().getHeaders(ReportHeaders.LogType.CommonLog), callback);
    }

    /**
     * Writes the gzipped app-load bytes to load/, named by the start time, with ".fbs" appended
     * for flatbuffers; sendSavedAppLoad later reads that suffix to pick the format header.
     */
    private void saveLoadFile(boolean fb, byte[] loadData) throws IOException {
        if (loadData == null || loadData.length < 0) {
            return;
        }
        final String nowTime = getStartTime();
        File file;
        if (fb) {
            file = new File(context.getFilesDir(), "/nmscrash//load/" + nowTime + ".fbs");
        } else {
            file = new File(context.getFilesDir(), "/nmscrash//load/" + nowTime);
        }
        CrashFileUtils.writeFile(loadData, file);
    }

    /**
     * Ignores each delete result; a null array does nothing.
     */
    private void deleteFiles(File[] deleteFiles) {
        if (deleteFiles != null) {
            for (File file : deleteFiles) {
                file.delete();
            }
        }
    }
    /**
     * Returns null when the network directory does not exist, as File.listFiles does for a
     * non-directory.
     */
    private File[] getNetworkFiles() {
        File networkFilePath = new File(context.getFilesDir(), "/nmscrash//network/");
        return networkFilePath.listFiles();
    }

    /**
     * True when the NETWORK report type is not enabled in settings; saving and sending network
     * logs proceed only in that state.
     */
    private boolean isNetworkBlocked() {
        return !settings.isReportTypeEnabled(ReportType.NETWORK);
    }
    /**
     * Deletes every saved app-load file. Runs during initialize before a new copy is written, and
     * after the server accepts an upload.
     */
    private void clearLoadFiles() {
        File loadFilePath = new File(context.getFilesDir(), "/nmscrash//load/");
        File[] loadFiles = loadFilePath.listFiles();
        if (loadFiles == null) {
            return;
        }
        for (File file : loadFiles) {
            file.delete();
        }
    }

    /**
     * Sends network records left by earlier runs, meaning files whose names lack the current start
     * time. They are batched into one report whose headers come from the network info that the
     * previous initialize saved in settings. The files are then deleted whether or not a report
     * was sent.
     */
    private void sendPendingNetworkLogs() {
        String nowTime = getStartTime();
        if (TextUtils.isEmpty(nowTime)) {
            return;
        }

        File networkFilePath = new File(context.getFilesDir(), "/nmscrash//network/");
        File[] networkFiles = networkFilePath.listFiles();
        if (networkFiles == null) {
            return;
        }
        ArrayList<byte[]> networkDataList = new ArrayList<>();

        List<File> targetFileList = new ArrayList<>();
        // A file belongs to an earlier run when its name does not contain the current start time
        // string.
        for (File file : networkFiles) {
            if (!file.getName().contains(nowTime)) {
                targetFileList.add(file);
            }
        }

        if (targetFileList.size() > 0) {
            File[] targetFileArray = targetFileList.toArray(new File[targetFileList.size()]);

            for (File file : targetFileArray) {
                byte[] readBytes = CrashFileUtils.readFileBytes(file);
                // Only bytes that pass the network-log flatbuffer check join the batch.
                if (FlatbuffersUtils.isValidFlatbuffer(FlatbuffersUtils.FlatbuffersLogType.NETWORK_LOG_DATA, readBytes)) {
                    networkDataList.add(readBytes);
                }
            }
            String previousNetworkInfo = settings.getPreviousNetworkInfo();
            if (!TextUtils.isEmpty(previousNetworkInfo)) {
                try {
                    CrashReportData.ReportRequest headerDataForSend = new CrashReportData.ReportRequest(settings, previousNetworkInfo);
                    headerDataForSend.withBreadcrumbs(networkDataList);
                    // The format follows the first old file's name: "fbs" in it selects
                    // flatbuffers.
                    sendNetworkLog(targetFileList.get(0).getName().contains("fbs"), headerDataForSend, false);
                } catch (JSONException jsonException) {
                    // Do Nothing
                }
            }

            deleteFiles(targetFileList.toArray(targetFileArray));
        }
    }

    /**
     * Sends the app-load report. Returns false without sending when the URL is empty, the report
     * has no bytes or saving fails.
     */
    private boolean sendAppLoad() {
        final String url = ReflectionUtils.isComponentEnabled(settings) ? settings.getUrlForType(ReportType.LOAD) : "";

        if (TextUtils.isEmpty(url)) {
            CrashLog.error("Invalid ApploadURL. Do nothing.");
            return false;
        }

        // An empty serialization returns before anything is saved or sent.
        byte[] contents = appLoadLog.toBytes();
        if (contents == null || contents.length <= 0) {
            return false;
        }
        byte[] compress = SystemInfo.compressGzip(contents);

        // The gzipped copy is saved before the send so that sendSavedAppLoad can replay a failed
        // upload byte for byte.
        try {
            saveLoadFile(ndkSupport.isFlatbuffers(), compress);
        } catch (IOException e) {
            CrashLog.error("Error to save ApploadLog");
            return false;
        }

        ReportHeaders.Builder headers = new ReportHeaders.Builder();
        headers.setGameCode(settings.getAppId());
        headers.setSessionKey(settings.getReportId());
        headers.setAppVersion(settings.getAppVersion());
        headers.setFormat(ndkSupport.isFlatbuffers() ? ReportHeaders.ContentFormat.FlatbuffersV3 : ReportHeaders.ContentFormat.Json);

        // responseHandler clears the saved copy on success or sets retryPending on failure.
        ConsoleLogSender.sendBytes(url, "POST", compress, headers.build().getHeaders(ReportHeaders.LogType.CommonLog), responseHandler);
        return true;
    }

    /**
     * Uploads stored console logs when console_file is configured. If console_current holds files,
     * every entry but the last in its listing is deleted, console_last is emptied, and that last
     * entry is moved there and posted. Otherwise the last entry of console_last is posted and the
     * rest deleted. The target is urlFormat + "/" + appId + "/android/" + deviceKey, e.g. "U"
     * becomes "U/<appId>/android/<deviceKey>".
     */
    private void sendConsoleFiles() {
        String urlFormat = settings.getConfigValue("console_file", null);
        if (TextUtils.isEmpty(urlFormat)) {
            return;
        }
        File consoleCurrentDir = new File(context.getFilesDir(), "/nmscrash//console_current/");
        File consoleLastDir = new File(context.getFilesDir(), "/nmscrash//console_last/");
        // listFiles gives null for a missing directory, which both branches test for.
        File[] currentFiles = consoleCurrentDir.listFiles();
        File[] lastFiles = consoleLastDir.listFiles();

        if (currentFiles != null && currentFiles.length > 0) {
            if (currentFiles.length > 1) {
                for (int i = 0; i < currentFiles.length - 1; i++) {
                    CrashFileUtils.deleteFile(currentFiles[i]);
                }
            }
            // Last 디렉토리에 파일이 있다면 삭제
            if (lastFiles != null && lastFiles.length > 0) {
                for (final File lastFile : lastFiles) {
                    CrashFileUtils.deleteFile(lastFile);
                }
            }

            // Current에 있는 파일을 이동하고 전송
            File recentFile = currentFiles[currentFiles.length - 1];
            File goFile = new File(context.getFilesDir(), "/nmscrash//console_last/" + recentFile.getName());
            recentFile.renameTo(goFile);
            ConsoleLogSender.postGzippedFile(urlFormat + "/" + settings.getAppId() + "/android/" + settings.getDeviceKey() + "", goFile);
        } else if (lastFiles != null && lastFiles.length > 0) {
            if (lastFiles.length > 1) {
                for (int i = 0; i < lastFiles.length - 1; i++) {
                    CrashFileUtils.deleteFile(lastFiles[i]);
                }
            }
            // Last에 파일이 있다면 보냄
            File recentFile = lastFiles[lastFiles.length - 1];
            ConsoleLogSender.postGzippedFile(urlFormat + "/" + settings.getAppId() + "/android/" + settings.getDeviceKey() + "", recentFile);

        }
    }

    /**
     * Batches saved network events once at least networklog_count files exist (default 1); a
     * non-numeric setting throws NumberFormatException out of this method. It is synchronized on
     * this component like saveNetworkEvent, so a batch on the timer thread waits while an event is
     * being saved.
     */
    private synchronized void sendNetworkLogs() {
        int networkLogCount = Integer.parseInt(settings.getConfigValue("networklog_count", "1"));
        File[] networkFiles = getNetworkFiles();

        // Too few files leaves them for a later event and clears sending.
        if (networkFiles == null || networkFiles.length < networkLogCount) {
            sending.set(false);
            return;
        }

        final String url = ReflectionUtils.isComponentEnabled(settings) ? settings.getUrlForType(ReportType.NETWORK) : "";
        if (TextUtils.isEmpty(url)) {
            sending.set(false);
            CrashLog.error("Invalid LatencyURL. Do nothing.");
            return;
        }

        ArrayList<byte[]> networkDataList = new ArrayList<>();
        // Reads the first networkLogCount entries of the listing in reverse order, e.g. with count
        // 3 it reads indexes 2, 1, 0; File.listFiles guarantees no particular order.
        int idx = networkLogCount - 1;
        for (int i = 0; i < networkLogCount; i++) {
            byte[] readBytes = CrashFileUtils.readFileBytes(networkFiles[idx - i]);

            // The first entry's name decides the format for every file. Flatbuffer files must also
            // pass validation, while JSON files are added unchecked.
            if (networkFiles[0].getName().contains("fbs")) {
                if (FlatbuffersUtils.isValidFlatbuffer(FlatbuffersUtils.FlatbuffersLogType.NETWORK_LOG_DATA, readBytes)) {
                    networkDataList.add(readBytes);
                }
            } else {
                networkDataList.add(CrashFileUtils.readFileBytes(networkFiles[idx - i]));
            }
        }
        // All listed files are deleted, including any beyond networkLogCount and any that failed
        // validation.
        deleteFiles(networkFiles);

        if (networkDataList.size() != 0) {
            // Attaches the batch to the networkLog object created in initialize and sends it with
            // headers from the current settings.
            networkLog.withBreadcrumbs(networkDataList);

            sendNetworkLog(networkFiles[0].getName().contains("fbs"), networkLog, true);
        }
    }

    /**
     * Arms a one-shot timer of retryDelay ms when no upload is pending and the server asked for a
     * delay, marking sending true. Otherwise it batches at once on the calling thread, so while
     * sending is true each further event triggers an immediate sendNetworkLogs attempt.
     */
    private void scheduleUpload() {
        final TimerTask sendLogTask = new TimerTask() {
            public void run() {
                sendNetworkLogs();
            }
        };

        if (!sending.get() && retryDelay != 0) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    try {
                        sendLogTask.run();
                    } finally {
                        // Cancelling in finally ends the timer thread even if the upload throws.
                        timer.cancel();
                    }
                }
            }, retryDelay);
            sending.set(true);
        } else {
            sendNetworkLogs();
        }
    }

    /**
     * The null checks cover calls made before initialize has created the report objects.
     */
    public void setSession(String sessionKey) {
        if (networkLog != null) {
            networkLog.setUserKey(sessionKey);
        }

        if (crashLog != null) {
            crashLog.setUserKey(sessionKey);
        }
    }

    /**
     * Records a request seen by the caller. Latency is the timestamp difference cast to int, e.g.
     * 1000 and 1450 give 450, and sent becomes the request volume.
     */
    void logNetworkRequest(String method, URL url, int responseCode, long requestTimestamp, long responseTimestamp, int sent, Exception exc) {
        if (!this.isEnabled()) {
            CrashLog.error("LogHandlerComponent is not available.");
            return;
        }
        String protocol = url.getProtocol();
        String host = url.getHost();
        String uri = url.getPath();
        String query = url.getQuery();

        // This will call the saveNetworkEvent method; the size received is not known here (-1).
        saveNetworkEvent(protocol, host, uri, query, method, responseCode, (int) (responseTimestamp - requestTimestamp), sent, -1, exc, "", "", settings.getNetworkType());
    }

    /**
     * Posts a finished httpstat report to the HTTPSTAT URL in the NDK-selected format; the
     * response is ignored.
     */
    void sendHttpstat(CrashReportData.HttpStatReport httpstatReport) {
        if (httpstatReport == null) {
            return;
        }

        final String httpstatUrl = ReflectionUtils.isComponentEnabled(settings) ? settings.getUrlForType(ReportType.HTTPSTAT) : "";
        if (TextUtils.isEmpty(httpstatUrl)) {
            CrashLog.error("Invalid Httpstat URL. Do nothing.");
            return;
        }

        final HttpAsyncTask2.ResponseCallback callback = new HttpAsyncTask2.ResponseCallback() {
            @Override
            public void onResponse(CallResult result, Map<String, List<String>> headers, String body) {
                // No Implemented
            }
        };

        ReportHeaders.Builder builder = new ReportHeaders.Builder();
        builder.setGameCode(httpstatReport.getGameCd());
        builder.setSessionKey(httpstatReport.getSessionKey());
        builder.setAppVersion(httpstatReport.getAppVersion());
        byte[] content;

        if (ndkSupport.isFlatbuffers()) {
            builder.setFormat(ReportHeaders.ContentFormat.FlatbuffersV3);
            content = SystemInfo.compressGzip(httpstatReport.toFlatbuffer());
        } else {
            builder.setFormat(ReportHeaders.ContentFormat.Json);
            content = SystemInfo.compressGzip(httpstatReport.toJsonBytes());
        }
        ConsoleLogSender.sendBytes(httpstatUrl, "POST", content, builder.build().getHeaders(ReportHeaders.LogType.CommonLog), callback);
    }

    /**
     * Posts context metadata with game code and session key but no app version header;
     * MetaInfoRetryCallback handles failures by starting a 10-second retry timer on this
     * component.
     */
    void sendMetaInfo(CrashReportData.ContextLog contextLog) {
        if (contextLog == null) {
            return;
        }

        final String metaInfoUrl = ReflectionUtils.isComponentEnabled(settings) ? settings.getUrlForType(ReportType.METAINFO) : "";
        if (TextUtils.isEmpty(metaInfoUrl)) {
            CrashLog.error("Invalid MetaInfo URL. Do nothing.");
            return;
        }

        final HttpAsyncTask2.ResponseCallback callback = new MetaInfoRetryCallback(this, contextLog);

        ReportHeaders.Builder builder = new ReportHeaders.Builder();
        builder.setGameCode(contextLog.getGameCd());
        builder.setSessionKey(contextLog.getSessionKey());
        byte[] content;

        if (ndkSupport.isFlatbuffers()) {
            builder.setFormat(ReportHeaders.ContentFormat.FlatbuffersV3);
            content = SystemInfo.compressGzip(contextLog.toFlatbuffer());
        } else {
            builder.setFormat(ReportHeaders.ContentFormat.Json);
            content = SystemInfo.compressGzip(contextLog.toJsonBytes());
        }
        ConsoleLogSender.sendBytes(metaInfoUrl, "POST", content, builder.build().getHeaders(ReportHeaders.LogType.CommonLog), callback);
    }

    /**
     * Saves one network event as its own file, then calls scheduleUpload; returns true only when
     * the file was written. Events are dropped when the component is disabled, the NETWORK flag is
     * set, latency is 30000 or more, the start time is empty or the record serializes to nothing.
     */
    synchronized boolean saveNetworkEvent(String protocol, String host, String uri, String query, String method, int responseCode, int latency, long requestVolume, long responseVolume, Exception exc, String target, String tag, String networkType) {
        if (!isEnabled()) {
            CrashLog.error("LogHandlerComponent is not available.");
            return false;
        }

        if (!isNetworkBlocked()) {
            return false;
        }

        if (latency >= 30000) {
            // RTT가 30000 이상인 경우 보내지 않음
            return false;
        }

        // 로그 저장하고 보냄
        final String nowTime = getStartTime();
        if (TextUtils.isEmpty(nowTime)) {
            return false;
        }

        // With an exception, the response code becomes the code mapped to the exception's
        // canonical class name in NetworkData.exceptionCodes, or 1 when none is mapped.
        if (exc != null) {
            Integer code = NetworkData.exceptionCodes.get(exc.getClass().getCanonicalName());
            responseCode = (code != null) ? code : 1;
        }

        byte[] networkLogData;
        // The query stays on the uri, e.g. "/a" and "x=1" give "/a?x=1".
        uri = (query == null) ? uri : uri + "?" + query;
        CrashReportData.NetworkLogData networkLogForSave = new CrashReportData.NetworkLogData(protocol, host, uri, method, responseCode, "", latency, requestVolume, responseVolume, networkType, SystemInfo.estimateCurrentTime(), target, tag, ndkSupport.isFlatbuffers());
        // The same record is also left as a network breadcrumb when the store is enabled.
        if (ReflectionUtils.isComponentEnabled(breadcrumbStore)) {
            breadcrumbStore.leaveBreadcrumb(null, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_NETWORK_EVENT, networkLogForSave);
        }
        networkLogData = networkLogForSave.toBytes();

        // A record that serializes to nothing is not saved, though it was already left as a
        // breadcrumb.
        if (networkLogData == null || networkLogData.length <= 0) {
            return false;
        }
        File saveFile;
        if (ndkSupport.isFlatbuffers()) {
            // Names are the start time, an optional ".fbs", then the sequence padded to at least
            // three digits, e.g. T.fbs.007. sendNetworkLogs looks for "fbs" in these names, and
            // sendPendingNetworkLogs matches T.
            saveFile = new File(context.getFilesDir(), "/nmscrash//network/" + nowTime + ".fbs" + "." + String.format("%03d", fileSequence.getAndIncrement()));
        } else {
            saveFile = new File(context.getFilesDir(), "/nmscrash//network/" + nowTime + "." + String.format("%03d", fileSequence.getAndIncrement()));
        }

        try {
            CrashFileUtils.writeFile(networkLogData, saveFile);

            scheduleUpload();

            return true;
        } catch (IOException e) {
            CrashLog.error("Error to save networkLogData!");
        }

        return false;
    }

    /**
     * Fills the shared crashLog with device state and crash details, then serializes it: fb
     * selects toJsonBytesV2, otherwise toBytes. Returns an empty array when the component is
     * disabled.
     */
    byte[] buildCrashLog(boolean fb, Context context, CrashCause cause, long occurTime, Throwable exc, String message, int typeCode, String facility, String appVersion, String gameCd, String userKey, int sdk, String nativeReason) {
        if (!isEnabled()) {
            CrashLog.error("LogHandlerComponent is not available.");
            return new byte[0];
        }

        final int logLineLimit = settings.getLogcatLineLimit();
        String logcatCache = "";

        // Logcat is read only with a positive line limit, API 16 or later, and logcat reporting
        // switched on in config or settings.
        if (logLineLimit > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && (settings.getConfig().getLogcatLogReporting() || settings.isLogcatLogging())) {
            logcatCache = SystemInfo.readLogcat(logLineLimit);
        }

        long memoryTotal = SystemInfo.getTotalMemory(context);
        long memoryAvail = SystemInfo.getAvailableMemory(context);

        long javaHeapTotal = SystemInfo.getMaxHeapMemory();
        long javaHeapAvail = SystemInfo.getFreeHeapMemory();

        // Internal
        long internalStorageTotal = SystemInfo.getTotalMegabytes(false, "");
        long internalStorageAvail = SystemInfo.getAvailableMegabytes(false, "");

        // External
        String externalDir = "";
        long externalStorageTotal = -1;
        long externalStorageAvail = -1;

        // From API 19, external storage is measured only when an SD card path is found; otherwise
        // both sizes stay -1. Older versions query with an empty path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            externalDir = SystemInfo.getSdCardPath(context);
            if (!TextUtils.isEmpty(externalDir)) {
                externalStorageTotal = SystemInfo.getTotalMegabytes(true, externalDir);
                externalStorageAvail = SystemInfo.getAvailableMegabytes(true, externalDir);
            }
        } else {
            externalDir = "";
            externalStorageTotal = SystemInfo.getTotalMegabytes(true, externalDir);
            externalStorageAvail = SystemInfo.getAvailableMegabytes(true, externalDir);
        }

        long nativeTotal = Debug.getNativeHeapSize();
        long nativeUsed = Debug.getNativeHeapAllocatedSize();
        // Free native heap is derived, e.g. 64 MB total with 40 MB allocated gives 24 MB.
        long nativeFree = nativeTotal - nativeUsed;

        String mccmnc = settings.getMccMnc();
        int batteryLevel = SystemInfo.getBatteryLevel(context);
        int currentOrientation = SystemInfo.getOrientation(context);

        int errorCode = CrashCause.getCode(cause);
        String reason;
        String stacktrace;
        ArrayList<byte[]> breadcrumbs;

        // For causes other than CUSTOM and PLATFORM, the trace comes from exc, else from message,
        // else from a fresh dump (all threads for NDK, empty otherwise). NDK takes its reason from
        // nativeReason or "N/A", and the others extract it from the trace. CUSTOM and PLATFORM use
        // exc's message as the reason and message as the trace, so they need a non-null exc.
        if (!CrashCause.CUSTOM.equals(cause) && !CrashCause.PLATFORM.equals(cause)) {
            if (exc != null) {
                stacktrace = buildStackTrace(cause, exc);
            } else if (!TextUtils.isEmpty(message)) {
                stacktrace = message;
            } else {
                stacktrace = buildStackTrace(cause, null);
            }

            if (CrashCause.NDK.equals(cause)) {
                if (!TextUtils.isEmpty(nativeReason)) {
                    reason = nativeReason;
                } else {
                    reason = "N/A";
                }
            } else {
                reason = SystemInfo.extractCrashReason(stacktrace);
            }
        } else {
            reason = exc.getMessage();
            stacktrace = message;
        }

        breadcrumbs = new ArrayList<>();
        // These causes attach the current session's breadcrumbs, or an empty list when the store
        // is disabled. Every other cause, NDK among them, moves the current breadcrumbs to the
        // last-session store and reports none.
        if (CrashCause.ANR.equals(cause) ||
                CrashCause.JAVA_CHECKED.equals(cause) ||
                CrashCause.UNITY_CHECKED.equals(cause) ||
                CrashCause.UNITY_UNCHECKED.equals(cause) ||
                CrashCause.CUSTOM.equals(cause) ||
                CrashCause.PLATFORM.equals(cause)) {
            // 이 경우에는 Move를 호출하지 않고 현재 세션의 Breadcrumb만 가져옴
            breadcrumbs = ReflectionUtils.isComponentEnabled(breadcrumbStore) ? breadcrumbStore.loadBreadcrumbs(BreadcrumbComponent.BreadcrumbSource.CURRENT_SESSION_BREADCRUMB) : new ArrayList<byte[]>() {
            };
        } else {
            breadcrumbStore.moveCurrentToLast();
        }

        // An NDK crash with any typeCode other than -1 is reported as native out of memory.
        // Otherwise an OutOfMemoryError exc sets the VM out-of-memory code, and any other typeCode
        // passes through unchanged.
        if (CrashCause.NDK.equals(cause) && typeCode != -1) {
            typeCode = OutOfMemoryType.NATIVE_OUT_OF_MEMORY.code; // native out of memory
        } else if (exc != null && exc.getClass().getCanonicalName().equals("java.lang.OutOfMemoryError")) {
            typeCode = OutOfMemoryType.VM_OUT_OF_MEMORY.code; // vm out of memory
        }

        crashLog.update(occurTime, typeCode, errorCode, reason, stacktrace,
                facility, breadcrumbs,
                memoryAvail, memoryTotal, javaHeapTotal, javaHeapAvail,
                internalStorageTotal, internalStorageAvail, externalStorageTotal, externalStorageAvail,
                nativeTotal, nativeUsed, nativeFree,
                mccmnc, batteryLevel, currentOrientation,
                logcatCache, appVersion, gameCd, userKey, sdk);

        return fb ? crashLog.toJsonBytesV2() : crashLog.toBytes();
    }

    /**
     * Builds a summary record for an event. The level string must parse as an integer, e.g. "3"
     * gives code 3 and "warn" gives -1.
     */
    byte[] buildEventLog(boolean fb, String eventTypeString, String eventLevelString, long occurTime, String message) {
        if (!isEnabled()) {
            CrashLog.error("LogHandlerComponent is not available.");
            return new byte[0];
        }

        int eventCode = -1;
        int parsedCode = -1;
        boolean couldDetectCode = false;

        try {
            parsedCode = Integer.parseInt(eventLevelString);
            couldDetectCode = true;
        } catch (NumberFormatException e) {
            // Nothing to do
        }

        eventCode = couldDetectCode ? parsedCode : -1;

        CrashReportData.CrashSummary summary = new CrashReportData.CrashSummary(settings.getAppId(), eventTypeString, eventCode, occurTime, message, fb);

        return summary.toBytes();
    }

    /**
     * Flushes the console tracker started from an app-load response header; does nothing when none
     * was started.
     */
    void stopConsole() {
        if (!isEnabled()) {
            CrashLog.error("LogHandlerComponent is not available.");
            return;
        }
        if (consoleTracker != null) {
            consoleTracker.flushLog();
        }
    }

    /**
     * Resends the saved app-load copy only after responseHandler has set retryPending. The bytes
     * are already gzipped, and the format comes from the "fbs" suffix in the file name. Only the
     * first entry of the load listing is sent.
     */
    boolean sendSavedAppLoad() {
        if (!isEnabled()) {
            CrashLog.error("LogHandlerComponent is not available.");
            return false;
        }
        if (!retryPending) {
            return false;
        }

        final String url = ReflectionUtils.isComponentEnabled(settings) ? settings.getUrlForType(ReportType.LOAD) : "";

        if (TextUtils.isEmpty(url)) {
            CrashLog.error("Invalid ApploadURL. Do nothing.");
            sending.set(false);
            return false;
        }

        File loadDir = new File(context.getFilesDir(), "/nmscrash//load/");

        File[] loadFiles = loadDir.listFiles();
        if (loadFiles == null || loadFiles.length < 1) {
            return false;
        }

        File loadLog = loadFiles[0];
        byte[] loadBytes = CrashFileUtils.readFileBytes(loadLog);

        ReportHeaders.Builder headers = new ReportHeaders.Builder();
        headers.setGameCode(settings.getAppId());
        headers.setSessionKey(settings.getReportId());
        headers.setAppVersion(settings.getAppVersion());
        headers.setFormat(loadLog.getName().contains("fbs") ? ReportHeaders.ContentFormat.FlatbuffersV3 : ReportHeaders.ContentFormat.Json);

        ConsoleLogSender.sendBytes(url, "POST", loadBytes, headers.build().getHeaders(ReportHeaders.LogType.CommonLog), responseHandler);

        return true;
    }

    @Override
    public void disable() {
        // The isEnabled guards then reject later calls; saved files and report objects are left in
        // place.
        enabled.set(false);
    }

    /**
     * Runs once: a second call on an enabled component logs an error and disables it, and any
     * exception also disables it.
     */
    public void initialize() {
        try {
            if (!this.isEnabled()) {

                // Clear Old Loading log files
                clearLoadFiles();

                // Initialize the AppLoad log data object
                this.appLoadLog = new CrashReportData.AppStateReport(this.settings, this.ndkSupport.isFlatbuffers());
                // Initialize the Crash log data object
                this.crashLog = new CrashReportData.CrashReport(this.context, this.settings, this.ndkSupport.isFlatbuffers());
                // Initialize the Network log data object
                this.networkLog = new CrashReportData.ReportRequest(context, this.settings, this.ndkSupport.isFlatbuffers());

                // Old network files are sent before the current network info replaces the previous
                // one in settings, so their headers still describe the run that wrote them.
                sendPendingNetworkLogs();
                // 현재 Network Log 정보를 settings에 저장함
                this.settings.setPreviousNetworkInfo(this.networkLog.toJsonString());
                sendConsoleFiles();
                sendAppLoad();

                // Enabled is set last, so guarded methods see the report objects already created.
                this.enabled.set(true);

                CrashLog.info(LogHandlerComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
            } else {
                CrashLog.error("Exception occurred during BreadcrumbComponent initializing. Exception Message : " + "Already enabled component.");
                this.disable();
            }
        } catch (Exception e) {
            CrashLog.error("Exception occurred during LogHandlerComponent initializing. Exception Message : " + e.getMessage());
            this.disable();
        }
    }
}
