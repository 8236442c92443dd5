/*
 * Defines the payload records of a crash and network reporting client: app and device state, crash
 * reports, network call logs, timed samples, HTTP and ping statistics, context logs and crash
 * summaries. Each record copies its values into fields when it is built, mostly from a
 * CrashReportComponent and the package info. It then serializes them either through
 * FlatbuffersUtils or as org.json text turned into bytes. Where a record has a toBytes method, its
 * per-instance useFlatbuffer flag picks between the two. Device facts read from Build and
 * SystemInfo live in static fields that every record shares. CrashReport.toJsonBytesV2,
 * ReportRequest.toJsonString and CrashSummary.toJsonBytes write the keys that their parsing
 * constructors read back, so those records can be stored as text and rebuilt later.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves only as a holder for the nested record classes and the shared device constants; the outer
 * class has no instance fields or methods of its own.
 */
class CrashReportData {
    /**
     * These constants are read once, when the class is first initialized, and every record built
     * afterwards reuses them. A change to Build or SystemInfo results later in the process is
     * therefore not seen.
     */
    private static final String deviceModel = Build.MODEL;
    private static final String product = Build.PRODUCT;
    private static final String brand = Build.BRAND;
    private static final String osRelease = Build.VERSION.RELEASE;
    /**
     * The CPU ABI text comes from SystemInfo and is appended to CrashReport output as cpuType.
     */
    private static final String cpuType = SystemInfo.getCpuAbi();
    /**
     * Locale.getDefault() is captured at class initialization, so a locale change made later in
     * the process does not reach any report.
     */
    private static final String locale = Locale.getDefault().toString();
    /**
     * Stored as an int: 1 when SystemInfo.isRooted() returns true, 0 otherwise.
     * CrashReport.toJsonBytes writes it as the string "1" or "0", while its flatbuffer form passes
     * the int.
     */
    private static final int pirated = SystemInfo.isRooted() ? 1 : 0;
    /**
     * Offset text from SystemInfo, fixed at class initialization like the other constants.
     */
    private static final String timeZone = SystemInfo.getTimezoneOffset();

    /**
     * One network call record. The constructor assigns every field, so the -1 and "" initializers
     * are always overwritten. Null strings become "", so the serializers never receive a null
     * string from this class.
     */
    static class NetworkLogData {
        private String url = "";
        private String method = "";
        private String protocol = "";
        private String host = "";
        private int port = -1;
        private String path = "";
        private int statusCode = -1;
        private long startTime = -1;
        private long endTime = -1;
        private String errorName = "";
        private long responseSize = -1;
        private String errorDetail = "";
        private String exceptionName = "";

        private boolean useFlatbuffer;

        /**
         * Ints and longs are stored exactly as given, negatives included. Each string argument is
         * passed through a null-to-"" check so that JSONArray.put and the native serializer get
         * real strings.
         */
        NetworkLogData(String url, String method, String protocol, String host, int port, String path, int statusCode, long startTime, long endTime, String errorName, long responseSize, String errorDetail, String exceptionName, boolean useFlatbuffer) {
            this.url = url == null ? "" : url;
            this.method = method == null ? "" : method;
            this.protocol = protocol == null ? "" : protocol;
            this.host = host == null ? "" : host;
            this.port = port;
            this.path = path == null ? "" : path;
            this.statusCode = statusCode;
            this.startTime = startTime;
            this.endTime = endTime;
            this.errorName = errorName == null ? "" : errorName;
            this.responseSize = responseSize;
            this.errorDetail = errorDetail == null ? "" : errorDetail;
            this.exceptionName = exceptionName == null ? "" : exceptionName;
            this.useFlatbuffer = useFlatbuffer;
        }

        /**
         * The encoding is chosen by the flag fixed at construction. With useFlatbuffer false, the
         * result is the JSON array text from toJsonBytes.
         */
        public byte[] toBytes() {
            return useFlatbuffer ? toFlatbuffer() : toJsonBytes();
        }

        public byte[] toFlatbuffer() {
            // Arguments follow the constructor order, path included. toBreadcrumbBytes passes the
            // same list, prefixed with the report time and the breadcrumb type.
            return FlatbuffersUtils.serializeNetworkLogDataNative(
                    url,
                    method,
                    protocol,
                    host,
                    port,
                    path,
                    statusCode,
                    startTime,
                    endTime,
                    errorName,
                    responseSize,
                    errorDetail,
                    exceptionName
            );
        }

        public byte[] toJsonBytes() {
            // Builds a positional JSON array whose order differs from the constructor, because
            // host comes before url. Readers can identify each value only by its index, so the 13
            // slots must keep this order.
            JSONArray array = new JSONArray();
            array.put(host);
            array.put(url);
            array.put(method);
            array.put(protocol);
            array.put(port);
            // Slot 5 is always an empty string. path is written only in the flatbuffer and
            // breadcrumb forms, never in the two JSON forms.
            array.put("");
            array.put(statusCode);
            array.put(startTime);
            array.put(endTime);
            array.put(errorName);
            array.put(responseSize);
            array.put(errorDetail);
            array.put(exceptionName);

            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            return array.toString().getBytes();
        }

        /**
         * Serializes this call as a breadcrumb, with reportTime and breadcrumbType first and then
         * the same fields in the same order as toFlatbuffer. It ignores useFlatbuffer and always
         * goes through the native serializer.
         */
        byte[] toBreadcrumbBytes(long reportTime, int breadcrumbType) {
            return FlatbuffersUtils.serializeNetworkBreadcrumbNative(
                    reportTime,
                    breadcrumbType,
                    url,
                    method,
                    protocol,
                    host,
                    port,
                    path,
                    statusCode,
                    startTime,
                    endTime,
                    errorName,
                    responseSize,
                    errorDetail,
                    exceptionName
            );
        }

        /**
         * Builds the same 13-slot array as toJsonBytes but returns it as a JSONArray. The array
         * can then be nested in a larger JSON document without a string round trip.
         */
        JSONArray toJsonArray() {
            JSONArray array = new JSONArray();
            array.put(host);
            array.put(url);
            array.put(method);
            array.put(protocol);
            array.put(port);
            array.put("");
            array.put(statusCode);
            array.put(startTime);
            array.put(endTime);
            array.put(errorName);
            array.put(responseSize);
            array.put(errorDetail);
            array.put(exceptionName);

            return array;
        }
    }

    /**
     * A single float reading with a label and a timestamp. A null label is stored as "".
     */
    static class TimedSample {
        private float value = -1;
        private String label = "";
        private long timestamp = -1;
        private boolean useFlatbuffer;

        TimedSample(float value, String label, long timestamp, boolean useFlatbuffer) {
            this.value = value;
            this.label = label == null ? "" : label;
            this.timestamp = timestamp;
            this.useFlatbuffer = useFlatbuffer;
        }

        public byte[] toBytes() {
            return useFlatbuffer ? toFlatbuffer() : toJsonBytes();
        }

        /**
         * The flatbuffer form passes the three fields directly, in constructor order.
         */
        public byte[] toFlatbuffer() {
            return FlatbuffersUtils.serializeTimedSample(value, label, timestamp);
        }

        public byte[] toJsonBytes() {
            JSONArray array = new JSONArray();
            // The try block matters for value. JSONArray.put widens the float to a double and
            // throws JSONException for NaN or infinity, so value = Float.NaN makes this method
            // return new byte[0] rather than a JSON text.
            try {
                array.put(value);
                array.put(label);
                array.put(timestamp);
            } catch (JSONException e) {
                return new byte[0];
            }
            return array.toString().getBytes();
        }
    }

    /**
     * A named record made of five ints, a text and a timestamp. Only text is converted from null
     * to "" in the constructor.
     */
    static class NetworkStatRecord {
        private String name = "";
        private int first = -1;
        private int second = -1;
        private int third = -1;
        private int fourth = -1;
        private int fifth = -1;
        private String text = "";
        private long timestamp = -1;
        private boolean useFlatbuffer;

        NetworkStatRecord(String name, int first, int second, int third, int fourth, int fifth, String text, long timestamp, boolean useFlatbuffer) {
            this.name = name;
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
            this.fifth = fifth;
            this.text = text == null ? "" : text;
            this.timestamp = timestamp;
            this.useFlatbuffer = useFlatbuffer;
        }

        public byte[] toBytes() {
            return useFlatbuffer ? toFlatbuffer() : toJsonBytes();
        }

        public byte[] toFlatbuffer() {
            // Passes all eight values in constructor order, the same order the JSON form uses.
            return FlatbuffersUtils.serializeNetworkStat(name, first, second, third, fourth, fifth, text, timestamp);
        }

        public byte[] toJsonBytes() {
            // Builds an eight-slot positional array in constructor order: name, the five ints,
            // text, then timestamp.
            JSONArray array = new JSONArray();
            array.put(name);
            array.put(first);
            array.put(second);
            array.put(third);
            array.put(fourth);
            array.put(fifth);
            array.put(text);
            array.put(timestamp);
            return array.toString().getBytes();
        }
    }

    /**
     * A small crash record holding game code, version, type, time and session key. It can be
     * rebuilt from the JSON that its own toJsonBytes writes.
     */
    static class CrashSummary {
        private String deviceOs = "android";
        private String gameCd;
        private String version;
        private String sdkVersion = "v1.4.1";
        private int type;
        private long crashDatetime;
        private String sessionKey;

        private boolean useFlatbuffer;

        /**
         * Parses text produced by toJsonBytes. A null or empty string returns at once, leaving the
         * strings null and the numbers 0, which isValid rejects. Malformed JSON throws in the
         * JSONObject constructor before any field is set, and the exception is ignored with the
         * same result. useFlatbuffer is never set on this path, so toBytes on such an instance
         * always yields JSON.
         */
        CrashSummary(String json) {
            if (TextUtils.isEmpty(json)) {
                return;
            }

            try {
                JSONObject sessionContext = new JSONObject(json);
                gameCd = sessionContext.optString("gameCd", "");
                version = sessionContext.optString("version", "");
                // A missing SDKVer key yields "", which replaces the "v1.4.1" default.
                sdkVersion = sessionContext.optString("SDKVer", "");
                // toJsonBytes writes type and crashDatetime as strings, and optInt and optLong
                // convert numeric strings, so "3" reads back as 3. A missing or non-numeric value
                // gives -1, which isValid treats as absent.
                type = sessionContext.optInt("type", -1);
                crashDatetime = sessionContext.optLong("crashDatetime", -1);
                sessionKey = sessionContext.optString("sessionKey", "");
            } catch (JSONException ignore) {
            }
        }

        /**
         * Direct constructor for values that are already known. Unlike the parsing constructor, it
         * keeps sdkVersion at "v1.4.1".
         */
        CrashSummary(String gameCd, String version, int type, long crashDatetime, String sessionKey, boolean useFlatbuffer) {
            this.gameCd = gameCd;
            this.version = version;
            sdkVersion = "v1.4.1";
            this.type = type;
            this.crashDatetime = crashDatetime;
            this.sessionKey = sessionKey;
            this.useFlatbuffer = useFlatbuffer;
        }

        public String getVersion() {
            return version;
        }

        public long getCrashDatetime() {
            return crashDatetime;
        }

        public int getType() {
            return type;
        }

        public String getGameCd() {
            return gameCd;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        boolean isValid() {
            // Returns true only when all three strings are non-empty and neither number equals -1.
            // For example, type 2 with crashDatetime 0 and non-empty strings is valid, because 0
            // is not the sentinel; a type of -1 from a missing key is invalid.
            return !TextUtils.isEmpty(gameCd) && !TextUtils.isEmpty(version) && !TextUtils.isEmpty(sessionKey) && type != -1 && crashDatetime != -1;
        }

        public byte[] toBytes() {
            return useFlatbuffer ? toFlatbuffer() : toJsonBytes();
        }

        public byte[] toFlatbuffer() {
            return FlatbuffersUtils.serializeCrashSummary(deviceOs, gameCd, version, sdkVersion, type, crashDatetime, sessionKey);
        }

        /**
         * The key names must match what the parsing constructor reads: gameCd, version, SDKVer,
         * type, crashDatetime and sessionKey. The os key is written but never read back.
         */
        public byte[] toJsonBytes() {
            JSONObject sessionContext = new JSONObject();
            try {
                sessionContext.put("os", deviceOs);
                sessionContext.put("gameCd", gameCd);
                sessionContext.put("version", version);
                sessionContext.put("SDKVer", sdkVersion);
                // Numbers are written as strings, so type 2 becomes "2" and a time of 1700 becomes
                // "1700".
                sessionContext.put("type", String.valueOf(type));
                sessionContext.put("crashDatetime", String.valueOf(crashDatetime));
                sessionContext.put("sessionKey", sessionKey);
            } catch (JSONException e) {
                return new byte[0];
            }

            return sessionContext.toString().getBytes();
        }
    }

    /**
     * A snapshot of app and device state. Most values are copied from the component once, in the
     * constructor. The vendor player id and device key are instead fetched from the component each
     * time a serializer runs.
     */
    static class AppStateReport {
        /**
         * This instance field shadows the enclosing class's static deviceModel and is initialized
         * from it.
         */
        private String deviceModel = CrashReportData.deviceModel;
        private String deviceOs = "android";
        private String osRelease = CrashReportData.osRelease;
        private String sdkVersion = "v1.4.1";
        private String appVersion;
        private String packageName;
        private String userKey;
        private String deviceId;
        private String gameCd;
        private String geoLocation;
        private String city;
        private long reportDatetime = -1;
        private String memoryWarning = "";
        private String carrier;
        private String sessionKey;
        private boolean emulator;
        private String networkKind;

        boolean useFlatbuffer;
        private CrashReportComponent component;

        AppStateReport(CrashReportComponent component, boolean useFlatbuffer) {
            this.component = component;
            // The time comes from SystemInfo.estimateCurrentTime() at construction, not at
            // serialization. A report that is built now and sent later therefore carries its build
            // time.
            reportDatetime = SystemInfo.estimateCurrentTime();
            appVersion = component.getAppVersion();
            packageName = component.getPackageName2();
            userKey = component.getUserName();
            deviceId = component.getAndroidId();
            gameCd = component.getAppId();
            geoLocation = component.getCountryCode();
            city = component.getIsoCity();
            carrier = component.getMccMnc();
            sessionKey = component.getReportId();
            emulator = component.isEmulator();
            networkKind = component.getNetworkType();
            this.useFlatbuffer = useFlatbuffer;
        }

        public byte[] toBytes() {
            return useFlatbuffer ? toFlatbuffer() : toJsonBytes();
        }

        public byte[] toFlatbuffer() {
            // Java passes these arguments by position, so this order must match
            // serializeAppState's parameter list exactly. The last two are read from the component
            // at call time.
            return FlatbuffersUtils.serializeAppState(
                    deviceModel,
                    deviceOs,
                    osRelease,
                    sdkVersion,
                    appVersion,
                    packageName,
                    userKey,
                    deviceId,
                    gameCd,
                    geoLocation,
                    city,
                    reportDatetime,
                    memoryWarning,
                    carrier,
                    sessionKey,
                    emulator,
                    networkKind,
                    component.getPlayerId(),
                    component.getDeviceKey()
            );
        }


        public byte[] toJsonBytes() {
            // The JSON keys differ from the field names in places: osRelease is written as
            // deviceOsVer, and the vendor ids are written as vendorUserKey and vendorDeviceId.
            JSONObject report = new JSONObject();
            try {
                report.put("gameCd", gameCd);
                report.put("packageName", packageName);
                report.put("deviceOs", deviceOs);
                report.put("appVersion", appVersion);
                report.put("deviceModel", deviceModel);
                report.put("deviceOsVer", osRelease);
                report.put("geoLocation", geoLocation);
                report.put("city", city);
                report.put("userKey", userKey);
                report.put("deviceId", deviceId);
                report.put("sdkVersion", sdkVersion);
                report.put("reportDatetime", reportDatetime);
                report.put("memoryWarning", memoryWarning);
                report.put("carrier", carrier);
                report.put("sessionKey", sessionKey);
                report.put("emulator", emulator);
                report.put("networkKind", networkKind);
                // vendorUserKey and vendorDeviceId are read live from the component rather than
                // from fields, so they reflect its state when this method runs.
                report.put("vendorUserKey", component.getPlayerId());
                report.put("vendorDeviceId", component.getDeviceKey());
            } catch (JSONException e) {
                return new byte[0];
            }

            return report.toString().getBytes();
        }
    }

    /**
     * Context text tagged with the component's game code and session key, captured at
     * construction. It has no toBytes method, so callers choose toFlatbuffer or toJsonBytes
     * directly.
     */
    static class ContextLog {
        private final String deviceOs = "android";
        private String gameCd = "";
        private String context = "";
        private long reportDatetime = -1;
        private String sessionKey = "";

        ContextLog(CrashReportComponent component, String context, long reportDatetime, boolean useFlatbuffer) {
            // The game code and session key are read from the component here, so a later change of
            // session does not affect this log.
            gameCd = component.getAppId();
            this.context = context;
            sessionKey = component.getReportId();
            this.reportDatetime = reportDatetime;
        }

        String getGameCd() {
            return gameCd;
        }

        String getSessionKey() {
            return sessionKey;
        }

        public byte[] toFlatbuffer() {
            return FlatbuffersUtils.serializeContextLog(
                    gameCd,
                    deviceOs,
                    context,
                    reportDatetime,
                    sessionKey
            );
        }

        public byte[] toJsonBytes() {
            JSONObject contextLog = new JSONObject();
            try {
                contextLog.put("gameCd", gameCd);
                contextLog.put("deviceOs", deviceOs);
                contextLog.put("context", context);
                contextLog.put("reportDatetime", reportDatetime);
                contextLog.put("sessionKey", sessionKey);
            } catch (JSONException e) {
                // On a JSON failure this returns a zero-length byte array, the same result other
                // records get from new byte[0].
                return "".getBytes();
            }

            return contextLog.toString().getBytes();
        }
    }

    /**
     * The header for a batch of breadcrumbs sent as one request. It is built either live from a
     * Context and a component, or from a string that toJsonString stored earlier. withBreadcrumbs
     * attaches the payload before serialization.
     */
    static class ReportRequest {
        private final String deviceModel = CrashReportData.deviceModel;
        private String deviceOs = "android";
        private String osRelease = CrashReportData.osRelease;
        private String sdkVersion = "v1.4.1";
        private String appVersion = "";
        private String packageName = "";
        private String userKey = "";
        private String deviceId = "";
        private String gameCd = "";
        private String geoLocation = "";
        private String city = "";
        private String ip = "";
        private ArrayList<byte[]> breadcrumbs = new ArrayList<>();
        private String carrier = "";
        private String sessionKey = "";
        private boolean emulator;

        private CrashReportComponent component;

        ReportRequest(Context context, CrashReportComponent component, boolean useDefaultTime) {
            this.component = component;

            // Falls back to "not set" when the package info or its versionName is missing, so
            // appVersion is non-null on this path.
            PackageInfo packageInfo = SystemInfo.getPackageInfo(context);
            if (packageInfo != null && packageInfo.versionName != null) {
                appVersion = packageInfo.versionName;
            } else {
                appVersion = "not set";
            }

            packageName = context.getPackageName();

            // Identity fields are copied only when ReflectionUtils.isComponentEnabled reports the
            // component as usable. Otherwise they keep their "" defaults and emulator stays false.
            if (ReflectionUtils.isComponentEnabled(component)) {
                userKey = component.getUserName();
                deviceId = component.getAndroidId();
                gameCd = component.getAppId();
                geoLocation = component.getCountryCode();
                city = component.getIsoCity();
                carrier = component.getMccMnc();
                ip = component.getClientIp();
                sessionKey = component.getReportId();
                emulator = component.isEmulator();
            }
        }

        /*
         * Parse ReportRequest from stored json string.
         */
        ReportRequest(CrashReportComponent component, String reportJson) throws JSONException {
            // Rebuilds a request from toJsonString output, and an empty string returns with every
            // field left at its default. Each getString throws JSONException when its key is
            // missing, and the exception reaches the caller. deviceModel, deviceOs and breadcrumbs
            // keep their defaults, and emulator comes from the current component rather than from
            // stored data.
            if (TextUtils.isEmpty(reportJson)) {
                return;
            }

            this.component = component;

            JSONObject request = new JSONObject(reportJson);
            osRelease = request.getString("deviceOsVer");
            appVersion = request.getString("version");
            packageName = request.getString("packageName");
            gameCd = request.getString("gameCd");
            geoLocation = request.getString("geoLocation");
            ip = request.getString("ip");
            city = request.getString("city");
            userKey = request.getString("userKey");
            deviceId = request.getString("deviceId");
            sdkVersion = request.getString("sdkVersion");
            carrier = request.getString("carrier");
            sessionKey = request.getString("sessionKey");
            emulator = component.isEmulator();
        }

        public String getAppVersion() {
            return appVersion;
        }

        /**
         * Stores the caller's list itself rather than a copy, and returns this so the call can be
         * chained after a constructor.
         */
        ReportRequest withBreadcrumbs(ArrayList<byte[]> breadcrumbs) {
            this.breadcrumbs = breadcrumbs;
            return this;
        }

        public void setUserKey(String userKey) {
            this.userKey = userKey;
        }

        public String getGameCd() {
            return gameCd;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public byte[] toFlatbuffer() {
            // Values are passed by position in an Object array. The breadcrumbs entry is the list
            // object itself, and the vendor ids are read from the component at this moment.
            return FlatbuffersUtils.serializeReportRequest(new Object[]{
                    deviceModel,
                    deviceOs,
                    osRelease,
                    sdkVersion,
                    appVersion,
                    packageName,
                    userKey,
                    deviceId,
                    gameCd,
                    geoLocation,
                    city,
                    ip,
                    breadcrumbs,
                    carrier,
                    sessionKey,
                    emulator,
                    component.getPlayerId(),
                    component.getDeviceKey()
            });
        }

        /**
         * Each breadcrumb must be JSON array text, such as NetworkLogData.toJsonBytes produces. A
         * single entry that fails to parse sends the whole method to the catch, and the result is
         * an empty byte array.
         */
        public byte[] toJsonBytes() {
            JSONObject request = new JSONObject();
            try {
                request.put("deviceOs", deviceOs);
                request.put("deviceOsVer", osRelease);
                request.put("version", appVersion);
                request.put("packageName", packageName);
                request.put("gameCd", gameCd);
                request.put("geoLocation", geoLocation);
                request.put("deviceModel", deviceModel);
                request.put("ip", ip);
                // String.valueOf turns a null city into the text "null", so the key is kept
                // instead of being dropped by put.
                request.put("city", String.valueOf(city));
                request.put("userKey", userKey);
                request.put("deviceId", deviceId);
                request.put("sdkVersion", sdkVersion);
                request.put("carrier", carrier);
                request.put("sessionKey", sessionKey);
                // emulator is read from the component here, not from the field that the
                // constructors set.
                request.put("emulator", component.isEmulator());
                request.put("vendorUserKey", component.getPlayerId());
                request.put("vendorDeviceId", component.getDeviceKey());
                JSONArray data = new JSONArray();
                for (byte[] breadcrumb : breadcrumbs) {
                    data.put(new JSONArray(new String(breadcrumb)));
                }
                request.put("data", data);
            } catch (JSONException e) {
                return "".getBytes();
            }

            return request.toString().getBytes();
        }

        /**
         * Writes exactly the twelve keys the parsing constructor reads, so this output can be
         * stored and later turned back into a ReportRequest. userKey is taken from the component
         * now, so it can differ from the field after setUserKey has been called.
         */
        public String toJsonString() {
            JSONObject request = new JSONObject();
            try {
                request.put("deviceOsVer", osRelease);
                request.put("version", appVersion);
                request.put("packageName", packageName);
                request.put("gameCd", gameCd);
                request.put("geoLocation", geoLocation);
                request.put("ip", ip);
                request.put("city", String.valueOf(city));
                request.put("userKey", component.getUserName());
                request.put("deviceId", deviceId);
                request.put("sdkVersion", sdkVersion);
                request.put("carrier", carrier);
                request.put("sessionKey", sessionKey);
            } catch (JSONException e) {
                return "";
            }

            return request.toString();
        }
    }

    /**
     * The request header for HTTP statistics about one target URL, with its breadcrumbs filtered
     * by setBreadcrumbs. Unlike ReportRequest, it copies identity fields from the component
     * without any enabled check.
     */
    static class HttpStatReport {
        private final String deviceModel = CrashReportData.deviceModel;
        private String deviceOs = "android";
        private String osRelease = CrashReportData.osRelease;
        private String sdkVersion = "v1.4.1";
        private String appVersion = "";
        private String packageName = "";
        private String userKey = "";
        private String deviceId = "";
        private String gameCd = "";
        private String geoLocation = "";
        private String city = "";
        private String ip = "";
        private String targetUrl = "";
        private List<byte[]> breadcrumbs = new ArrayList<>();
        private String carrier = "";
        private String sessionKey = "";
        private boolean emulator;

        private CrashReportComponent component;

        HttpStatReport(Context context, CrashReportComponent component, String targetUrl, boolean useDefaultTime) {
            this.component = component;

            // Uses the same version fallback as the other live constructors: "not set" when the
            // package info or its versionName is missing.
            PackageInfo packageInfo = SystemInfo.getPackageInfo(context);
            if (packageInfo != null && packageInfo.versionName != null) {
                appVersion = packageInfo.versionName;
            } else {
                appVersion = "not set";
            }

            packageName = context.getPackageName();

            userKey = component.getUserName();
            deviceId = component.getAndroidId();
            gameCd = component.getAppId();
            geoLocation = component.getCountryCode();
            city = component.getIsoCity();
            carrier = component.getMccMnc();
            ip = component.getClientIp();
            sessionKey = component.getReportId();
            emulator = component.isEmulator();

            this.targetUrl = targetUrl;
        }

        String getAppVersion() {
            return appVersion;
        }

        void setBreadcrumbs(List<byte[]> breadcrumbs) {
            // Copies into a new list only the entries that pass the HTTPSTAT_LOG_DATA flatbuffer
            // check, keeping their original order. The caller's list is left unchanged, and an
            // empty input gives an empty list.
            ArrayList<byte[]> validBreadcrumbs = new ArrayList<>();
            for (byte[] breadcrumb : breadcrumbs) {
                if (FlatbuffersUtils.isValidFlatbuffer(FlatbuffersUtils.FlatbuffersLogType.HTTPSTAT_LOG_DATA, breadcrumb)) {
                    validBreadcrumbs.add(breadcrumb);
                }
            }
            this.breadcrumbs = validBreadcrumbs;
        }

        String getGameCd() {
            return gameCd;
        }

        String getSessionKey() {
            return sessionKey;
        }

        public byte[] toFlatbuffer() {
            // Values are passed by position; targetUrl sits between ip and breadcrumbs, and that
            // slot is what sets this array apart from ReportRequest's.
            return FlatbuffersUtils.serializeHttpStat(new Object[]{
                    deviceModel,
                    deviceOs,
                    osRelease,
                    sdkVersion,
                    appVersion,
                    packageName,
                    userKey,
                    deviceId,
                    gameCd,
                    geoLocation,
                    city,
                    ip,
                    targetUrl,
                    breadcrumbs,
                    carrier,
                    sessionKey,
                    emulator,
                    component.getPlayerId(),
                    component.getDeviceKey()
            });
        }

        public byte[] toJsonBytes() {
            JSONObject report = new JSONObject();
            try {
                report.put("deviceOs", deviceOs);
                report.put("deviceOsVer", osRelease);
                report.put("version", appVersion);
                report.put("packageName", packageName);
                report.put("gameCd", gameCd);
                report.put("geoLocation", geoLocation);
                report.put("deviceModel", deviceModel);
                report.put("ip", ip);
                report.put("targetUrl", targetUrl);
                report.put("city", String.valueOf(city));
                // userKey is read from the component at call time, while toFlatbuffer uses the
                // field copied at construction.
                report.put("userKey", component.getUserName());
                report.put("deviceId", deviceId);
                report.put("sdkVersion", sdkVersion);
                report.put("carrier", carrier);
                report.put("sessionKey", sessionKey);
                JSONArray data = new JSONArray();
                for (byte[] breadcrumb : breadcrumbs) {
                    // Any retained entry that is not JSON array text throws JSONException, and the
                    // method then returns an empty byte array.
                    data.put(new JSONArray(new String(breadcrumb)));
                }
                report.put("data", data);
                report.put("emulator", emulator);
                report.put("vendorUserKey", component.getPlayerId());
                report.put("vendorDeviceId", component.getDeviceKey());
            } catch (JSONException e) {
                return "".getBytes();
            }

            return report.toString().getBytes();
        }
    }

    /**
     * Has the same layout as HttpStatReport, but it carries a target host in place of a URL and
     * checks its breadcrumbs as PING_LOG_DATA.
     */
    static class PingReport {
        private final String deviceModel = CrashReportData.deviceModel;
        private String deviceOs = "android";
        private String osRelease = CrashReportData.osRelease;
        private String sdkVersion = "v1.4.1";
        private String appVersion = "";
        private String packageName = "";
        private String userKey = "";
        private String deviceId = "";
        private String gameCd = "";
        private String geoLocation = "";
        private String city = "";
        private String ip = "";
        private String targetHost = "";
        private List<byte[]> breadcrumbs = new ArrayList<>();
        private String carrier = "";
        private String sessionKey = "";
        private boolean emulator;

        private CrashReportComponent component;

        PingReport(Context context, CrashReportComponent component, String targetHost, boolean useFlatbuffer) {
            this.component = component;

            PackageInfo packageInfo = SystemInfo.getPackageInfo(context);
            if (packageInfo != null && packageInfo.versionName != null) {
                appVersion = packageInfo.versionName;
            } else {
                appVersion = "not set";
            }

            packageName = context.getPackageName();

            userKey = component.getUserName();
            deviceId = component.getAndroidId();
            gameCd = component.getAppId();
            geoLocation = component.getCountryCode();
            city = component.getIsoCity();
            carrier = component.getMccMnc();
            ip = component.getClientIp();
            sessionKey = component.getReportId();
            emulator = component.isEmulator();

            this.targetHost = targetHost;
        }

        String getAppVersion() {
            return appVersion;
        }

        void setBreadcrumbs(List<byte[]> breadcrumbs) {
            // Copies into a fresh list only the entries that pass the PING_LOG_DATA flatbuffer
            // check, in their original order.
            ArrayList<byte[]> validBreadcrumbs = new ArrayList<>();
            for (byte[] breadcrumb : breadcrumbs) {
                if (FlatbuffersUtils.isValidFlatbuffer(FlatbuffersUtils.FlatbuffersLogType.PING_LOG_DATA, breadcrumb)) {
                    validBreadcrumbs.add(breadcrumb);
                }
            }
            this.breadcrumbs = validBreadcrumbs;
        }

        String getGameCd() {
            return gameCd;
        }

        String getSessionKey() {
            return sessionKey;
        }

        public byte[] toFlatbuffer() {
            // Values are passed by position, with targetHost in the slot that HttpStatReport uses
            // for targetUrl.
            return FlatbuffersUtils.serializePingReport(new Object[]{
                    deviceModel,
                    deviceOs,
                    osRelease,
                    sdkVersion,
                    appVersion,
                    packageName,
                    userKey,
                    deviceId,
                    gameCd,
                    geoLocation,
                    city,
                    ip,
                    targetHost,
                    breadcrumbs,
                    carrier,
                    sessionKey,
                    emulator,
                    component.getPlayerId(),
                    component.getDeviceKey()
            });
        }

        public byte[] toJsonBytes() {
            JSONObject report = new JSONObject();
            try {
                report.put("deviceOs", deviceOs);
                report.put("deviceOsVer", osRelease);
                report.put("version", appVersion);
                report.put("packageName", packageName);
                report.put("gameCd", gameCd);
                report.put("geoLocation", geoLocation);
                report.put("deviceModel", deviceModel);
                report.put("ip", ip);
                report.put("targetHost", targetHost);
                report.put("city", String.valueOf(city));
                // As in HttpStatReport, userKey comes from the component at call time rather than
                // from the field.
                report.put("userKey", component.getUserName());
                report.put("deviceId", deviceId);
                report.put("sdkVersion", sdkVersion);
                report.put("carrier", carrier);
                report.put("sessionKey", sessionKey);
                JSONArray data = new JSONArray();
                for (byte[] breadcrumb : breadcrumbs) {
                    // A breadcrumb that does not parse as a JSON array makes the whole method
                    // return an empty byte array.
                    data.put(new JSONArray(new String(breadcrumb)));
                }
                report.put("data", data);
                report.put("emulator", emulator);
                report.put("vendorUserKey", component.getPlayerId());
                report.put("vendorDeviceId", component.getDeviceKey());
            } catch (JSONException e) {
                return "".getBytes();
            }

            return report.toString().getBytes();
        }
    }

    /**
     * The full crash record. It is either built live, through the first constructor and then
     * update with the crash details, or restored from toJsonBytesV2 output plus separately stored
     * breadcrumbs. toBytes then emits either the flatbuffer form or the JSON form from
     * toJsonBytes.
     */
    static class CrashReport {
        /**
         * Starts as the running OS release. The restoring constructor replaces it with the stored
         * userInfo.os value.
         */
        private String osName = CrashReportData.osRelease;
        private String sdkVersion = "v1.4.1";
        private String appVersion = "";
        private String versionCode = "";
        private String packageName = "";
        private String userKey = "";
        private String deviceId = "";
        private String gameCd = "";
        private String unityVersion = "";
        private String unrealVersion = "";
        private String geoLocation = "";
        private String city = "";
        /**
         * soFileInfos holds flatbuffer-encoded library entries and is filled only when
         * useFlatbuffer is true. soFileInfoJson holds the same libraries as name/hash objects and
         * is filled in both modes.
         */
        private ArrayList<byte[]> soFileInfos = new ArrayList<>();
        private JSONArray soFileInfoJson = new JSONArray();
        private long crashDatetime = -1;
        private int tag = -1;
        private int type = -1;
        private String exceptionName = "";
        private String exceptionDetail = "";
        private String ndkDump = "";
        /**
         * ndkDumpBytes carries the raw native dump for the flatbuffer form, and ndkDump carries it
         * Base64-encoded for the JSON form. The restoring constructor fills only one of them,
         * chosen by useFlatbuffer.
         */
        private byte[] ndkDumpBytes = new byte[0];
        private ArrayList<byte[]> breadcrumbs = new ArrayList<>(0);
        private long memFree = -1;
        private long memTotal = -1;
        private long memFreeVm = -1;
        private long memMaxVm = -1;
        private long diskTotal = -1;
        private long diskFree = -1;
        private long sdTotal = -1;
        private long sdFree = -1;
        private long nativeHeapTotal = -1;
        private long nativeHeapAllocated = -1;
        private long nativeHeapFree = -1;
        private String carrier = "";
        private int battery = -1;
        private int orientation = -1;
        private String ndkDumpPath = "";
        private String lastLogcat = "";
        private String platformVersion = "";
        private String platformErrorLocation = "";
        private String platformErrorApiName = "";
        private int platformErrorCode = -1;
        private String sessionKey = "";
        private boolean emulator = false;
        private String vendorUserKey = "";
        private String vendorDeviceId = "";
        /**
         * Custom context text. update takes it from CustomData, and the restoring constructor
         * takes it from the per-session dump file.
         */
        private String contextDump = "";

        private CrashReportComponent component;
        private boolean useFlatbuffer;

        CrashReport(Context context, CrashReportComponent component, boolean useFlatbuffer) {
            this.component = component;

            PackageInfo packageInfo = SystemInfo.getPackageInfo(context);
            if (packageInfo != null && packageInfo.versionName != null) {
                appVersion = packageInfo.versionName;
            } else {
                appVersion = "not set";
            }

            // versionCode is "" when the package info is missing; otherwise it is the int
            // versionCode as text, so 42 becomes "42".
            versionCode = packageInfo != null ? String.valueOf(packageInfo.versionCode) : "";

            packageName = context.getPackageName();

            deviceId = component.getAndroidId();
            geoLocation = component.getCountryCode();
            city = component.getIsoCity();

            // Produces one entry per library name from SystemInfo.collectLibraryHashes, using the
            // application context.
            Map<String, String> hashList = SystemInfo.collectLibraryHashes(context.getApplicationContext());
            for (Map.Entry<String, String> entry : hashList.entrySet()) {
                String name = entry.getKey();
                String hash = entry.getValue();

                if (useFlatbuffer) {
                    byte[] binaryFile = FlatbuffersUtils.serializeBinaryFile(hash, name);
                    // Entries that fail the BINARY_FILE validity check are left out of soFileInfos
                    // but still appear in soFileInfoJson, so the two lists can differ in length.
                    if (FlatbuffersUtils.isValidFlatbuffer(FlatbuffersUtils.FlatbuffersLogType.BINARY_FILE, binaryFile)) {
                        soFileInfos.add(binaryFile);
                    }
                }

                JSONObject item = new JSONObject();
                // A null hash leaves its key out, because put with a null value removes the key.
                // Any JSONException is ignored and the item is still appended.
                try {
                    item.put("name", name);
                    item.put("hash", hash);
                } catch (JSONException e) {
                }

                soFileInfoJson.put(item);
            }

            gameCd = component.getAppId();
            unityVersion = component.getUnityVersion();
            unrealVersion = component.getUnrealVersion();
            sessionKey = component.getReportId();
            emulator = component.isEmulator();

            this.useFlatbuffer = useFlatbuffer;
        }

        /**
         * Restores a report from toJsonBytesV2 bytes. Each getString, getLong and getInt throws
         * JSONException for a missing key, while numeric strings are accepted by the number
         * getters. Building the report reads and deletes the native dump file and the session
         * context file, so a second restore from the same data finds both gone.
         */
        CrashReport(CrashReportComponent component, byte[] report, ArrayList<byte[]> breadcrumbs, boolean useFlatbuffer) throws JSONException {
            this.component = component;
            this.useFlatbuffer = useFlatbuffer;

            JSONObject json = new JSONObject(new String(report));
            appVersion = json.getString("version");
            versionCode = json.getString("versionCode");
            packageName = json.getString("packageName");
            userKey = json.getString("userKey");
            deviceId = json.getString("deviceId");
            gameCd = json.getString("gameCd");
            unityVersion = json.getString("unityVersion");
            unrealVersion = json.getString("unrealVersion");
            sdkVersion = json.getString("SDKVer");

            JSONObject userInfoObj = json.getJSONObject("userInfo");
            geoLocation = userInfoObj.getString("geo");
            city = userInfoObj.getString("city");
            osName = userInfoObj.getString("os");

            JSONArray soFileArray = json.getJSONArray("soFileInfo");
            ArrayList<byte[]> fbSoFileInfos = new ArrayList<>();
            // Each stored library is re-encoded for the flatbuffer form when useFlatbuffer is set.
            // The JSON form reuses the parsed array unchanged.
            for (int i = 0; i < soFileArray.length(); ++i) {
                JSONObject file = soFileArray.getJSONObject(i);
                String name = file.getString("name");
                String hash = file.getString("hash");

                if (useFlatbuffer) {
                    byte[] binaryFile = FlatbuffersUtils.serializeBinaryFile(hash, name);

                    if (FlatbuffersUtils.isValidFlatbuffer(FlatbuffersUtils.FlatbuffersLogType.BINARY_FILE, binaryFile)) {
                        fbSoFileInfos.add(binaryFile);
                    }
                }
            }
            soFileInfos = fbSoFileInfos;
            soFileInfoJson = soFileArray;

            // From here on every key through sessionKey is required. A report stored without any
            // one of them cannot be restored, and the constructor throws.
            crashDatetime = json.getLong("crashDatetime");
            tag = json.getInt("tag");
            type = json.getInt("type");
            exceptionName = json.getString("exceptionName");
            exceptionDetail = json.getString("exceptionDetail");
            memFree = json.getLong("memfree");
            memTotal = json.getLong("memtotal");
            memFreeVm = json.getLong("memFreeVm");
            memMaxVm = json.getLong("memMaxVm");
            diskTotal = json.getLong("disktotal");
            diskFree = json.getLong("diskfree");
            sdTotal = json.getLong("sdtotal");
            sdFree = json.getLong("sdfree");
            nativeHeapTotal = json.getLong("nativeHeapTotalSize");
            nativeHeapAllocated = json.getLong("nativeHeapAllocatedSize");
            nativeHeapFree = json.getLong("nativeHeapFreeSize");
            carrier = json.getString("carrier");
            battery = json.getInt("battery");
            orientation = json.getInt("orientation");
            lastLogcat = json.getString("lastLogcat");
            platformVersion = json.getString("platformVersion");
            platformErrorLocation = json.getString("platformErrorLocation");
            platformErrorApiName = json.getString("platformErrorApiName");
            platformErrorCode = json.getInt("platformErrorCode");
            sessionKey = json.getString("sessionKey");

            // optString gives "" when the key is missing, and an empty path skips the dump step
            // entirely.
            ndkDumpPath = json.optString("ndkDumpPath");
            if (!TextUtils.isEmpty(ndkDumpPath)) {
                // The dump bytes come from SystemInfo.readAndDeleteFile. The explicit File.delete
                // below still runs, and any SecurityException it throws is ignored.
                byte[] ndkDump = SystemInfo.readAndDeleteFile(ndkDumpPath);
                if (useFlatbuffer) {
                    ndkDumpBytes = ndkDump;
                } else {
                    this.ndkDump = SystemInfo.encodeBase64(ndkDump);
                }

                try {
                    new File(ndkDumpPath).delete();
                } catch (SecurityException e) {
                }
            }

            // The caller's breadcrumb list is stored as given. For JSON output, each entry must be
            // JSON object text.
            this.breadcrumbs = breadcrumbs;

            // For each of these three values, a value present in the stored JSON wins. The current
            // component is consulted only when the key is absent.
            emulator = json.has("emulator") ? json.optBoolean("emulator", false) : component.isEmulator();
            vendorUserKey = json.has("vendorUserKey") ? json.optString("vendorUserKey", "") : component.getPlayerId();
            vendorDeviceId = json.has("vendorDeviceId") ? json.optString("vendorDeviceId", "") : component.getDeviceKey();

            if (!TextUtils.isEmpty(sessionKey)) {
                // File collapses the doubled separators, so the path resolves to
                // filesDir/nmscrash/dump_context/<sessionKey>. The file is deleted after the read
                // whether or not it had content, and a null or empty read leaves contextDump as
                // "".
                File contextFile = new File(component.getContext().getFilesDir() + File.separator +
                        "/nmscrash" + File.separator +
                        "/dump_context" + File.separator +
                        sessionKey);

                byte[] contextBuff = CrashFileUtils.readFileBytes(contextFile);
                if (contextBuff != null && contextBuff.length > 0) {
                    contextDump = new String(contextBuff);
                }
                contextFile.delete();
            }
        }

        /**
         * Fills in the crash-time values on a live report and returns this for chaining. Null
         * exception, carrier, logcat and platform strings become "", and the breadcrumb list is
         * stored by reference. The user key, device id and vendor ids are refreshed from the
         * component.
         */
        CrashReport update(long crashDatetime, int tag, int type, String exceptionName, String exceptionDetail, String ndkDumpPath, ArrayList<byte[]> breadcrumbs,
                           long memFree, long memTotal, long memFreeVm, long memMaxVm, long diskTotal, long diskFree, long sdTotal, long sdFree,
                           long nativeHeapTotal, long nativeHeapAllocated, long nativeHeapFree, String carrier, int battery, int orientation, String lastLogcat,
                           String platformVersion, String platformErrorLocation, String platformErrorApiName, int platformErrorCode) {
            this.crashDatetime = crashDatetime;
            this.tag = tag;
            this.type = type;
            this.exceptionName = exceptionName == null ? "" : exceptionName;
            this.exceptionDetail = exceptionDetail == null ? "" : exceptionDetail;
            this.ndkDumpPath = ndkDumpPath;
            this.breadcrumbs = breadcrumbs;
            this.memFree = memFree;
            this.memTotal = memTotal;
            this.memFreeVm = memFreeVm;
            this.memMaxVm = memMaxVm;
            this.diskTotal = diskTotal;
            this.diskFree = diskFree;
            this.sdTotal = sdTotal;
            this.sdFree = sdFree;
            this.nativeHeapTotal = nativeHeapTotal;
            this.nativeHeapAllocated = nativeHeapAllocated;
            this.nativeHeapFree = nativeHeapFree;
            this.carrier = carrier == null ? "" : carrier;
            this.battery = battery;
            this.orientation = orientation;
            this.lastLogcat = lastLogcat == null ? "" : lastLogcat;
            this.platformVersion = platformVersion == null ? "" : platformVersion;
            this.platformErrorLocation = platformErrorLocation == null ? "" : platformErrorLocation;
            this.platformErrorApiName = platformErrorApiName == null ? "" : platformErrorApiName;
            this.platformErrorCode = platformErrorCode;
            userKey = component.getUserName();
            deviceId = component.getAndroidId();
            vendorUserKey = component.getPlayerId();
            vendorDeviceId = component.getDeviceKey();
            // Takes a String snapshot now, so later changes to CustomData do not reach this
            // report.
            contextDump = CustomData.getInstance().toString();

            return this;
        }

        void setUserKey(String userKey) {
            this.userKey = userKey;
        }

        /**
         * The encoding follows the flag given at construction. A report restored with
         * useFlatbuffer false has an empty ndkDumpBytes and a Base64 ndkDump.
         */
        public byte[] toBytes() {
            return useFlatbuffer ? toFlatbuffer() : toJsonBytes();
        }

        public byte[] toFlatbuffer() {
            // Values are passed by position in an Object array, with the process-wide device
            // constants first, then the fields, and "android" as a literal OS name. ndkDumpBytes
            // stays empty unless the restoring constructor read a dump in flatbuffer mode.
            return FlatbuffersUtils.serializeCrashReport(new Object[]{
                    deviceModel,
                    product,
                    brand,
                    "android",
                    osName,
                    cpuType,
                    sdkVersion,
                    locale,
                    pirated,
                    timeZone,
                    appVersion,
                    versionCode,
                    packageName,
                    userKey,
                    deviceId,
                    gameCd,
                    unityVersion,
                    unrealVersion,
                    geoLocation,
                    city,
                    soFileInfos,
                    crashDatetime,
                    tag,
                    type,
                    exceptionName,
                    exceptionDetail,
                    ndkDumpBytes,
                    breadcrumbs,
                    memFree,
                    memTotal,
                    memFreeVm,
                    memMaxVm,
                    diskTotal,
                    diskFree,
                    sdTotal,
                    sdFree,
                    nativeHeapTotal,
                    nativeHeapAllocated,
                    nativeHeapFree,
                    carrier,
                    battery,
                    orientation,
                    lastLogcat,
                    platformVersion,
                    platformErrorLocation,
                    platformErrorApiName,
                    platformErrorCode,
                    sessionKey,
                    emulator,
                    vendorUserKey,
                    vendorDeviceId,
                    contextDump
            });
        }

        /**
         * The upload JSON form. Every number except platformErrorCode is written as a string, so
         * memFree 1024 becomes "1024". Any breadcrumb that is not JSON object text makes the whole
         * method return an empty byte array.
         */
        public byte[] toJsonBytes() {
            JSONObject report = new JSONObject();
            try {
                report.put("version", appVersion);
                report.put("versionCode", versionCode);
                report.put("packageName", packageName);
                report.put("userKey", userKey);
                report.put("deviceId", deviceId);
                report.put("gameCd", gameCd);
                report.put("unityVersion", unityVersion);
                report.put("unrealVersion", unrealVersion);

                JSONObject userInfoObj = new JSONObject();
                // device comes from the static Build.MODEL, and os uses osName, so a restored
                // report keeps its stored OS release.
                userInfoObj.put("device", CrashReportData.deviceModel);
                userInfoObj.put("os", osName);
                userInfoObj.put("city", city);
                userInfoObj.put("geo", geoLocation);
                report.put("userInfo", userInfoObj);

                report.put("deviceOs", "android");
                report.put("locale", CrashReportData.locale);
                report.put("timeZone", CrashReportData.timeZone);
                report.put("product", CrashReportData.product);
                report.put("brand", CrashReportData.brand);
                report.put("cpuType", CrashReportData.cpuType);
                // Written as "1" or "0", following the int stored at class initialization.
                report.put("pirated", String.valueOf(CrashReportData.pirated));
                report.put("soFileInfo", soFileInfoJson);
                report.put("crashDatetime", String.valueOf(crashDatetime));
                report.put("tag", String.valueOf(tag));
                report.put("type", String.valueOf(type));
                report.put("exceptionName", exceptionName);
                report.put("exceptionDetail", exceptionDetail);
                report.put("memfree", String.valueOf(memFree));
                report.put("memtotal", String.valueOf(memTotal));
                report.put("memFreeVm", String.valueOf(memFreeVm));
                report.put("memMaxVm", String.valueOf(memMaxVm));
                report.put("disktotal", String.valueOf(diskTotal));
                report.put("diskfree", String.valueOf(diskFree));
                report.put("sdtotal", String.valueOf(sdTotal));
                report.put("sdfree", String.valueOf(sdFree));
                report.put("nativeHeapTotalSize", String.valueOf(nativeHeapTotal));
                report.put("nativeHeapAllocatedSize", String.valueOf(nativeHeapAllocated));
                report.put("nativeHeapFreeSize", String.valueOf(nativeHeapFree));
                report.put("carrier", carrier);
                report.put("battery", String.valueOf(battery));
                report.put("orientation", String.valueOf(orientation));
                report.put("lastLogcat", lastLogcat);
                report.put("platformVersion", platformVersion);
                report.put("platformErrorLocation", platformErrorLocation);
                report.put("platformErrorApiName", platformErrorApiName);
                report.put("platformErrorCode", platformErrorCode);
                report.put("sessionKey", sessionKey);
                report.put("ndkDump", ndkDump);
                report.put("SDKVer", sdkVersion);
                report.put("emulator", emulator);
                report.put("vendorUserKey", vendorUserKey);
                report.put("vendorDeviceId", vendorDeviceId);
                report.put("context", contextDump);

                JSONArray breadcrumbArray = new JSONArray();
                for (byte[] breadcrumb : breadcrumbs) {
                    breadcrumbArray.put(new JSONObject(new String(breadcrumb)));
                }
                report.put("breadcrumbs", breadcrumbArray);
            } catch (JSONException e) {
                return new byte[0];
            }

            return report.toString().getBytes();
        }

        /**
         * The storage form that the restoring constructor reads back, using the same keys with
         * numbers as JSON numbers. It writes ndkDumpPath in place of the dump contents.
         * Breadcrumbs and context are left out, because the restoring constructor receives
         * breadcrumbs as an argument and rereads context from its session file.
         */
        public byte[] toJsonBytesV2() {
            try {
                JSONObject report = new JSONObject();

                report.put("version", appVersion);
                report.put("versionCode", versionCode);
                report.put("packageName", packageName);
                // userKey and, below, the vendor ids are taken from the component at call time
                // rather than from the fields.
                report.put("userKey", component.getUserName());
                report.put("deviceId", deviceId);
                report.put("gameCd", gameCd);
                report.put("unityVersion", unityVersion);
                report.put("unrealVersion", unrealVersion);

                JSONObject userInfo = new JSONObject();
                userInfo.put("device", CrashReportData.deviceModel);
                // os here is the running device release, not osName, so storing a restored report
                // records the current release.
                userInfo.put("os", CrashReportData.osRelease);
                userInfo.put("city", city);
                userInfo.put("geo", geoLocation);
                report.put("userInfo", userInfo);

                report.put("soFileInfo", soFileInfoJson);

                report.put("crashDatetime", crashDatetime);
                report.put("tag", tag);
                report.put("type", type);

                report.put("exceptionName", exceptionName);
                report.put("exceptionDetail", exceptionDetail);

                report.put("memfree", memFree);
                report.put("memtotal", memTotal);
                report.put("memFreeVm", memFreeVm);
                report.put("memMaxVm", memMaxVm);
                report.put("disktotal", diskTotal);
                report.put("diskfree", diskFree);
                report.put("sdtotal", sdTotal);
                report.put("sdfree", sdFree);
                report.put("nativeHeapTotalSize", nativeHeapTotal);
                report.put("nativeHeapAllocatedSize", nativeHeapAllocated);
                report.put("nativeHeapFreeSize", nativeHeapFree);
                report.put("carrier", carrier);
                report.put("battery", battery);
                report.put("orientation", orientation);
                report.put("lastLogcat", lastLogcat);
                report.put("platformVersion", platformVersion);
                report.put("platformErrorLocation", platformErrorLocation);
                report.put("platformErrorApiName", platformErrorApiName);
                report.put("platformErrorCode", platformErrorCode);
                report.put("sessionKey", sessionKey);
                report.put("ndkDumpPath", ndkDumpPath);
                // Writes the literal version string rather than the sdkVersion field, so a report
                // restored with a different SDKVer is stored again as "v1.4.1".
                report.put("SDKVer", "v1.4.1");
                report.put("emulator", emulator);
                report.put("vendorUserKey", component.getPlayerId());
                report.put("vendorDeviceId", component.getDeviceKey());

                return report.toString().getBytes();
            } catch (JSONException e) {
                return new byte[0];
            }
        }
    }
}
