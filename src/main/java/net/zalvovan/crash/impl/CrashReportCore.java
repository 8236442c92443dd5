/*
 * Singleton entry point for crash reporting. Initialization fetches remote constants over HTTP,
 * and reporting components are built and the instance marked initialized only when those
 * constants, or the stored copy, carry "API" = "1". initModules creates the components in a fixed
 * order because later ones take earlier ones as constructor arguments. A failure in any component
 * after the first is logged and skipped. Public reporting calls forward to the components only
 * while isReady holds, and crash listeners given earlier wait in static fields until initModules
 * attaches them. The AtomicBoolean flags stop overlapping init calls and hold back metadata
 * sending until the request logger exists.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportCore {
    /**
     * These hold listeners given before exceptionReporter exists, and initModules attaches them.
     * If both are set, only the context-aware one is attached.
     */
    private static CrashReporter.OnCrashListener crashListener;
    private static CrashReporter.OnCrashWithContextListener crashListenerWithContext;

    private Context context;
    private CrashReportComponent coreConfig = null;
    private CrashReportNDKSupport ndkSupportHandler = null;
    private BreadcrumbComponent breadcrumbs = null;
    private LogHandlerComponent requestLogger = null;
    private ExceptionHandlerComponent exceptionReporter = null;
    private AnrWatcher anrWatcher = null;
    private HeartbeatComponent ndkMonitor = null;
    private NetworkMonitoringComponent networkLogUploader = null;
    private SystemMonitor deviceStateMonitor = null;
    private AgreementChecker crashListenerService = null;
    /**
     * Kept only when setUserId runs before coreConfig exists. initModules then passes it to the
     * CrashReportComponent constructor.
     */
    private String userId = "";
    /**
     * The deprecated fields below build the default CrashReportConfig when init receives no
     * config. Their setters refuse changes once initializing or initialized is set.
     */
    @Deprecated
    private boolean ndkSupportFlag = true;
    @Deprecated
    private String unityVersion = "";
    @Deprecated
    private String unityScriptingBackend = "mono";
    private String buildId = "";
    /**
     * Filled by addMetaInfo. buildMetaInfo sends only the keys listed in the remote "metainfo_key"
     * value.
     */
    private Map<String, String> metaInfo = new HashMap<>();
    /**
     * Set once by flushPendingReports. After that, addMetaInfo ignores new entries.
     */
    private AtomicBoolean pendingFlushed = new AtomicBoolean(false);
    /**
     * Set when a flush arrives before the SDK is ready. initModules consumes it after
     * requestLogger is created.
     */
    private AtomicBoolean metaInfoPending = new AtomicBoolean(false);
    /**
     * initialized becomes true only after initModules succeeds. initializing is held for the whole
     * asynchronous constants request.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private AtomicBoolean initializing = new AtomicBoolean(false);

    private CrashReportCore() {
    }

    /**
     * Returns the "isoCity" of the first element of the "geoIPs" array. It returns "" when context
     * or jo is null, when the array is missing or empty, or when the value is empty. context is
     * only null-checked.
     */
    private static String parseCity(Context context, JSONObject jo) {
        if (context == null || jo == null) {
            return "";
        }

        JSONArray jaGeoIPs = jo.optJSONArray("geoIPs");

        if (jaGeoIPs != null && jaGeoIPs.length() > 0) {
            try {
                JSONObject joGeoIPs = jaGeoIPs.getJSONObject(0);
                if (joGeoIPs != null) {
                    String isoCity = joGeoIPs.optString("isoCity");
                    if (!TextUtils.isEmpty(isoCity)) {
                        return isoCity;
                    }
                }
            } catch (JSONException je) {
                CrashLog.error("Error to parse json");
            }
        }

        return "";
    }

    /**
     * Turns the constants response into a map of config values. A body that is empty or not JSON
     * gives an empty map, which requestConstants treats as a failed initialization.
     */
    private HashMap<String, String> parseConstantsResponse(Context context, String serviceCode, String response) {
        if (TextUtils.isEmpty(response)) {
            return new HashMap<>();
        }

        JSONObject responseObject;
        try {
            responseObject = new JSONObject(response);
        } catch (JSONException je) {
            return new HashMap<>();
        }

        // A missing resCode counts as 1, so it gives an empty map without any of the geo fields
        // added below.
        int resCode = responseObject.optInt("resCode", 1);
        HashMap<String, String> result = new HashMap<>();

        // Code 2 reloads the map stored for serviceCode. The log text describes this as the server
        // constants being equal.
        if (2 == resCode) {
            result = CrashReportComponent.loadStoredMap(this.context, serviceCode);
            CrashLog.debug("VendorS constants is equals. return saved data.");
        } else if (1 == resCode) {
            CrashLog.debug("VendorS constants server error. return saved data.");
            return new HashMap<>();
        } else {
            // Any other code carries fresh constants in "result", and an absent or empty array
            // gives an empty map. For {"resCode":0,"result":[{"key":"API","value":"1"}]}, the
            // checksum is [{"key":"API","value":"1"}], which is the text after "result": without
            // the final brace. API then maps to "1".
            JSONArray receivedVariables = responseObject.optJSONArray("result");
            if (receivedVariables == null || receivedVariables.length() == 0) {
                return new HashMap<>();
            }

            // the raw text of the "result" array serves as the checksum
            result.put("checksum", response.substring(response.indexOf("\"result\":") + "\"result\":".length(), response.length() - 1));
            // Elements that are not objects, or that have an empty key, are skipped. A missing
            // value becomes "", and a repeated key keeps its last value.
            for (int i = 0; i < receivedVariables.length(); i++) {
                JSONObject object = receivedVariables.optJSONObject(i);
                if (object == null) {
                    continue;
                }

                String key = object.optString("key", "");
                if (key.length() == 0) {
                    continue;
                }
                String value = object.optString("value", "");
                result.put(key, value);
            }
        }

        // If the response has no geoLocation, the device locale's country is used. Nothing is
        // added when that country is also empty.
        String userCountryCode = responseObject.optString("geoLocation", Locale.getDefault().getCountry());
        if (!TextUtils.isEmpty(userCountryCode)) {
            result.put("geoLocation", userCountryCode);
        }

        String clientIp = responseObject.optString("clientIp", null);
        if (!TextUtils.isEmpty(clientIp)) {
            result.put("clientIp", clientIp);
        }

        String isoCity = parseCity(context, responseObject);
        if (!TextUtils.isEmpty(isoCity)) {
            result.put("isoCity", isoCity);
        }

        return result;
    }

    /**
     * Returns false only when coreConfig cannot be built or enabled. Every later component is
     * tried on its own: a constructor that throws leaves its field unset, and that null is passed
     * to later constructors that take it. Apart from that first step, the method returns true even
     * if later components fail.
     */
    private boolean initModules(Context context, String gameCode, HashMap<String, String> variables, CrashReportConfig config) {
        try {
            if (config == null) {
                // With no config, the default is built from the deprecated fields and buildId.
                coreConfig = new CrashReportComponent(context, gameCode, variables, new CrashReportConfig(ndkSupportFlag, unityVersion, unityScriptingBackend, false, buildId), userId);
            } else {
                coreConfig = new CrashReportComponent(context, gameCode, variables, config, userId);
            }
            coreConfig.enable();
        } catch (Exception e) {
            CrashLog.error(e.getMessage());
            return false;
        }
        try {
            ndkSupportHandler = new CrashReportNDKSupport(context, coreConfig);
            ndkSupportHandler.initialize();
        } catch (Exception e) {
            CrashLog.error(e.getMessage());
        }
        // HeartbeatComponent, and SystemMonitor further down, are created only on API level 14 or
        // higher.
        if (14 <= Build.VERSION.SDK_INT) {
            try {
                ndkMonitor = new HeartbeatComponent(context, coreConfig);
                ndkMonitor.enable();
            } catch (Exception e) {
                CrashLog.error(e.getMessage());
            }
        }
        // The breadcrumb limit comes from coreConfig, which is why breadcrumbs are built after it.
        int breadcrumbMaxcount = coreConfig.getBreadcrumbLimit();
        try {
            breadcrumbs = new BreadcrumbComponent(context, ndkSupportHandler, breadcrumbMaxcount);
            breadcrumbs.initialize();
        } catch (Exception e) {
            CrashLog.error(e.getMessage());
        }
        try {
            requestLogger = new LogHandlerComponent(context, coreConfig, ndkSupportHandler, breadcrumbs);
            requestLogger.initialize();
            // This sends a flush that was requested before the logger existed. The compareAndSet
            // lets it run once, and it calls sendMetaInfo directly because initialized is not yet
            // true, so isReady would fail.
            if (metaInfoPending.compareAndSet(true, false))
                sendMetaInfo();
        } catch (Exception e) {
            CrashLog.error(e.getMessage());
        }
        try {
            networkLogUploader = new NetworkMonitoringComponent(context, coreConfig, requestLogger);
            // A missing "networklog_count" defaults to "-1", which leaves the monitor created but
            // not started.
            if (!"-1".equals(coreConfig.getConfigValue("networklog_count", "-1"))) {
                networkLogUploader.start();
            }
        } catch (Exception e) {
            CrashLog.error(e.getMessage());
        }
        if (14 <= Build.VERSION.SDK_INT) {
            try {
                deviceStateMonitor = new SystemMonitor(context, coreConfig, breadcrumbs, requestLogger);
                deviceStateMonitor.enable();
            } catch (Exception e) {
                CrashLog.error(e.getMessage());
            }
        }
        try {
            crashListenerService = new AgreementChecker(context, coreConfig);
            crashListenerService.initialize();
        } catch (Exception e) {
            CrashLog.error(e.getMessage());
        }
        try {
            exceptionReporter = new ExceptionHandlerComponent(context, coreConfig, ndkSupportHandler, breadcrumbs, requestLogger, crashListenerService);
            if (crashListenerWithContext != null)
                exceptionReporter.setOnCrashWithContextListener(crashListenerWithContext);
            else if (crashListener != null)
                exceptionReporter.setOnCrashListener(crashListener);
            exceptionReporter.enable();
        } catch (Exception e) {
            CrashLog.error(e.getMessage());
        }
        try {
            // The ANR watcher starts only when "use_anr" is exactly "y". use_anr_limit defaults to
            // 1. A non-numeric limit throws NumberFormatException, which the catch below swallows,
            // so no watcher is started.
            if ("y".equals(coreConfig.getConfigValue("use_anr", ""))) {
                int use_anr_limit = Integer.parseInt(coreConfig.getConfigValue("use_anr_limit", "1"));
                anrWatcher = new AnrWatcher(context, coreConfig, breadcrumbs, exceptionReporter, use_anr_limit);
                anrWatcher.start();
            }
        } catch (Exception e) {
            CrashLog.error(e.getMessage());
        }

        return true;
    }

    /**
     * Runs asynchronously and returns at once. On success the response is parsed, and on failure
     * the map stored for gameCode is used. An empty or null map leaves the SDK uninitialized. If
     * "API" is "1", the checksum is stored and the modules are built. Any other API value
     * dismisses initialization.
     */
    private void requestConstants(Context context, String gameCode, CrashReportConfig config) {
        CrashLog.debug("Request vendorS constants");
        ConsoleLogSender.getWithParams(getConstantsUrl(context), buildConstantsParams(gameCode), new HttpAsyncTask2.StringCallback() {
            @Override
            public void onResult(CallResult callResult, String data) {
                CrashLog.info("SessionNetwork.GetGMC2Listener.onGetGMC2() Called : " + callResult.toString());
                HashMap<String, String> variables;
                if (callResult.isSuccess()) {
                    variables = parseConstantsResponse(context, gameCode, data);
                    CrashLog.logWithLevel(Log.INFO, "Success to receive response from GMC2" + callResult.toString());
                } else {
                    variables = CrashReportComponent.loadStoredMap(context, gameCode);
                    CrashLog.logWithLevel(Log.INFO, "Failed to receive response from GMC2" + callResult.toString());
                }

                if (variables == null || variables.size() <= 0) {
                    initialized.set(false);
                    CrashLog.logWithLevel(Log.ERROR, "Failed to initialize CrashReportSDK. Failed to request to GMC2 and load saved GMC variables.");
                } else {
                    if ("1".equals(variables.get("API"))) {

                        if (!TextUtils.isEmpty(variables.get("checksum"))) {
                            // The checksum is stored under gameCode. buildConstantsParams reads
                            // the stored value for the same gameCode as the checksum it sends next
                            // time.
                            CrashReportComponent.storeValue(context, gameCode, variables.get("checksum"));
                        }

                        if (initModules(context, gameCode, variables, config)) {
                            CrashLog.logWithLevel(Log.INFO, "CrashReport SDK Initialize Success!");
                            initialized.set(true);
                        }
                    } else {
                        CrashLog.logWithLevel(Log.INFO, "CrashReport SDK initialize dissmissed");
                    }
                }

                // This is cleared when the callback finishes, so a later init call can try again
                // after a failure or dismissal.
                initializing.set(false);
            }
        });
    }

    /**
     * The app's "net.zalvovan.crash.ConstantsUrl" meta-data, or the platform's constants URL.
     */
    private static String getConstantsUrl(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An empty meta-data value falls back to the built-in URL, just as a missing one does.
            if (metaData != null && !TextUtils.isEmpty(metaData.getString("net.zalvovan.crash.ConstantsUrl"))) {
                return metaData.getString("net.zalvovan.crash.ConstantsUrl");
            }
        } catch (PackageManager.NameNotFoundException e) {
            CrashLog.error("Error to read the constants URL : " + e.getMessage());
        }
        return "https://mobileapi.vendor.example/v2/commonCs/getKey";
    }

    /**
     * Sends fixed values for serviceCode, localeCode, version and zone. gameCode is added only
     * when it is non-empty. The version string is a separate literal from getVersion's return
     * value. This reads this.context, so initWithConfig sets that field first.
     */
    private HashMap<String, String> buildConstantsParams(String gameCode) {
        String version = "Android_v1.4.1";
        String checksum = CrashReportComponent.getStoredValue(this.context, gameCode);

        HashMap<String, String> constantsParams = new HashMap<>();
        constantsParams.put("serviceCode", "crashReport");
        constantsParams.put("localeCode", "ko_kr");
        constantsParams.put("version", version);
        constantsParams.put("zone", "real");
        if (!TextUtils.isEmpty(gameCode)) {
            constantsParams.put("gameCode", gameCode);
        }
        constantsParams.put("checksum", checksum);

        CrashLog.info("Crash Report SDK Version : " + getVersion());
        CrashLog.info("Crash Report Service : " + "crashReport" + " / Service Version : " + version);

        return constantsParams;
    }

    public static CrashReportCore getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Both checks are repeated in initWithConfig. A null config makes initModules build the
     * default from the deprecated setters.
     */
    public void init(Context context, String gameCode) {
        if (TextUtils.isEmpty(gameCode) || context == null) {
            CrashLog.logWithLevel(Log.ERROR, "CrashReport SDK initialize Failed, Required parameters are invalid");
            return;
        }

        initWithConfig(context, gameCode, (CrashReportConfig) null);
    }

    public void initWithConfig(Context context, String gameCode, CrashReportConfig config) {
        if (TextUtils.isEmpty(gameCode) || context == null) {
            CrashLog.logWithLevel(Log.ERROR, "CrashReport SDK initialize Failed, Required parameters are invalid");
            return;
        }

        // Codes longer than 20 characters are cut to their first 20. For example, a 25-character
        // code keeps characters 0 to 19.
        if (gameCode.length() > 20) {
            gameCode = gameCode.substring(0, 20);
        }

        // The flag is claimed before initialized is checked, so only one caller gets through. An
        // already initialized instance releases the flag and returns.
        if (!initializing.compareAndSet(false, true)) {
            CrashLog.debug("CrashReport SDK is initializing! Try it later.");
            return;
        } else if (initialized.get()) {
            CrashLog.debug("CrashReport SDK is already initialized!");
            initializing.set(false);
            return;
        }

        CrashLog.logWithLevel(Log.INFO, "CrashReport init gameCode : " + gameCode + (config != null ? " / config : " + config.toString() : " / config is null"));
        // This must be set before requestConstants, because buildConstantsParams and
        // parseConstantsResponse read this.context.
        this.context = context;

        requestConstants(context, gameCode, config);
    }

    /**
     * An empty breadcrumb is ignored without any log. A valid one is recorded as the user-defined
     * type only when the SDK is ready.
     */
    public void leaveBreadcrumb(String breadcrumb) {
        if (!TextUtils.isEmpty(breadcrumb)) {
            if (isReady() && ReflectionUtils.isComponentEnabled(breadcrumbs)) {
                breadcrumbs.leaveBreadcrumb(breadcrumb, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_USER_DEFINED, null);
            } else {
                CrashLog.logWithLevel(Log.ERROR, "leaveBreadcrumb has failed. CrashReport SDK is not initialized");
            }
        }
    }

    /**
     * An empty note becomes "". Custom logs carry no error code or raw body, and platform id -1.
     */
    public void reportCustomLog(String errorBody, String note) {
        if (!TextUtils.isEmpty(errorBody)) {
            if (isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
                if (TextUtils.isEmpty(note))
                    note = "";
                exceptionReporter.handleCustomException(errorBody, note, CrashCause.CUSTOM, null, null, -1);
            } else {
                CrashLog.logWithLevel(Log.ERROR, "reportCustomLog has failed. CrashReport SDK is not initialized");
            }
        }
    }

    public void reportPlatformLog(String errorBody, String errorCode, int platformId, String note) {
        if (!TextUtils.isEmpty(errorBody)) {
            if (isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
                if (TextUtils.isEmpty(note))
                    note = "";
                if (TextUtils.isEmpty(errorCode))
                    errorCode = "";
                // The message joins the parts, so ("timeout","E1",3) becomes "timeout / E1 / 3",
                // while the raw parts are also passed on separately.
                exceptionReporter.handleCustomException(errorBody + " / " + errorCode + " / " + platformId, note, CrashCause.PLATFORM, errorCode, errorBody, platformId);
            } else {
                CrashLog.logWithLevel(Log.ERROR, "reportPlatformLog has failed. CrashReport SDK is not initialized");
            }
        }
    }

    /**
     * Both label and url are required. The call is logged as an error when the SDK is not ready.
     */
    public void logNetworkRequest(String label, URL url, int resultCode, long requestTime, long receivedTime, int sent, Exception e) {
        if (!TextUtils.isEmpty(label) && url != null) {
            if (isReady() && ReflectionUtils.isComponentEnabled(requestLogger)) {
                requestLogger.logNetworkRequest(label, url, resultCode, requestTime, receivedTime, sent, e);
            } else {
                CrashLog.logWithLevel(Log.ERROR, "logNetworkRequest has failed. CrashReport SDK is not initialized");
            }
        }
    }

    /**
     * synchronized on this instance, so it is serialized with logException.
     */
    public synchronized void logHandledException(Throwable ex) {
        if (ex != null) {
            if (isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
                exceptionReporter.handleException(ex, CrashCause.JAVA_CHECKED);
            } else {
                CrashLog.logWithLevel(Log.ERROR, "logHandledException has failed. CrashReport SDK is not initialized");
            }
        }
    }

    /**
     * Returns only when both arguments are null, so a null exception with a cause still reaches
     * handleException. Unlike the other report calls, nothing is logged when the SDK is not ready.
     */
    public synchronized void logException(Throwable ex, CrashCause crashCause) {
        if ((ex == null && crashCause == null)) {
            return;
        }

        if (isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
            exceptionReporter.handleException(ex, crashCause);
        }
    }

    /**
     * When ready, the listener is attached at once. Otherwise it is kept for initModules. A null
     * listener is ignored.
     */
    public void setOnCrashListener(CrashReporter.OnCrashListener listener) {
        if (listener != null) {
            if (isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
                exceptionReporter.setOnCrashListener(listener);
            } else {
                crashListener = listener;
            }
        }
    }

    public void setOnCrashWithContextListener(CrashReporter.OnCrashWithContextListener listener) {
        if (listener != null) {
            if (isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
                exceptionReporter.setOnCrashWithContextListener(listener);
            } else {
                crashListenerWithContext = listener;
            }
        }
    }

    /**
     * Before the SDK is ready, the listener is dropped and not kept for later.
     */
    public void setOnGetListener(CrashReporter.OnGetListener listener) {
        if (isReady() && ReflectionUtils.isComponentEnabled(crashListenerService)) {
            crashListenerService.setOnGetListener(listener);
        }
    }

    /**
     * Before the SDK is ready, the call has no effect and is not queued.
     */
    public void setEnabled(boolean enabled) {
        if (isReady() && ReflectionUtils.isComponentEnabled(crashListenerService)) {
            crashListenerService.setEnabled(enabled);
        }
    }

    /**
     * Returns false when the SDK is not ready, which is the same as the "no crash" answer.
     */
    public boolean didCrashOnLastLoad() {
        if (isReady() && ReflectionUtils.isComponentEnabled(coreConfig)) {
            return coreConfig.didCrashOnLastSession();
        } else {
            CrashLog.logWithLevel(Log.ERROR, "didCrashOnLastLoad has failed. CrashReport SDK is not initialized.");
            return false;
        }
    }

    /**
     * Keys come from the remote "metainfo_key" value split on commas, and they are not trimmed.
     * With "level,stage" and metaInfo {level:"3"}, the result is {"level":"3"}. With "level,
     * stage", the lookup uses " stage". When no key matches, the result is "".
     */
    String buildMetaInfo() {
        String metaInfoKeys = coreConfig.getConfigValue("metainfo_key", "");
        String[] splitedKeys = metaInfoKeys.split(",");
        JSONObject contextJson = new JSONObject();

        for (String key : splitedKeys) {
            String data = metaInfo.get(key);
            if (!TextUtils.isEmpty(data)) {
                try {
                    contextJson.put(key, data);
                } catch (JSONException e) {
                }
            }
        }

        if (contextJson.length() > 0) {
            return contextJson.toString();
        }

        return "";
    }

    @Deprecated
    public void setUnityScriptingBackend(String unityScriptingBackend) {
        // This only takes effect before init, because it feeds the default config built in
        // initModules.
        if (initialized.get() || initializing.get()) {
            CrashLog.error("CrashReportSDK is already initialized or initializing. Please set config value before initialize.");
            return;
        }
        this.unityScriptingBackend = unityScriptingBackend;
    }

    /**
     * 로그를 전송했을 때 context 로그에 메타 정보를 추가한다.
     *
     * @param key   메타 정보 키
     * @param value 메타 정보 값
     */
    public void addMetaInfo(String key, String value) {
        // After flushPendingReports, later additions are dropped. The flush logic sends metadata
        // at most once, so additions after it would never be sent. Empty keys or values are
        // ignored, and a repeated key overwrites the old value.
        if (pendingFlushed.get())
            return;

        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            metaInfo.put(key, value);
        }
    }

    @Deprecated
    public void setNdkSupport(boolean isNdkSupport) {
        if (initialized.get() || initializing.get()) {
            CrashLog.error("CrashReportSDK is already initialized or initializing. Please set config value before initialize.");
            return;
        }
        ndkSupportFlag = isNdkSupport;
    }

    /**
     * CrashReportConfig 객체를 리턴한다.
     *
     * @return 현재 설정된 CrashReportConfig 객체값을 반환한다. 클래스 생성에 실패했을 때, 값이 채워지지 않은 Config 객체를 반환한다.
     */
    public CrashReportConfig getConfig() {
        // Before init, coreConfig is null, so this call throws and the empty config below is
        // returned.
        try {
            return coreConfig.getConfig();
        } catch (Exception e) {
        }

        return new CrashReportConfig();
    }

    @Deprecated
    public void setUnityVersion(String unityVersion) {
        if (initialized.get() || initializing.get()) {
            CrashLog.error("CrashReportSDK is already initialized or initializing. Please set config value before initialize.");
            return;
        }
        this.unityVersion = unityVersion;
    }

    /**
     * 소비자 아이디를 설정한다.
     *
     * @param userId 소비자 아이디
     */
    public void setUserId(String userId) {
        // IDs longer than 45 characters are cut to 45. Once coreConfig is enabled, the ID is
        // applied at once and the request logger's session is refreshed. Before that, it is kept
        // for initModules.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        if (userId.length() > 45) {
            userId = userId.substring(0, 45);
        }

        if (ReflectionUtils.isComponentEnabled(coreConfig)) {
            coreConfig.setUserName(userId);
            if (ReflectionUtils.isComponentEnabled(requestLogger))
                requestLogger.setSession(coreConfig.getUserName());
        } else {
            this.userId = userId;
        }
    }

    @Deprecated
    public boolean isNdkSupport() {
        // After init this reads the live config, and before init it returns the deprecated flag.
        if (ReflectionUtils.isComponentEnabled(coreConfig)) {
            return coreConfig.getCrashReportConfig().getNdkSupport();
        }

        return ndkSupportFlag;
    }

    @Deprecated
    public String getUnityScriptingBackend2() {
        // After init this reads the live config, and before init it returns the deprecated field.
        if (ReflectionUtils.isComponentEnabled(coreConfig)) {
            return coreConfig.getCrashReportConfig().getUnityScriptingBackend();
        }

        return unityScriptingBackend;
    }

    /**
     * get the version of CrashReport SDK
     *
     * @return the version of SDK
     */
    public String getVersion() {
        return "v1.4.1";
    }

    void sendMetaInfo() {
        // The context log carries the metadata JSON, SystemInfo's estimated current time and the
        // NDK handler's native info. Nothing is sent when buildMetaInfo returns "".
        String contextJsonString = buildMetaInfo();
        if (!TextUtils.isEmpty(contextJsonString)) {
            requestLogger.sendMetaInfo(new CrashReportData.ContextLog(coreConfig, contextJsonString, SystemInfo.estimateCurrentTime(), ndkSupportHandler.getNativeInfo()));
        }
    }

    boolean isReady() {
        // All three conditions are needed: coreConfig enabled, coreConfig.formatNow() returning
        // "1", and initialized set.
        return ReflectionUtils.isComponentEnabled(coreConfig) && "1".equals(coreConfig.formatNow()) && initialized.get();
    }

    public void flushPendingReports() {
        // The plain get is a fast exit, and the compareAndSet lets only one racing caller through.
        // Metadata is sent now if the SDK is ready. Otherwise metaInfoPending defers it to
        // initModules.
        if (pendingFlushed.get())
            return;
        if (pendingFlushed.compareAndSet(false, true)) {
            if (isReady()) {
                sendMetaInfo();
            } else {
                metaInfoPending.compareAndSet(false, true);
            }
        }
    }

    /**
     * The JVM creates the instance once, during class initialization, on the first call to
     * getInstance.
     */
    private static class InstanceHolder {
        static final CrashReportCore instance = new CrashReportCore();
    }

}
