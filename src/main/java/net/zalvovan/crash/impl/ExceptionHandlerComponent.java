/*
 * Catches Java uncaught exceptions, native crashes, ANRs, handled exceptions and custom or
 * platform errors, and turns each into a report through the report builder. Each report is either
 * posted at once or stored under the app's nmscrash folder for a later pass. Unchecked Java and
 * native crashes are written to dump_current as "absent" files, with a summary saved in
 * preferences under the file name's first dot-separated piece. On the next enable() those files
 * are completed into full reports, cached retries in dump_cached are resent, and formatNow decides
 * whether to send directly or first ask the server for the user's agreement status.
 * sendCrashReports then walks dump_current and posts a full or a minimal report; its asynchronous
 * callbacks delete each file, move it to dump_cached or mark it ignored according to the result
 * code. handledExceptions and the crashing flag are shared across threads so that repeated reports
 * are dropped.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashContext;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles exception reporting into backend servers.
 * Must enable agreement checker.
 * This component is responsible for reading dumps in dump_current. It has several responsibilities.
 * 1. receive all of the exceptions.
 * 2. build reports from reporterBuilder.
 * 3. save crash reports in local device.
 * 4. request server to send reports.
 */
class ExceptionHandlerComponent extends ComponentBase implements Thread.UncaughtExceptionHandler {

    // already given exception.
    private Map<Integer, Long> recentCrashes = new LinkedHashMap<Integer, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Long> eldest) {
            // Evicts the oldest inserted entry once an insert pushes the size past 10, so the map
            // holds at most 10 keys. For example, the 11th distinct key removes the first one, and
            // that first key can then be reported again.
            return 10 < size();
        }
    };
    /**
     * All duplicate checks read and write through this synchronized view rather than through
     * recentCrashes. Keys are String.hashCode values of a message or causedBy text and values are
     * the time of the first report, so two different texts with equal hash codes count as one.
     */
    private Map<Integer, Long> handledExceptions
            = Collections.synchronizedMap(recentCrashes);

    /**
     * Holds the handler that was installed before enable() replaced it, captured at construction.
     * uncaughtException forwards to it so the platform's own crash handling still runs after the
     * report is saved.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Set by the first uncaughtException call and never reset in this class. It makes later
     * uncaught calls return early and makes handleAnrException skip ANR reports while a crash is
     * being handled.
     */
    private AtomicBoolean crashing;

    // dependencies for crash handling and report sending.
    private CrashReportComponent config;
    /**
     * Its isDumpEnabled() decides throughout whether reports are written and labelled as
     * flatbuffers v3 or as JSON.
     */
    private CrashReportNDKSupport ndkSupport;
    /**
     * Builds the report bytes. Every use is guarded by ReflectionUtils.isComponentEnabled, and an
     * empty array is used when the builder is not enabled, which callers treat as nothing to
     * report.
     */
    private LogHandlerComponent reportBuilder;
    private BreadcrumbComponent breadcrumbs;
    /**
     * Supplies the agreement status request and the popup; the user's answer comes back through
     * agreementListener.
     */
    private AgreementChecker agreementChecker;

    /**
     * At most one listener fires per crash: the context listener wins when both are set.
     */
    private CrashReporter.OnCrashListener onCrashListener;
    private CrashReporter.OnCrashWithContextListener onCrashWithContextListener;
    /**
     * Made through CrashContext's no-arg constructor by reflection. It stays null if that fails,
     * and the context listener then receives null.
     */
    private CrashContext crashContext;

    /**
     * Runs before the public constructor's checks, so defaultHandler is read from the thread at
     * construction time, not at enable().
     */
    private ExceptionHandlerComponent() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        crashing = new AtomicBoolean(false);
    }

    /**
     * Throws instead of building a half-wired component when the context is null or any dependency
     * is missing or disabled. ndkSupport is only checked for null.
     */
    ExceptionHandlerComponent(Context context, CrashReportComponent crashReporter, CrashReportNDKSupport ndkSupport,
                              BreadcrumbComponent breadcrumbs, LogHandlerComponent reporter, AgreementChecker agreementChecker) throws Exception {

        this();

        if (context == null || !ReflectionUtils.isComponentEnabled(crashReporter)
                || ndkSupport == null
                || !ReflectionUtils.isComponentEnabled(breadcrumbs)
                || !ReflectionUtils.isComponentEnabled(reporter)
                || !ReflectionUtils.isComponentEnabled(agreementChecker)) {

            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.config = crashReporter;
        this.ndkSupport = ndkSupport;
        this.breadcrumbs = breadcrumbs;
        this.reportBuilder = reporter;
        this.agreementChecker = agreementChecker;

        /*
         * Listen for agreement changes
         */
        agreementChecker.setAgreementListener(agreementListener);

        // A failure to create the context is swallowed: construction still succeeds with
        // crashContext left null.
        try {
            Constructor<CrashContext> constructor;
            constructor = CrashContext.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            this.crashContext = (constructor.newInstance());
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
        }

        CustomData.getInstance();
    }

    /**
     * Chooses the content format header from substrings of the file name. Without "fbs" the result
     * is Json; with "fbs" the first of "v3" then "v2" that is found decides, else V1. For example
     * "1700.fbs.v3.stacktrace" gives FlatbuffersV3, "1700.fbs.stacktrace" gives FlatbuffersV1, and
     * a null or empty name gives Json.
     */
    private ReportHeaders.ContentFormat resolveFormat(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return ReportHeaders.ContentFormat.Json;
        }

        if (fileName.contains("fbs")) {
            if (fileName.contains("v3")) {
                return ReportHeaders.ContentFormat.FlatbuffersV3;
            } else if (fileName.contains("v2")) {
                return ReportHeaders.ContentFormat.FlatbuffersV2;
            }
            return ReportHeaders.ContentFormat.FlatbuffersV1;
        }
        return ReportHeaders.ContentFormat.Json;
    }

    /**
     * Deletes each entry directly inside nmscrash/ndk_crashes when dump_current has nothing left
     * to send; the folder itself is left in place.
     */
    private void deleteNdkDumps(Context context) {
        File ndkDumps = new File(context.getFilesDir(), "/nmscrash/ndk_crashes");
        if (!ndkDumps.exists()) {
            return;
        }

        File[] filesForDel = ndkDumps.listFiles();
        for (File file : filesForDel) {
            file.delete();
        }
    }

    /**
     * JSON 형태의 리포트를 변환해서 백엔드 서버로 전송합니다.
     */
    private void sendCrashReports(boolean isAgree) {
        // The flag decides the branch: false posts each report in full to the CRASH URL, and true
        // posts only a minimal report to the CRASH_MINIMAL URL or discards the report. Both URLs
        // must be set even though each pass uses only one.
        final String crashReportURL = config.getUrlForType(ReportType.CRASH);
        final String minimalReportUrl = config.getUrlForType(ReportType.CRASH_MINIMAL);

        if (TextUtils.isEmpty(crashReportURL) || TextUtils.isEmpty(minimalReportUrl)) {
            CrashLog.error("Invalid CrashReportURL. Do nothing.");
            return;
        }

        // Lists names relative to dump_current. With nothing pending, leftover native dumps are
        // cleared and no request is made.
        String[] fileNames = CrashFileUtils.listCrashFiles(context, "/dump_current");
        if (fileNames == null || fileNames.length == 0) {
            // clear ndk crashes
            deleteNdkDumps(context);
            return;
        }
        // Sorting is by string order, so the trim below keeps the three names that sort last. With
        // 5 names, removeCount is 2, and the first two sorted names are deleted together with
        // their preferences entries.
        Arrays.sort(fileNames);

        if (fileNames.length > 3) { // only the latest 3 reports are kept, older ones are deleted.
            int removeCount = fileNames.length - 3;
            for (int i = 0; i < removeCount; i++) {
                String prefName = stripExtension(fileNames[i]);
                CrashFileUtils.deleteCrashReport(context, "/dump_current", fileNames[i]);
                config.removePref(prefName);
            }

            // From here on only the kept names are processed.
            fileNames = Arrays.copyOfRange(fileNames, removeCount, fileNames.length);
        }

        // Each iteration only starts a request. The callbacks run later and do the deletion or
        // caching, so the loop never waits for the server, and the captured names such as file and
        // prefName must stay final.
        for (final String file : fileNames) {
            final String prefName = stripExtension(file);

            HttpAsyncTask2.ResponseCallback asyncCallback = null;

            CrashLog.info("Sending Crash Report file : " + file);

            // A name marked ignored is one whose deletion failed before. It is deleted again and
            // only unmarked and forgotten once the deletion succeeds; otherwise it stays marked
            // for the next pass.
            if (config.isIgnoredCrash(file)) {
                if (!CrashFileUtils.deleteCrashReport(context, "/dump_current", file)) {
                    continue;
                }
                config.removeIgnoredCrash(file);
                config.removePref(prefName);
            } else {
                // An unreadable or empty file is dropped without sending. If even the deletion
                // fails, the file is marked ignored so the next pass retries the delete.
                byte[] content = CrashFileUtils.readCrashReport(context, "/dump_current", file);

                if (content == null || content.length < 1) {
                    if (!CrashFileUtils.deleteCrashReport(context, "/dump_current", file)) {
                        config.addIgnoredCrash(file);
                    }
                    config.removePref(prefName);
                    continue;
                }

                ReportHeaders.Builder headerBuilder = new ReportHeaders.Builder();
                boolean isFlatbuffer = false;

                // Names without "fbs" must start with a '{' byte to count as JSON; anything else
                // is treated as a properties dump.
                if (!file.contains("fbs")) { // json check
                    byte openBrace = "{".getBytes()[0];
                    byte schBrace = content[0];

                    if (openBrace != schBrace) { // not a JSON report; rebuild it from the saved properties.
                        content = prepareMinimalReport(file, headerBuilder);

                        // A null result means the properties could not be loaded or turned into
                        // JSON, so the file is deleted without sending.
                        if (content == null) {
                            CrashFileUtils.deleteCrashReport(context, "/dump_current", file);
                            continue;
                        }
                    }

                } else {
                    isFlatbuffer = true;
                }

                if (!isAgree) { // if not agree, send crash report only.
                    // The saved summary supplies the metadata headers. Without a valid summary
                    // only the format header is set, and the report is still posted.
                    CrashReportData.CrashSummary summary = loadCrashMetadata(prefName);
                    if (summary != null && summary.isValid()) {

                        headerBuilder
                                .setGameCode(summary.getGameCd())
                                .setAppVersion(summary.getVersion())
                                .setCrashTypeCode(summary.getType())
                                .setDatetime(summary.getCrashDatetime())
                                .setSessionKey(summary.getSessionKey());

                        headerBuilder.setFormat(resolveFormat(file));
                    } else {
                        headerBuilder.setFormat(resolveFormat(file));
                    }

                    final ReportHeaders headers = headerBuilder.build();

                    // On either of the two result codes below, the file is moved unchanged into
                    // dump_cached and its preferences entry is kept, so resendCachedDumps can find
                    // the summary under the same prefix. Any other result, success or not, deletes
                    // the file and its entry.
                    asyncCallback = new HttpAsyncTask2.ResponseCallback() {
                        @Override
                        public void onResponse(CallResult result, Map<String, List<String>> headers, String content) {
                            // 에러에 따라 패킷 삭제 여부 결정
                            int errorCode = result.getCode();
                            if (errorCode == 65537 || errorCode == 65540) {
                                // keep the report in the cache folder to retry later
                                CrashLog.info(file + " Error Occurred!\n");
                                File post = new File(context.getFilesDir(), "/nmscrash//dump_current/" + file);
                                File pre = new File(context.getFilesDir(), "/nmscrash//dump_cached/" + file);

                                // The result of renameTo is not checked; if the move does not
                                // happen, the file stays in dump_current and is picked up again on
                                // the next pass.
                                post.renameTo(pre);
                            } else {
                                CrashLog.info(file + " file Send Completed!\n");
                                if (!CrashFileUtils.deleteCrashReport(context, "/dump_current", file)) {
                                    config.addIgnoredCrash(file);
                                }

                                config.removePref(prefName);
                            }

                            // Any response clears the send-button flag that formatNow checks.
                            if (config.isSendButtonFlagSet()) {
                                config.setSendButtonFlag(false);
                            }
                        }
                    };
                    Map<String, String> headerMap = headers.getHeaders(ReportHeaders.LogType.CrashLog);
                    // The second argument tells the sender whether the body is a flatbuffer, again
                    // decided by the "fbs" substring.
                    ConsoleLogSender.reportToUrl(crashReportURL, file.contains("fbs"), content, headerMap, asyncCallback);
                    if (config.isAgreementPopupEnabled() && !isAgree) {
                        UiUtils.showToast(context, ResourceUtils.getStringByName(context, "crash_popup_complete_message"));
                    }

                } else { // If agree, send the minimal report only.

                    // check send minimal crash report option flag
                    if (config.isMinimalInfoSendEnabled()) {
                        CrashLog.info("Sending Minimal Crash Report file : " + file);

                        // flatbuffer report
                        if (isFlatbuffer) {
                            // A flatbuffer minimal report is rebuilt from the stored summary, not
                            // from the file's bytes. It is therefore only sent when dumps are
                            // enabled and a valid summary exists; otherwise the file is deleted.
                            if (ndkSupport.isDumpEnabled()) {
                                final CrashReportData.CrashSummary summary = loadCrashMetadata(prefName);
                                if (summary != null && summary.isValid()) {
                                    headerBuilder
                                            .setGameCode(summary.getGameCd())
                                            .setAppVersion(summary.getVersion())
                                            .setCrashTypeCode(summary.getType())
                                            .setDatetime(summary.getCrashDatetime())
                                            .setSessionKey(summary.getSessionKey())
                                            .setFormat(resolveFormat(file));

                                    final ReportHeaders headers = headerBuilder.build();
                                    final String contentFile = file;

                                    // On the retry codes, the summary is written to dump_cached
                                    // under a name that starts with prefName, so the kept
                                    // preferences entry still serves the resend; other results
                                    // drop the entry. In both cases the dump_current file is
                                    // deleted.
                                    asyncCallback = new HttpAsyncTask2.ResponseCallback() {
                                        @Override
                                        public void onResponse(CallResult result, Map<String, List<String>> headers, String content) {
                                            // 에러에 따라 패킷 삭제 여부 결정
                                            int errorCode = result.getCode();
                                            if (errorCode == 65537 || errorCode == 65540) {
                                                // keep the minimal report in the cache folder to retry later
                                                CrashLog.info(file + " Error Occurred!\n");

                                                try {
                                                    // For prefName "1700" this gives
                                                    // "1700.minimal.fbs.v3.stacktrace". resolveFormat
                                                    // maps that name to FlatbuffersV3, and
                                                    // resendCachedDumps sends it to the CRASH_MINIMAL
                                                    // URL because it contains "minimal".
                                                    String cacheFileName = prefName + ".minimal.fbs.v3.stacktrace";
                                                    // An IOException is ignored, and the dump_current
                                                    // file is still deleted below.
                                                    CrashFileUtils.writeCrashReport(context, summary.toFlatbuffer(), "/dump_cached", cacheFileName);
                                                } catch (IOException e) {
                                                }
                                            } else {
                                                config.removePref(prefName);
                                            }

                                            if (!CrashFileUtils.deleteCrashReport(context, "/dump_current", contentFile)) {
                                                config.addIgnoredCrash(contentFile);
                                            }
                                        }
                                    };

                                    Map<String, String> headerMap = headers.getHeaders(ReportHeaders.LogType.CrashLog);
                                    ConsoleLogSender.reportToUrl(minimalReportUrl, file.contains("fbs"), summary.toFlatbuffer(), headerMap, asyncCallback);
                                    // continue skips the removePref at the end of this branch,
                                    // since the callback decides whether the entry is kept.
                                    continue;

                                } else {
                                    if (!CrashFileUtils.deleteCrashReport(context, "/dump_current", file)) {
                                        config.addIgnoredCrash(file);
                                    }
                                }
                            } else {
                                if (!CrashFileUtils.deleteCrashReport(context, "/dump_current", file)) {
                                    config.addIgnoredCrash(file);
                                }
                            }

                            // Reached only when nothing was sent, so the entry is removed straight
                            // away.
                            config.removePref(prefName);
                        } else {
                            // A JSON minimal report is rebuilt from four fields of the full
                            // report. Parse failures fall to the catch below, which deletes the
                            // file.
                            try {
                                String json = new String(content);

                                JSONObject jsonObject = new JSONObject(json);
                                long datetime = jsonObject.optLong("crashDatetime", -1);
                                String crashCause = jsonObject.optString("type", "0");
                                String version = jsonObject.optString("version", "0");
                                String sessionKey = jsonObject.optString("sessionKey", "");

                                // A report lacking crashDatetime, type or version (seen as the
                                // defaults -1, "0" and "0") is deleted without sending, and
                                // continue skips the removePref below.
                                if (datetime == -1 || crashCause.equals("0") || version.equals("0")) {
                                    CrashFileUtils.deleteCrashReport(context, "/dump_current", file);
                                    continue;
                                }

                                byte[] minimalContent;
                                if (ReflectionUtils.isComponentEnabled(reportBuilder)) {
                                    // isFlatbuffer is always false on this branch, so the event
                                    // log is requested in its non-flatbuffer form.
                                    minimalContent = reportBuilder.buildEventLog(isFlatbuffer, version, crashCause, datetime, sessionKey);
                                } else {
                                    minimalContent = new byte[0];
                                }
                                headerBuilder
                                        .setGameCode(config.getAppId())
                                        .setAppVersion(version)
                                        .setCrashType(crashCause)
                                        .setDatetime(datetime)
                                        .setSessionKey(sessionKey)
                                        .setFormat(resolveFormat(file));

                                final ReportHeaders headers = headerBuilder.build();
                                final byte[] finalMinimalContent = minimalContent;
                                final String contentFile = file;

                                // Handles results the same way as the flatbuffer case, but the
                                // cached copy is named prefName plus ".minimal.stacktrace", which
                                // resolveFormat maps to Json.
                                asyncCallback = new HttpAsyncTask2.ResponseCallback() {
                                    @Override
                                    public void onResponse(CallResult result, Map<String, List<String>> headers, String content) {
                                        // 에러에 따라 패킷 삭제 여부 결정
                                        int errorCode = result.getCode();
                                        if (errorCode == 65537 || errorCode == 65540) {
                                            // keep the minimal report in the cache folder to retry later
                                            CrashLog.info(file + " Error Occurred!\n");

                                            try {
                                                String cacheFileName = prefName + ".minimal.stacktrace";
                                                CrashFileUtils.writeCrashReport(context, finalMinimalContent, "/dump_cached", cacheFileName);
                                            } catch (IOException e) {
                                            }
                                        } else {
                                            config.removePref(prefName);
                                        }

                                        if (!CrashFileUtils.deleteCrashReport(context, "/dump_current", contentFile)) {
                                            config.addIgnoredCrash(contentFile);
                                        }
                                    }
                                };

                                Map<String, String> headerMap = headers.getHeaders(ReportHeaders.LogType.CrashLog);
                                ConsoleLogSender.reportToUrl(minimalReportUrl, file.contains("fbs"), finalMinimalContent, headerMap, asyncCallback);
                                // continue leaves the preferences entry for the callback to
                                // handle.
                                continue;

                            } catch (JSONException e) {
                                if (!CrashFileUtils.deleteCrashReport(context, "/dump_current", file)) {
                                    config.addIgnoredCrash(file);
                                }
                            }

                            // Reached after a parse failure.
                            config.removePref(prefName);
                        }

                    } else { // do not send minimal report as disabled
                        // With minimal sending turned off, this branch sends nothing: the file and
                        // its entry are removed.
                        CrashLog.info("Dont Send Minimal Crash Report file : " + file);
                        if (!CrashFileUtils.deleteCrashReport(context, "/dump_current", file)) {
                            config.addIgnoredCrash(file);
                        }
                        config.removePref(prefName);
                    }
                } // end of if(!isAgree)
            } // end of else
        }

        // Runs once after the whole loop, even when every file was skipped, but not on the early
        // returns above.
        breadcrumbs.formatNow();
    }

    /**
     * Handles files that are not JSON. It reads them as crash properties, copies version, type and
     * timestamp into the header builder, and returns the properties rendered as a JSON report, or
     * null when loading fails.
     */
    private byte[] prepareMinimalReport(String fileName, ReportHeaders.Builder builder) {
        Map<String, Object> props = CrashFileUtils.loadCrashProperties(context, "/dump_current", fileName);
        if (props == null) {
            return null;
        }

        builder.setGameCode(config.getAppId());
        builder.setAppVersion((String) props.get(CrashDataKey.APP_VERSION_NAME.name()));
        builder.setCrashType((String) props.get("type"));
        builder.setDatetime((String) props.get(CrashDataKey.CRASH_TIMESTAMP.name()));

        return buildReportJson(props);
    }

    /**
     * Renders the saved crash properties as the JSON report body. Returns null when a JSON step
     * fails or, for a native crash, when the compressed dump comes back empty. String values
     * missing from the properties are passed to put as null, which org.json treats as removing the
     * key, so they are left out.
     */
    private byte[] buildReportJson(Map<String, Object> props) {
        JSONObject json = new JSONObject();

        try {
            String stackTrace = (String) props.get(CrashDataKey.STACK_TRACE.name());
            String uno = config.getUserName();
            String version = (String) props.get(CrashDataKey.APP_VERSION_NAME.name());
            String crashType = (String) props.get("type");
            String cpuType = SystemInfo.getCpuAbi();

            // A missing type defaults to the code of JAVA_UNCHECKED, and this string is compared
            // against the NDK code further down.
            if (crashType == null)
                crashType = String.valueOf(CrashCause.getCode(CrashCause.JAVA_UNCHECKED));

            JSONObject userInfoObj = new JSONObject();
            String projectCode = config.getAppId();

            if (!TextUtils.isEmpty(projectCode)) {
                json.put("gameCd", projectCode);
            }

            json.put("packageName", config.getPackageName2());
            json.put("deviceOs", "android");
            json.put("userKey", uno);
            json.put("version", version);
            json.put("SDKVer", "v1.4.1");
            json.put("type", crashType);
            json.put("cpuType", cpuType);
            // The exception name is derived from the stack trace, except for native crashes or an
            // empty trace, which get "N/A".
            json.put("exceptionName",
                    (!TextUtils.isEmpty(stackTrace) && !crashType.equals(String.valueOf(CrashCause.getCode(CrashCause.NDK)))) ?
                            SystemInfo.extractCrashReason(stackTrace) : "N/A");
            json.put("exceptionDetail", stackTrace);

            userInfoObj.put("device", (String) props.get(CrashDataKey.PHONE_MODEL.name()));
            userInfoObj.put("os", (String) props.get(CrashDataKey.ANDROID_VERSION.name()));
            userInfoObj.put("geo", config.getCountryCode());
            userInfoObj.put("city", config.getIsoCity());
            json.put("userInfo", userInfoObj);
            json.put("product", (String) props.get(CrashDataKey.PRODUCT.name()));

            String carrier = (String) props.get(CrashDataKey.CARRIER.name());
            if (!TextUtils.isEmpty(carrier)) json.put("carrier", carrier);

            json.put("locale", (String) props.get(CrashDataKey.LOCALE.name()));
            json.put("memfree", (String) props.get(CrashDataKey.FREE_MEM_SIZE.name()));
            json.put("memtotal", (String) props.get(CrashDataKey.TOTAL_MEM_SIZE.name()));
            json.put("memFreeVm", (String) props.get(CrashDataKey.VM_FREE_MEM.name()));
            json.put("memMaxVm", (String) props.get(CrashDataKey.VM_MAX_MEM.name()));
            json.put("disktotal", (String) props.get(CrashDataKey.DISK_TOTAL.name()));
            json.put("diskfree", (String) props.get(CrashDataKey.DISK_FREE.name()));
            json.put("sdtotal", (String) props.get(CrashDataKey.SD_TOTAL.name()));
            json.put("sdfree", (String) props.get(CrashDataKey.SD_FREE.name()));
            json.put("battery", (String) props.get(CrashDataKey.BATTERY.name()));
            json.put("orientation", (String) props.get(CrashDataKey.ORIENTATION.name()));

            String breadcrumbJsonArray = (String) props.get(CrashDataKey.BREADCRUMB.name());
            // A non-empty breadcrumb value must be valid JSON array text, or the JSONException
            // makes the whole method return null. An empty value yields an empty array, so the key
            // is always present.
            if (!TextUtils.isEmpty(breadcrumbJsonArray)) {
                json.put("breadcrumbs", new JSONArray(breadcrumbJsonArray));
            } else {
                json.put("breadcrumbs", new JSONArray());
            }

            json.put("pirated", (String) props.get(CrashDataKey.PIRATED.name()));
            json.put("timeZone", (String) props.get(CrashDataKey.TIME_ZONE.name()));

            json.put("crashDatetime", (String) props.get(CrashDataKey.CRASH_TIMESTAMP.name()));
            String soData = (String)props.get(CrashDataKey.SO_DATA.name());
            // Follows the same rule as breadcrumbs: bad array text aborts the report, and an empty
            // value gives an empty array.
            if (!TextUtils.isEmpty(soData)) {
                json.put("soFileInfo", new JSONArray(soData));
            } else {
                json.put("soFileInfo", new JSONArray());
            }

            String unityVersion = (String) props.get(CrashDataKey.UNITY_VERSION.name());
            // The Unity version is always written, as an empty string when absent.
            json.put("unityVersion",(TextUtils.isEmpty(unityVersion) ? "" : unityVersion));

            // 네이티브 크래시 정보 사용, Byte 압축해서 Json String 으로 변환
            if (!TextUtils.isEmpty(crashType) && crashType.equals(String.valueOf(CrashCause.getCode(CrashCause.NDK)))) {
                // For native crashes, the file named by the NDK_DUMPDATA property goes through
                // readAndDeleteFile and its bytes through compressGzipString. An empty string from
                // that discards the whole report by returning null.
                byte[] dumpData = SystemInfo.readAndDeleteFile((String) props.get(CrashDataKey.NDK_DUMPDATA.name()));
                String dumpDataStr = SystemInfo.compressGzipString(dumpData);

                if(TextUtils.isEmpty(dumpDataStr)) return null;

                json.put("ndkDump", dumpDataStr);
            }

            String tag = (String)props.get(CrashDataKey.TAG.name());
            // A missing tag is sent as "-1".
            json.put("tag", TextUtils.isEmpty(tag) ? "-1" : tag);

        } catch (JSONException e) {
            return null;
        }

        return json.toString().getBytes();
    }

    /**
     * 크래시 메타데이터 복구
     *
     * @param fileName preference key of the report
     * @return CrashSummary, or null if the stored metadata is invalid
     */
    private CrashReportData.CrashSummary loadCrashMetadata(String fileName) {
        // The key is a file name's first dot-separated piece. The summary is returned only when
        // its own isValid check passes, so callers get either a usable summary or null.
        String prevMetadata = config.getPrefString(fileName);
        CrashReportData.CrashSummary ret = new CrashReportData.CrashSummary(prevMetadata);
        if (ret.isValid()) {
            return ret;
        }

        return null;
    }

    private String stripExtension(String file) {
        // Keeps everything before the first dot: "1700.fbs.v3.stacktrace" gives "1700", the key
        // used for the preferences entry and the breadcrumbs. A name with no dot is returned
        // whole, and a name made only of dots splits into an empty array, giving the empty string.
        String[] pieces = file.split("\\.");

        if (pieces.length > 0) {
            return pieces[0];
        }

        return "";
    }

    private void saveContext() {
        // Writes the CustomData text to nmscrash/dump_context under the current report id and
        // skips empty text. A write failure is ignored so crash handling goes on.
        String ctx = CustomData.getInstance().toString();

        if (TextUtils.isEmpty(ctx)) return;

        String reportId = config.getReportId();
        File target = new File(context.getFilesDir()
                + File.separator + "/nmscrash"
                + File.separator + "/dump_context" + File.separator + reportId);

        try {
            CrashFileUtils.writeFile(ctx.getBytes(),  target);
        } catch (IOException io) {
        }
    }

    /**
     * Crash handler for ndk exception; saves the report into files to be sent later.
     */
    void handleNdkException(String stack, int signal, String fingerprint) {
        // Records a native crash as an absent file, as handleException does for unchecked Java
        // crashes, and sends nothing here; the next enable() completes the file and sends it. When
        // the component is disabled, nothing is recorded.
        if (!isEnabled()) {
            CrashLog.error("ExceptionHandlerComponent is not available.");

            return;
        }

        long current = SystemInfo.estimateCurrentTime();

        CrashLog.debug("[" + current + "] NDK Exception handling start");

        if (ReflectionUtils.isComponentEnabled(config)) {
            config.setDidCrashOnLastSession(true);
        }

        if (ReflectionUtils.isComponentEnabled(breadcrumbs)) {
            breadcrumbs.leaveBreadcrumb("CRASH", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_CRASH, null);
        }

        try {
            // This flag picks the file suffix and is stored in the summary, while buildCrashLog is
            // always called with true as its first argument.
            boolean isFlatbuffer = ndkSupport.isDumpEnabled();

            byte[] crashLog;

            if (ReflectionUtils.isComponentEnabled(reportBuilder)) {
                crashLog = reportBuilder.buildCrashLog(true, context, CrashCause.NDK, current, null, null,
                    signal, stack, null, null, null, -1, fingerprint);
            } else {
                crashLog = new byte[0];
            }

            // An empty log ends handling without writing files or calling listeners.
            if (crashLog != null && crashLog.length < 1) {
                return;
            }

            CrashLog.debug("write file start");

            String fileName;

            if (isFlatbuffer) {
                // For example, startTime "1700" gives "1700.fbs.v3.absent.stacktrace". The
                // "absent" marker is what processAbsentDumps looks for, and stripExtension gives
                // back "1700", the preferences key used below.
                fileName = startTime + ".fbs.v3." + "absent" + ".stacktrace";
            } else {
                fileName = startTime + "." + "absent" + ".stacktrace";
            }

            CrashFileUtils.writeCrashReport(context, crashLog, "/dump_current", fileName);
            // dump_last holds a single copy, overwritten by each saved crash.
            CrashFileUtils.writeCrashReport(context, crashLog, "/dump_last", "lastCrash.stacktrace");

            CrashReportData.CrashSummary summary = new CrashReportData.CrashSummary(config.getAppId(), config.getAppVersion(), CrashCause.getCode(CrashCause.NDK), current, config.getReportId(), isFlatbuffer);

            String value = new String(summary.toJsonBytes());
            // Keyed by startTime, which matches stripExtension of the file name only when
            // startTime contains no dot.
            config.putPrefString(startTime, value);

            if (ReflectionUtils.isComponentEnabled(reportBuilder)) {
                reportBuilder.stopConsole();
            }

            // Unlike in uncaughtException, saveContext runs here only when the context listener is
            // set.
            if (onCrashWithContextListener != null) {
                onCrashWithContextListener.onCrash(crashContext);
                saveContext();
            } else if (onCrashListener != null) {
                onCrashListener.onCrash();
            }
        } catch (IOException e) {
            CrashLog.error("Failed to save CrashReport files");
        }
    }

    /**
     * Replaces any earlier listener; passing null turns it off.
     */
    void setOnCrashListener(CrashReporter.OnCrashListener listener) {
        onCrashListener = listener;
    }

    void setOnCrashWithContextListener(CrashReporter.OnCrashWithContextListener listener) {
        onCrashWithContextListener = listener;
    }

    /**
     * Reports a custom or platform error to the server.
     */
    synchronized boolean handleCustomException(final String causedBy, final String className, final CrashCause crashCause, final String detailMessage, String callback, int subStatusCode) {
        // Builds a CUSTOM or PLATFORM report and posts it at once when the agreement API is
        // enabled; otherwise the built report is dropped. Returns true whenever a non-empty report
        // was built, even if nothing was sent. Returns false for any other cause, a repeated
        // causedBy, a missing URL or an empty log.
        if(!isEnabled()) {
            CrashLog.error("ExceptionHandlerComponent is not available.");
            return false;
        }

        // The CUSTOM breadcrumb is left before the switch and duplicate checks, so it is recorded
        // even for reports that are not sent.
        if (crashCause.equals(CrashCause.CUSTOM) && ReflectionUtils.isComponentEnabled(breadcrumbs)) {
            breadcrumbs.leaveBreadcrumb(causedBy, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_USER_DEFINED, null);
        }

        // A true result from isReportTypeEnabled stops the method here. The Retry-When callback
        // below sets exactly this flag when the server answers "never".
        boolean disabled = false;
        if (crashCause == CrashCause.CUSTOM) {
            disabled = config.isReportTypeEnabled(ReportType.CUSTOM);
        } else if (crashCause == CrashCause.PLATFORM) {
            disabled = config.isReportTypeEnabled(ReportType.PLATFORM);
        }

        if (disabled) {
            return false;
        }

        long current = SystemInfo.estimateCurrentTime();
        byte[] crashLog;

        // custom crash 처리
        String reportUrl = "";

        if (ReflectionUtils.isComponentEnabled(config)) {
            if (crashCause == CrashCause.CUSTOM) {
                reportUrl = config.getUrlForType(ReportType.CUSTOM);
            } else if (crashCause == CrashCause.PLATFORM) {
                reportUrl = config.getUrlForType(ReportType.PLATFORM);
            }
        }

        if (TextUtils.isEmpty(reportUrl)) {
            CrashLog.error("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        String callBackData;
        // className is cut to its first 65535 chars, so a 70000-char name keeps chars 0 to 65534.
        // A null className throws here.
        if (className.length() > 65535) {
            callBackData = className.substring(0, 65535);
        } else {
            callBackData = className;
        }

        CrashLog.debug("[" + current + "] handleCustomException handling start");

        boolean isFlatbuffer = ndkSupport.isDumpEnabled();
        if (CrashCause.PLATFORM.equals(crashCause)) {
            String callbackSdkVersion = SystemInfo.getSdkVersion();
            if (TextUtils.isEmpty(causedBy)) {
                return false;
            }

            // Duplicates are judged by the hash code of causedBy among the last 10 remembered
            // keys, which are shared with handleException. The same text is therefore reported
            // only once until its key is evicted.
            if (handledExceptions.get(causedBy.hashCode()) != null) {
                // 이미 처리한 에러의 경우
                return false;
            }

            // The key is recorded before the log is built, so a report that turns out empty still
            // blocks the same text later.
            handledExceptions.put(causedBy.hashCode(), SystemInfo.estimateCurrentTime());

            if (ReflectionUtils.isComponentEnabled(reportBuilder)) {
                // PLATFORM reports carry the SDK version, detail message, callback and sub-status;
                // CUSTOM reports pass null and -1 for these.
                crashLog = reportBuilder.buildCrashLog(false, context, crashCause, current, new Throwable(causedBy), callBackData,
                        OutOfMemoryType.DEFAULT_VALUE.getValue(), null, callbackSdkVersion, detailMessage, callback, subStatusCode, null);
            } else {
                crashLog = new byte[0];
            }
        } else if (CrashCause.CUSTOM.equals(crashCause)) {
            if (TextUtils.isEmpty(causedBy)) {
                return false;
            }
            if (handledExceptions.get(causedBy.hashCode()) != null) {
                // 이미 처리한 에러의 경우
                return false;
            }
            handledExceptions.put(causedBy.hashCode(), SystemInfo.estimateCurrentTime());
            if (ReflectionUtils.isComponentEnabled(reportBuilder)) {
                crashLog = reportBuilder.buildCrashLog(false, context, crashCause, current, new Throwable(causedBy), callBackData,
                    OutOfMemoryType.DEFAULT_VALUE.getValue(), null, null, null, null, -1, null);
            } else {
                crashLog = new byte[0];
            }
        } else {
            return false;
        }

        if (crashLog != null && crashLog.length < 1) {
            return false;
        }

        CrashLog.error("write file start");

        // send data to backend server
        // 리포트 타입이 CUSTOM, PLATFORM 인 경우
        boolean isAgree = false;
        if (ReflectionUtils.isComponentEnabled(config)) {
            isAgree = config.isAgreementApiEnabled();
        }
        if (isAgree) {
            ReportHeaders.Builder headerBuilder = new ReportHeaders.Builder()
                    .setGameCode(config.getAppId())
                    .setAppVersion(config.getAppVersion())
                    .setCrashCause(crashCause)
                    .setDatetime(current)
                    .setSessionKey(config.getReportId())
                    .setFormat(isFlatbuffer ? ReportHeaders.ContentFormat.FlatbuffersV3 : ReportHeaders.ContentFormat.Json);
            final ReportHeaders headers = headerBuilder.build();
            final String url = reportUrl;

            HttpAsyncTask2.ResponseCallback asyncCallback = new HttpAsyncTask2.ResponseCallback() {
                @Override
                public void onResponse(CallResult result, Map<String, List<String>> headers, String content) {
                    // Only a Retry-When header whose first value is "never", in any letter case,
                    // has an effect; the result code itself is ignored.
                    if (headers != null && headers.get("Retry-When") != null) {
                        String status = headers.get("Retry-When").get(0);
                        if (!TextUtils.isEmpty(status) && status.toLowerCase(Locale.getDefault()).equals("never")) {
                            ReportType reportType;
                            if (crashCause == CrashCause.CUSTOM) {
                                reportType = ReportType.CUSTOM;
                            } else if (crashCause == CrashCause.PLATFORM) {
                                reportType = ReportType.PLATFORM;
                            } else {
                                return;
                            }
                            // The stored flag makes the check near the top of this method return
                            // false on later calls.
                            config.setReportTypeEnabled(reportType, true);
                        }
                    }
                }
            };
            Map<String, String> headerMap = headers.getHeaders(ReportHeaders.LogType.CrashLog);
            ConsoleLogSender.reportToUrl(url, isFlatbuffer, crashLog, headerMap, asyncCallback);
        }

        return true;
    }

    /**
     * Posts an ANR report at once without consulting the agreement API, and returns true once the
     * report has been handed to the sender. Returns false while an uncaught crash is being
     * handled, when ANR reports are switched off, when no ANR URL is set or when the log is empty.
     */
    synchronized boolean handleAnrException(final String traceLog, final CrashCause crashCause) {
        if(!isEnabled()) {
            CrashLog.error("ExceptionHandlerComponent is not available.");

            return false;
        }

        boolean disabled = config.isReportTypeEnabled(ReportType.ANR);
        if (disabled) {
            return false;
        }

        long current = SystemInfo.estimateCurrentTime();
        byte[] crashLog;

        // anr crash 처리
        String reportUrl = "";

        if (ReflectionUtils.isComponentEnabled(config)) {
            reportUrl = config.getUrlForType(ReportType.ANR);
        }

        if (TextUtils.isEmpty(reportUrl)) {
            CrashLog.error("Invalid CrashReportURL. Do nothing.");
            return false;
        }


        CrashLog.debug("[" + current + "] ANR Exception handling start");

        // skip while an uncaught crash is being handled
        if (crashing.get()) {
            return false;
        }

        if (ReflectionUtils.isComponentEnabled(breadcrumbs)) {
            breadcrumbs.leaveBreadcrumb("ANR_OCCURRED", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
        }

        boolean isFlatbuffer = ndkSupport.isDumpEnabled();

        if (ReflectionUtils.isComponentEnabled(reportBuilder)) {
            crashLog = reportBuilder.buildCrashLog(false, context, crashCause, current, null, traceLog,
                OutOfMemoryType.DEFAULT_VALUE.getValue(), null, null, null, null, -1, null);
        } else {
            crashLog = new byte[0];
        }

        if (crashLog.length < 1) {
            return false;
        }

        // send data to backend server
        ReportHeaders.Builder headerBuilder = new ReportHeaders.Builder()
                .setGameCode(config.getAppId())
                .setAppVersion(config.getAppVersion())
                .setCrashCause(crashCause)
                .setDatetime(current)
                .setSessionKey(config.getReportId())
                .setFormat(isFlatbuffer ? ReportHeaders.ContentFormat.FlatbuffersV3 : ReportHeaders.ContentFormat.Json);

        final ReportHeaders headers = headerBuilder.build();
        final String url = reportUrl;

        HttpAsyncTask2.ResponseCallback asyncCallback = new HttpAsyncTask2.ResponseCallback() {
            @Override
            public void onResponse(CallResult result, Map<String, List<String>> headers, String content) {
                if (headers != null && headers.get("Retry-When") != null) {
                    String status = headers.get("Retry-When").get(0);
                    if (!TextUtils.isEmpty(status) && status.toLowerCase(Locale.getDefault()).equals("never")) {
                        // Handles "never" the same way as for custom reports, switching off ANR
                        // reports for later calls.
                        config.setReportTypeEnabled(ReportType.ANR, true);
                    }
                }
            }
        };
        Map<String, String> headerMap = headers.getHeaders(ReportHeaders.LogType.CrashLog);
        ConsoleLogSender.reportToUrl(url, isFlatbuffer, crashLog, headerMap, asyncCallback);

        return true;
    }

    /**
     * Handles a Java or Unity throwable. Unchecked crashes are saved to dump_current for a later
     * send pass, while checked ones are posted at once when the agreement API is enabled.
     * UNITY_UNCHECKED is turned into UNITY_CHECKED early, so only JAVA_UNCHECKED takes the save
     * path. Returns false when disabled, switched off, without a URL, duplicate or empty, or when
     * a write fails.
     */
    synchronized boolean handleException(final Throwable throwable, CrashCause crashType) {
        if(!isEnabled()) {
            CrashLog.error("ExceptionHandlerComponent is not available.");
            return false;
        }

        // Only the checked and Unity types obey the EXCEPTION switch; JAVA_UNCHECKED is reported
        // even when that switch blocks the others.
        if (crashType == CrashCause.JAVA_CHECKED
                || crashType == CrashCause.UNITY_CHECKED
                || crashType == CrashCause.UNITY_UNCHECKED) {
            boolean disabled = config.isReportTypeEnabled(ReportType.EXCEPTION);
            if (disabled) {
                return false;
            }
        }

        // exception 처리
        String reportUrl = "";
        // The EXCEPTION URL is required even for unchecked crashes, which are only written to
        // files here.
        if (ReflectionUtils.isComponentEnabled(config)) {
            reportUrl = config.getUrlForType(ReportType.EXCEPTION);
        }

        if (TextUtils.isEmpty(reportUrl)) {
            CrashLog.error("Invalid CrashReportURL. Do nothing.");
            return false;
        }


        long current = SystemInfo.estimateCurrentTime();

        CrashLog.debug("[" + current + "] Uncaught Exception handling start");

        byte[] crashLog;
        // Marks the session as crashed for every accepted type, checked ones included, before any
        // duplicate check.
        if (ReflectionUtils.isComponentEnabled(config)) {
            config.setDidCrashOnLastSession(true);
        }

        if (throwable != null) {
            CrashLog.error("caught a " + throwable.getClass().getSimpleName() + " for " + context.getPackageName());
        }

        CrashLog.debug("Building report");
        if (CrashCause.UNITY_UNCHECKED.equals(crashType)) {
            crashType = CrashCause.UNITY_CHECKED;
        }

        if (CrashCause.JAVA_UNCHECKED.equals(crashType)) {

            if (ReflectionUtils.isComponentEnabled(breadcrumbs)) {
                breadcrumbs.leaveBreadcrumb("CRASH", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_CRASH, null);
            }

        } else if (CrashCause.JAVA_CHECKED.equals(crashType) || CrashCause.UNITY_CHECKED.equals(crashType)) {
            if (throwable != null) {
                if (ReflectionUtils.isComponentEnabled(breadcrumbs)) {
                    breadcrumbs.leaveBreadcrumb(throwable.getMessage(), BreadcrumbComponent.BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION, null);
                }
            }

            // Checked exceptions need a non-empty message, since its hash code is the duplicate
            // key. The breadcrumb above is left before this check.
            if (throwable == null
                    || TextUtils.isEmpty(throwable.getMessage())) {
                return false;
            }

            if (handledExceptions.get(throwable.getMessage().hashCode()) != null) {
                // 이미 처리한 에러의 경우
                return false;
            }

            handledExceptions.put(throwable.getMessage().hashCode(), SystemInfo.estimateCurrentTime());
        }

        boolean isFlatbuffer = ndkSupport.isDumpEnabled();

        // The first argument to buildCrashLog is true only for unchecked crashes.
        if (crashType == CrashCause.JAVA_UNCHECKED || crashType == CrashCause.UNITY_UNCHECKED) {
            if (ReflectionUtils.isComponentEnabled(reportBuilder)) {
                crashLog = reportBuilder.buildCrashLog(true, context, crashType, current, throwable,
                    null, OutOfMemoryType.DEFAULT_VALUE.getValue(), null, null, null, null, -1, null);
            } else {
                crashLog = new byte[0];
            }
        } else {
            if (ReflectionUtils.isComponentEnabled(reportBuilder)) {
                crashLog = reportBuilder.buildCrashLog(false, context, crashType, current, throwable,
                    null, OutOfMemoryType.DEFAULT_VALUE.getValue(), null, null, null, null, -1, null);
            } else {
                crashLog = new byte[0];
            }
        }

        if (crashLog != null && crashLog.length < 1) {
            return false;
        }

        // Named like native crash files, for example "1700.absent.stacktrace". The name is built
        // even for checked types, which never write it.
        String fileName = startTime;

        if (isFlatbuffer) {
            fileName += (".fbs.v3." + "absent" + ".stacktrace");
        } else {
            fileName += ("." + "absent" + ".stacktrace");
        }

        CrashLog.info("write file start");

        try {
            // Unchecked crashes are only saved here. Sending waits for a later enable(), which
            // runs processAbsentDumps and then sendCrashReportData.
            if (crashType == CrashCause.JAVA_UNCHECKED || crashType == CrashCause.UNITY_UNCHECKED) {
                CrashFileUtils.writeCrashReport(context, crashLog, "/dump_current", fileName);
                CrashFileUtils.writeCrashReport(context, crashLog, "/dump_last", "lastCrash.stacktrace");

                // Keyed by startTime so the send pass can recover the headers through
                // stripExtension of the file name.
                CrashReportData.CrashSummary summary = new CrashReportData.CrashSummary(config.getAppId(), config.getAppVersion(), CrashCause.getCode(crashType), current, config.getReportId(), isFlatbuffer);

                String value = new String(summary.toJsonBytes());
                config.putPrefString(startTime, value);
            } else {
                // send data to backend server
                boolean isAgree = false;
                if (ReflectionUtils.isComponentEnabled(config)) {
                    isAgree = config.isAgreementApiEnabled();
                }

                if (isAgree) {
                    // 리포트 타입이 EXCEPTION 인 경우
                    ReportHeaders.Builder headerBuilder = new ReportHeaders.Builder()
                            .setGameCode(config.getAppId())
                            .setAppVersion(config.getAppVersion())
                            .setCrashCause(crashType)
                            .setDatetime(current)
                            .setSessionKey(config.getReportId())
                            .setFormat(isFlatbuffer ? ReportHeaders.ContentFormat.FlatbuffersV3 : ReportHeaders.ContentFormat.Json);

                    final ReportHeaders headers = headerBuilder.build();
                    final String url = reportUrl;

                    HttpAsyncTask2.ResponseCallback asyncCallback = new HttpAsyncTask2.ResponseCallback() {
                        @Override
                        public void onResponse(CallResult result, Map<String, List<String>> headers, String content) {
                            if (headers != null && headers.get("Retry-When") != null) {
                                String status = headers.get("Retry-When").get(0);
                                if (!TextUtils.isEmpty(status) && status.toLowerCase(Locale.getDefault()).equals("never")) {
                                    config.setReportTypeEnabled(ReportType.EXCEPTION, true);
                                }
                            }
                        }
                    };
                    Map<String, String> headerMap = headers.getHeaders(ReportHeaders.LogType.CrashLog);
                    ConsoleLogSender.reportToUrl(url, isFlatbuffer, crashLog, headerMap, asyncCallback);
                }
            }

            // Checked reports return true even when the agreement API is off and nothing was
            // posted.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks pending reports and the agreement status.
     *
     * @return true if the reports can be sent right away
     */
    boolean formatNow() {
        // Decides whether pending reports may be sent now. True tells the caller to send full
        // reports itself. False means either nothing is pending or an agreement-status request was
        // started; its callback then sends, shows the popup or falls back to resumeSending.
        String[] filenames = CrashFileUtils.listCrashFiles(context, "/dump_current");
        if (filenames == null || filenames.length == 0) {
            deleteNdkDumps(context);
            return false;
        }

        // After a crashed session the send-button flag is cleared first, so the popup check below
        // runs regardless of the flag. In a clean session, a set flag skips the status request and
        // returns true.
        if (config.didCrashOnLastSession()) {
            if (config.isSendButtonFlagSet()) {
                config.setSendButtonFlag(false);
                CrashLog.info("setAlwaysAgreementStatus, true -> false");
                CrashLog.info("getAlwaysAgreementStatus : " + config.isAlwaysAgreement());
            }

            if (config.isAgreementPopupEnabled()) {

                /*
                 * "errorCode" : 0, "message" : "command_succeeded" // 동의 상태
                 * "errorCode" : 30001, "message" : "invalid_agreement_status" // 동의 안 한 상태
                 */
                HttpAsyncTask2.ResponseCallback http = new HttpAsyncTask2.ResponseCallback() {
                    @Override
                    public void onResponse(CallResult result, Map<String, List<String>> headers, String response) {
                        CrashLog.info("getAgreementStatus onReceive, header : " + headers + ", response : " + response);

                        // A failed call, an unparsable body or an unknown error code falls back to
                        // resumeSending, which sends only if the user always agrees and otherwise
                        // shows the popup.
                        if (result.isSuccess()) {
                            try {
                                JSONObject jRes = new JSONObject(response);
                                int errorCode = jRes.optInt("errorCode", -1);

                                if (errorCode == 0) {
                                    CrashLog.debug("The user has already agreed");
                                    sendCrashReports(false);
                                } else if (errorCode == 30001) {
                                    CrashLog.debug("The user did not agree.");
                                    // An always-agree setting overrides a not-agreed status and
                                    // sends full reports without the popup.
                                    if (!config.isAlwaysAgreement()) {
                                        agreementChecker.showAgreementPopup();
                                    } else {
                                        sendCrashReports(false);
                                    }
                                } else {
                                    CrashLog.warn("Server error(" + errorCode + ") : " + jRes.optString("errorMessage"));
                                    resumeSending();
                                }

                            } catch (JSONException e) {
                                resumeSending();
                            }
                        } else {
                            resumeSending();
                        }
                    }
                };
                // Returns false at once; the decision arrives later through the response callback.
                agreementChecker.requestAgreementStatus(http);

                return false;
            } else {
                return true;
            }
        } else if (!config.isSendButtonFlagSet() && config.isAgreementPopupEnabled()) {
            // Handles the response the same way as the crashed-session callback above.
            HttpAsyncTask2.ResponseCallback http = new HttpAsyncTask2.ResponseCallback() {
                @Override
                public void onResponse(CallResult result, Map<String, List<String>> headers, String response) {
                    CrashLog.info("getAgreementStatus onReceive, header : " + headers + ", response : " + response);

                    if (result.isSuccess()) {
                        try {
                            JSONObject jRes = new JSONObject(response);
                            int errorCode = jRes.optInt("errorCode", -1);

                            if (errorCode == 0) {
                                CrashLog.debug("The user has already agreed");
                                sendCrashReports(false);
                            } else if (errorCode == 30001) {
                                CrashLog.debug("The user did not agree.");
                                if (!config.isAlwaysAgreement()) {
                                    agreementChecker.showAgreementPopup();
                                } else {
                                    sendCrashReports(false);
                                }
                            } else {
                                CrashLog.warn("Server error(" + errorCode + ") : " + jRes.optString("errorMessage"));
                                resumeSending();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            resumeSending();
                        }
                    } else {
                        resumeSending();
                    }
                }
            };
            agreementChecker.requestAgreementStatus(http);

            return false;
        } else {
            return true;
        }
    }

    /**
     * Only clears the flag. The installed uncaught handler and native handler stay in place, and
     * uncaughtException then forwards straight to defaultHandler.
     */
    public void disable() {
        enabled.set(false);
    }

    /**
     * Installs this object as the default uncaught handler and the native crash handler, completes
     * absent dumps and resends cached ones. It then marks itself enabled and runs formatNow. A
     * second call while enabled disables the component instead, and any exception during these
     * steps also leaves it disabled.
     */
    public void enable() {
        try {
            if (isEnabled()) {
                String msg = "Already enabled component.";
                CrashLog.error("Exception occurred during " + ExceptionHandlerComponent.class.getSimpleName() + " initializing. " + "Exception Message : " + msg);
                disable();

                return;
            }

            // The handlers are installed before enabled is set, so a crash during the file work
            // below is passed straight to defaultHandler by uncaughtException.
            Thread.setDefaultUncaughtExceptionHandler(this);

            if (ndkSupport != null) {
                ndkSupport.setCrashHandler(this);
            }

            // process absent stacktrace.
            processAbsentDumps();

            // after then, retry sending previous files if any.
            resendCachedDumps();

            enabled.set(true);

            CrashLog.info(ExceptionHandlerComponent.class.getSimpleName() + " :::: " + "Initializing Successfully Completed" + " :::: ");

            // A true result from formatNow means no agreement request is pending, so full reports
            // are sent right away.
            if (formatNow()) {
                sendCrashReports(false);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            CrashLog.error("Exception occurred during " + ExceptionHandlerComponent.class.getSimpleName() + " initializing. " + "Exception Message : " + message);
            disable();
        }
    }

    /**
     * Completes the absent dumps left in dump_current into full reports.
     */
    void processAbsentDumps() {
        // Turns each name containing "absent" into a completed report named prefName plus
        // ".fbs.v3.stacktrace" or ".stacktrace", chosen by the current dump setting. The new name
        // no longer contains "absent", so later calls skip it. For example
        // "1700.absent.stacktrace" becomes "1700.stacktrace".
        String[] filesList = CrashFileUtils.listCrashFiles(context, "/dump_current");

        if (filesList == null || filesList.length == 0) return;

        for (String fileName : filesList) {
            String dumpFile = fileName;
            String prefName = stripExtension(fileName);

            // only consider absent crashes.
            if (!dumpFile.contains("absent")) {
                continue;
            }

            // Breadcrumbs are looked up by the same prefix the crash was saved under.
            ArrayList breadcrumbsList = breadcrumbs.loadLastBreadcrumbs(prefName);

            byte[] absentDump = CrashFileUtils.readCrashReport(context, "/dump_current", dumpFile);

            // The completed file is written before the absent one is deleted. If the write throws,
            // the absent file stays and is retried on the next enable().
            try {
                byte[] data = new CrashReportData.CrashReport(config, absentDump, breadcrumbsList,
                        ndkSupport.isDumpEnabled()).toBytes();

                try {
                    String reportFileName;
                    if (ndkSupport.isDumpEnabled()) {
                        reportFileName = prefName + ".fbs.v3.stacktrace";
                    } else {
                        reportFileName = prefName + ".stacktrace";
                    }

                    CrashFileUtils.writeCrashReport(context, data, "/dump_current", reportFileName);
                    CrashFileUtils.deleteCrashReport(context, "/dump_current", dumpFile);
                } catch (IOException e) {
                }
            } catch (JSONException e) {
                // dumpfile is malformed. just delete it.
                CrashFileUtils.deleteCrashReport(context, "/dump_current", dumpFile);
                // and the accompanied info files must be deleted as well.
                breadcrumbs.deleteLastFilesByPrefix(prefName);
            }
        }
    }

    /**
     * resend the cached dumpfiles to the server with no response from the server.
     */
    void resendCachedDumps() {
        // Retries reports that the send callbacks moved or wrote into dump_cached. Like
        // sendCrashReports, it keeps only the three names that sort last. Each remaining file is
        // posted with the summary stored under its prefix, and files with no valid summary are
        // deleted unsent.
        String[] filesList = CrashFileUtils.listCrashFiles(context, "/dump_cached");

        if (filesList == null || filesList.length == 0) return;

        Arrays.sort(filesList);

        if (filesList.length > 3) {
            int removeCount = filesList.length - 3;

            // Trimmed names lose their preferences entry first. The ignored mark is then cleared
            // on a successful delete or set on a failed one, so a later pass retries the delete.
            for (int i = 0; i < removeCount; i++) {
                String prefName = stripExtension(filesList[i]);
                config.removePref(prefName);

                if (config.isIgnoredCrash(filesList[i])) {
                    if (CrashFileUtils.deleteCrashReport(context, "/dump_cached", filesList[i])) {
                        config.removeIgnoredCrash(filesList[i]);
                    }
                } else {
                    if (!CrashFileUtils.deleteCrashReport(context, "/dump_cached", filesList[i])) {
                        config.addIgnoredCrash(filesList[i]);
                    }
                }
            }

            filesList = Arrays.copyOfRange(filesList, removeCount, filesList.length);
        }

        for (final String head : filesList) {

            // An ignored name is only deleted here, never resent.
            if (config.isIgnoredCrash(head)) {
                if (CrashFileUtils.deleteCrashReport(context, "/dump_cached", head)) {
                    config.removeIgnoredCrash(head);
                }
                continue;
            }

            final String prefName = stripExtension(head);

            String reportURL;
            // Names containing "minimal" are written by the minimal-report retry paths in
            // sendCrashReportData.
            if (head.contains("minimal")) {
                reportURL = config.getUrlForType(ReportType.CRASH_MINIMAL);
            } else {
                reportURL = config.getUrlForType(ReportType.CRASH);
            }

            if (TextUtils.isEmpty(reportURL)) {
                CrashLog.error("Invalid CrashReportURL. Do nothing.");
                continue;
            }

            // The summary lookup uses the prefix shared with the original dump, which is why the
            // send callbacks keep the preferences entry when they cache a file.
            CrashReportData.CrashSummary summary = loadCrashMetadata(prefName);
            if (summary != null) {
                ReportHeaders.Builder headerBuilder = new ReportHeaders.Builder()
                        .setGameCode(summary.getGameCd())
                        .setAppVersion(summary.getVersion())
                        .setCrashTypeCode(summary.getType())
                        .setDatetime(summary.getCrashDatetime())
                        .setSessionKey(summary.getSessionKey())
                        .setFormat(resolveFormat(head));

                final ReportHeaders headers = headerBuilder.build();
                final byte[] contentCached = CrashFileUtils.readCrashReport(context, "/dump_cached", head);

                HttpAsyncTask2.ResponseCallback asyncCallback = new HttpAsyncTask2.ResponseCallback() {
                    @Override
                    public void onResponse(CallResult result, Map<String, List<String>> headers, String content) {
                        // 에러에 따라 패킷 삭제 여부 결정
                        int errorCode = result.getCode();

                        // On the retry codes the cached file and its entry stay for the next
                        // enable(). Any other result deletes both, marking the name ignored if the
                        // deletion fails.
                        if (errorCode == 65537 || errorCode == 65540) {
                            // keep the cached report to retry later
                            CrashLog.info(head + " Error Occurred!\n");
                        } else {
                            if (!CrashFileUtils.deleteCrashReport(context, "/dump_cached", head)) {
                                config.addIgnoredCrash(head);
                            }

                            config.removePref(prefName);
                        }
                    }
                };
                Map<String, String> headerMap = headers.getHeaders(ReportHeaders.LogType.CrashLog);
                ConsoleLogSender.reportToUrl(reportURL, head.contains("fbs"), contentCached, headerMap, asyncCallback);

            } else {
                CrashFileUtils.deleteCrashReport(context, "/dump_cached", head);
                config.removePref(prefName);
            }
        }
    }

    /**
     * Sends the reports if the user always agrees, otherwise shows the agreement popup.
     */
    void resumeSending() {
        // Serves as the fallback when the agreement status is unknown. It sends full reports when
        // the user always agrees; otherwise it shows the agreement popup, whose answer comes back
        // through agreementListener. Does nothing if config is disabled.
        if (!ReflectionUtils.isComponentEnabled(config))
            return;

        if (config.isAlwaysAgreement()) {
            sendCrashReports(false);
        } else {
            agreementChecker.showAgreementPopup();
        }
    }

    /**
     * Installed by enable() as the default handler for threads without their own uncaught
     * exception handler.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        CrashLog.debug("CrashReporterInternal.uncaughtException() Called: ");

        // When the component is disabled, the throwable goes straight to the previous handler
        // without a report.
        if(!isEnabled()) {
            CrashLog.error("ExceptionHandlerComponent is not available.");
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
            return;
        }

        if (ReflectionUtils.isComponentEnabled(config)) {
            config.setDidCrashOnLastSession(true);
        }

        // 중복 처리 방지 코드
        if (!crashing.compareAndSet(false, true)) {
            // A second uncaught exception, on any thread, returns here without reaching
            // defaultHandler, so only the first crash is reported and passed on.
            return;
        }

        // Saves the crash as an absent file. The return value is ignored, so the listeners and the
        // previous handler run even when nothing was saved.
        handleException(e, CrashCause.JAVA_UNCHECKED);

        if (onCrashWithContextListener != null) {
            onCrashWithContextListener.onCrash(crashContext);
        } else if (onCrashListener != null) {
            onCrashListener.onCrash();
        }

        // Runs whichever listener was called, or none.
        saveContext();

        if (ReflectionUtils.isComponentEnabled(reportBuilder)) {
            reportBuilder.stopConsole();
        }

        // Handing on to the previous handler comes last, so the files and the context are written
        // before it runs.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * Assigned as a field initializer, which runs before the constructor body, so it is already
     * set when the constructor registers it with the agreement checker.
     */
    private AgreementChecker.AgreementListener agreementListener = new AgreementChecker.AgreementListener() {
        @Override
        public void onAgreementChanged(boolean isAgreed) {
            // Each agreement change starts a send pass with the new state: full reports once
            // agreed, as after an agreed status reply, and minimal ones otherwise.
            sendCrashReports(!isAgreed);
        }
    };
}
