/*
 * Holds the settings, identity values and saved state that crash reporting reads. Report URLs come
 * from the caller's metaInfo map and are cached in static fields on first use. Three
 * SharedPreferences files hold the persisted state, and a sensor probe decides whether the device
 * looks like an emulator. The constructor checks its arguments and runs the emulator probe.
 * enable() must run next, because it opens the preferences and records network codes. Until then
 * every preference-backed getter returns its default and every setter does nothing.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the fields context and enabled, which are not declared here and so come from ComponentBase.
 * Most state is static, so it is shared by every instance in the process.
 */
class CrashReportComponent extends ComponentBase {
    private enum HashAlgorithm { MD5, SHA256 }
    /**
     * Relative directories that createReportDirectories makes under the app's files directory. The
     * parent "/nmscrash" must stay first, because each directory is made with mkdir, which creates
     * only one level.
     */
    private static final List<String> reportPaths = new ArrayList<>();
    /**
     * Static, so a toggle affects every instance. It is concurrent so it can be toggled from other
     * threads. The five listed types start disabled, and any other type counts as disabled until
     * it is put here.
     */
    private static final Map<ReportType, Boolean> reportTypeEnabled;
    /**
     * Filled in once by enable() from the persisted flag, before that flag is reset for the new
     * session.
     */
    private boolean didCrashOnLastSession = false;
    private CrashReportConfig config = new CrashReportConfig();
    /**
     * Set by enable(); while it is null, getNetworkType answers "unknown".
     */
    private static ConnectivityManager connectivityManager;
    /**
     * Opened lazily by enable() on first use; a null value makes the device-key and player-id
     * getters return their cached fields.
     */
    private static SharedPreferences authPrefs;
    /**
     * Null until enable() opens it. Every read then falls back to a default, and every write is
     * skipped.
     */
    private static SharedPreferences crashReportPrefs;
    private static SharedPreferences gmcPrefs;
    /**
     * Makes the sensor probe run at most once per instance; later calls to checkEmulator just
     * return the emulator field.
     */
    private AtomicBoolean emulatorCheckStarted;
    private Map<String, String> metaInfo;
    private String androidId;
    private String userName;
    private String appId;
    private String deviceKey;
    private String playerId;
    private String reportId;
    private boolean emulator;
    /**
     * Defaults kept when the device has no telephony feature or reports no network operator.
     */
    private static String mccCode = "000";
    private static String mncCode = "00";
    /**
     * Static URL caches. An empty value means not yet resolved, so a missing config key is looked
     * up again on every call. Once set, the first instance's value is served to every later
     * instance.
     */
    private static String latencyUrl = "";
    private static String appLoadUrl = "";
    private static String crashUrl = "";
    private static String minimalReportUrl = "";
    private static String anrUrl = "";
    private static String pingUrl = "";
    private static String platformUrl = "";
    private static String customUrl = "";
    private static String exceptionUrl = "";
    private static String httpStatUrl = "";
    private static String metaInfoUrl = "";
    private static String agreementUrl = "";
    private static String sendInfoUrl = "";
    private static String agreementHost = "";
    private static String crashHost = "";

    static {
        // Parent directory; the entries after it are its children and need it to exist first.
        reportPaths.add("/nmscrash");
        reportPaths.add("/nmscrash/dump_current");
        reportPaths.add("/nmscrash/dump_last");
        reportPaths.add("/nmscrash/dump_context");
        reportPaths.add("/nmscrash/dump_cached");
        reportPaths.add("/nmscrash/bc_current");
        reportPaths.add("/nmscrash/bc_last");
        reportPaths.add("/nmscrash/load");
        reportPaths.add("/nmscrash/network");
        reportPaths.add("/nmscrash/ndk_crashes");
        reportPaths.add("/nmscrash/lib");
        reportPaths.add("/nmscrash/console_current");
        reportPaths.add("/nmscrash/console_last");

        // Sized for the five types put in below.
        reportTypeEnabled = new ConcurrentHashMap<>(5);
        reportTypeEnabled.put(ReportType.EXCEPTION, Boolean.FALSE);
        reportTypeEnabled.put(ReportType.CUSTOM, Boolean.FALSE);
        reportTypeEnabled.put(ReportType.PLATFORM, Boolean.FALSE);
        reportTypeEnabled.put(ReportType.NETWORK, Boolean.FALSE);
        reportTypeEnabled.put(ReportType.ANR, Boolean.FALSE);
    }

    /**
     * Any null argument fails here with a generic Exception. No preferences are touched yet. The
     * emulator probe runs synchronously and can block this thread for up to one second.
     */
    public CrashReportComponent(Context context, String appId, HashMap<String, String> metaInfo, CrashReportConfig config, String userName) throws Exception {
        super();
        if (context == null || appId == null || metaInfo == null || config == null || userName == null) {
            throw new Exception("Invalid construct arguments.");
        }

        // Fields get blank defaults first and are then overwritten from the arguments.
        this.androidId = "";
        this.userName = "";
        this.deviceKey = "";
        this.playerId = "";
        this.appId = "";
        this.emulatorCheckStarted = new AtomicBoolean(false);
        this.emulator = false;
        this.metaInfo = new HashMap<>();
        this.context = context;
        this.appId = appId;
        // The caller's map is kept by reference, so later edits to it are seen by getConfigValue
        // and by every URL getter that has not cached yet.
        this.metaInfo = metaInfo;
        this.config = config;
        this.userName = userName;
        // Each instance gets its own report id; getReportId regenerates it only if it becomes
        // empty.
        this.reportId = this.generateUuid();
        // Must come after context is assigned, because the probe asks it for the telephony and
        // sensor services.
        this.emulator = this.checkEmulator();
    }

    /**
     * A random UUID with its hyphens stripped and upper-cased with a fixed locale, so the result
     * is 32 characters whatever the device's language.
     */
    private String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Reads "anr_url" from metaInfo and caches it only when it is non-empty; the other URL getters
     * below follow the same pattern with their own keys.
     */
    private String getAnrUrl() {
        if (!TextUtils.isEmpty(anrUrl)) {
            return anrUrl;
        } else {
            anrUrl = this.getConfigValue("anr_url", "");
            return anrUrl;
        }
    }

    private String getAppLoadUrl() {
        if (!TextUtils.isEmpty(appLoadUrl)) {
            return appLoadUrl;
        } else {
            appLoadUrl = this.getConfigValue("appload_url", "");
            return appLoadUrl;
        }
    }

    /**
     * A missing or empty "geoLocation" entry becomes the empty string.
     */
    private String getGeoLocation() {
        String geoLocation = this.metaInfo.get("geoLocation");
        return TextUtils.isEmpty(geoLocation) ? "" : geoLocation;
    }

    private String getMinimalReportUrl() {
        if (!TextUtils.isEmpty(minimalReportUrl)) {
            return minimalReportUrl;
        } else {
            minimalReportUrl = this.getConfigValue("minimal_report_url", "");
            return minimalReportUrl;
        }
    }

    private String getCrashUrl() {
        if (!TextUtils.isEmpty(crashUrl)) {
            return crashUrl;
        } else {
            crashUrl = this.getConfigValue("crash_url", "");
            return crashUrl;
        }
    }

    private String getCustomUrl() {
        if (!TextUtils.isEmpty(customUrl)) {
            return customUrl;
        } else {
            customUrl = this.getConfigValue("custom_url", "");
            return customUrl;
        }
    }

    private String getExceptionUrl() {
        if (!TextUtils.isEmpty(exceptionUrl)) {
            return exceptionUrl;
        } else {
            exceptionUrl = this.getConfigValue("exception_url", "");
            return exceptionUrl;
        }
    }

    private String getHttpStatUrl() {
        if (!TextUtils.isEmpty(httpStatUrl)) {
            return httpStatUrl;
        } else {
            httpStatUrl = this.getConfigValue("httpstat_url", "");
            return httpStatUrl;
        }
    }

    private String getLatencyUrl() {
        if (!TextUtils.isEmpty(latencyUrl)) {
            return latencyUrl;
        } else {
            latencyUrl = this.getConfigValue("latency_url", "");
            return latencyUrl;
        }
    }

    private String getMetaInfoUrl() {
        if (!TextUtils.isEmpty(metaInfoUrl)) {
            return metaInfoUrl;
        } else {
            metaInfoUrl = this.getConfigValue("metainfo_url", "");
            return metaInfoUrl;
        }
    }

    // Returns the checksum of the stored value, not the value itself.
    static String getStoredValue(Context context, String rawKey) {
        // Opens the preferences file lazily, so this static helper works even before any instance
        // is enabled.
        if (gmcPrefs == null) {
            initPrefs(context);
        }

        // The "real" suffix makes the key match what storeValue writes and loadStoredMap reads.
        String realKey = rawKey + "real";
        String unhashed = gmcPrefs.getString(realKey, "");
        // The raw value never leaves this method; callers only get sha256Hex of it.
        return sha256Hex(unhashed);
    }

    /**
     * Opens the "GMC2" file with mode 0 (private). The first time the static field is set in a
     * process, it removes three keys and commits synchronously.
     */
    private static void initPrefs(Context context) {
        if (gmcPrefs == null) {
            gmcPrefs = context.getSharedPreferences("ZalvovanS.CrashReport.GMC2", 0);
            SharedPreferences.Editor editor = gmcPrefs.edit();
            editor.remove("ZalvovanS.CountryCode");
            editor.remove("ZalvovanS.CityCode");
            editor.remove("ZalvovanS.PublicIP");
            editor.commit();
        }
    }

    /**
     * Writes the plain value under the suffixed key; commit blocks until the write finishes, and
     * its boolean result is ignored.
     */
    static void storeValue(Context context, String rawKey, String value) {
        if (gmcPrefs == null) {
            initPrefs(context);
        }

        SharedPreferences.Editor editor = gmcPrefs.edit();
        String realKey = rawKey + "real";
        editor.putString(realKey, value);
        editor.commit();
    }

    private String getPingUrl() {
        if (!TextUtils.isEmpty(pingUrl)) {
            return pingUrl;
        } else {
            pingUrl = this.getConfigValue("ping_url", "");
            return pingUrl;
        }
    }

    /**
     * Expects the stored value to be a JSON array of objects with "key" and "value". For example,
     * [{"key":"a","value":"1"},{"key":"","value":"2"}] yields {a=1}, because entries with an empty
     * or absent key are dropped. A repeated key keeps its last value. A missing value becomes "".
     */
    static HashMap<String, String> loadStoredMap(Context context, String rawKey) {
        if (gmcPrefs == null) {
            initPrefs(context);
        }

        HashMap<String, String> map = new HashMap<>();
        String realKey = rawKey + "real";
        String storedData = gmcPrefs.getString(realKey, "");
        if (TextUtils.isEmpty(storedData)) {
            return map;
        }

        try {
            JSONArray jsonArray = new JSONArray(storedData);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String key = jsonObject.optString("key", "");
                if (key.length() != 0) {
                    map.put(key, jsonObject.optString("value", ""));
                }
            }
            return map;
        } catch (JSONException e) {
            CrashLog.error("Error to parse. Error message : " + e.getMessage());
            return new HashMap<>();
        }
    }

    private String getPlatformUrl() {
        if (!TextUtils.isEmpty(platformUrl)) {
            return platformUrl;
        } else {
            platformUrl = this.getConfigValue("platform_url", "");
            return platformUrl;
        }
    }

    /**
     * Stops at the first directory that cannot be made and returns false; directories made before
     * it stay on disk. Existing directories are skipped, so repeated calls are harmless.
     */
    private boolean createReportDirectories() {
        for (String path : reportPaths) {
            // File(parent, child) joins the two even though each path starts with a slash, so
            // everything lands under the files directory.
            File directory = new File(this.context.getFilesDir(), path);
            if (!directory.exists() && !directory.mkdir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends a fixed suffix to the input, hashes its UTF-8 bytes with SHA-256, and returns 64
     * lower-case hex characters. It returns "" if the algorithm or encoding is unavailable.
     */
    private static String sha256Hex(String unhashed) {
        String salt = unhashed + "CheckSumGenerate";
        byte[] digest;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            digest = messageDigest.digest(salt.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException uee) {
            return "";
        }

        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, which
            // preserves a leading zero: byte 0x0a becomes 0x10a, then "10a", then "0a".
            stringBuffer.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return stringBuffer.toString();
    }

    /**
     * A null or empty "clientIp" entry becomes "".
     */
    String getClientIp() {
        String clientIp = this.metaInfo.get("clientIp");
        return TextUtils.isEmpty(clientIp) ? "" : clientIp;
    }

    /**
     * The flag is stored per user under "SendButtonFlag." plus the resolved user name, which may
     * be the Android ID. It reads false before enable().
     */
    boolean isSendButtonFlagSet() {
        boolean isSet = false;
        String userName = this.getUserName();
        if (crashReportPrefs != null) {
            isSet = crashReportPrefs.getBoolean("SendButtonFlag." + userName, false);
        }
        return isSet;
    }

    /**
     * A configured value is cached. The built-in fallback is not cached, so a value added to
     * metaInfo later still takes effect.
     */
    String getSendInfoUrl() {
        if (!TextUtils.isEmpty(sendInfoUrl)) {
            return sendInfoUrl;
        }

        String url = this.getConfigValue("send_info_url", "");
        if (!TextUtils.isEmpty(url)) {
            sendInfoUrl = url;
            return sendInfoUrl;
        } else {
            return "https://help.example/terms/crash_report";
        }
    }

    String getReportId() {
        if (TextUtils.isEmpty(reportId)) {
            reportId = generateUuid();
        }
        return reportId;
    }

    String getUnityVersion() {
        return this.config.getUnityVersion();
    }

    String getUnrealVersion() {
        return this.config.getUnrealVersion();
    }

    /**
     * Enabled only when the value is exactly "1"; an absent key means disabled.
     */
    boolean isAgreementApiEnabled() {
        String agreementApi = this.getConfigValue("agreement_api", "");
        return !TextUtils.isEmpty(agreementApi) && agreementApi.equals("1");
    }

    /**
     * This and the next two flags default to enabled and are turned off only by exactly "0"; a
     * value such as "false" still counts as enabled.
     */
    boolean isAgreementPopupEnabled() {
        String agreementPopup = this.getConfigValue("agreement_popup", "");
        return TextUtils.isEmpty(agreementPopup) ? true : !agreementPopup.equals("0");
    }

    boolean isMinimalInfoSendEnabled() {
        String minimalInfoSendUse = this.getConfigValue("minimal_info_send_use", "");
        return TextUtils.isEmpty(minimalInfoSendUse) ? true : !minimalInfoSendUse.equals("0");
    }

    boolean isAgreementMoreInfoEnabled() {
        String agreementMoreInfo = this.getConfigValue("agreement_more_info", "");
        return TextUtils.isEmpty(agreementMoreInfo) ? true : !agreementMoreInfo.equals("0");
    }

    /**
     * Resolves the name in order: the field, then the persisted name, then the Android ID. The
     * Android ID fallback is not stored in the field, so a name persisted later still wins.
     */
    String getUserName() {
        if (!TextUtils.isEmpty(this.userName)) {
            return this.userName;
        } else {
            String userName = "";
            if (crashReportPrefs != null) {
                userName = crashReportPrefs.getString("CrashReport.UserName", "");
                if (!TextUtils.isEmpty(userName)) {
                    this.userName = userName;
                    return this.userName;
                }
            }
            return this.getAndroidId();
        }
    }

    /**
     * Re-reads the auth preferences on each call and remembers the last non-empty value, which is
     * returned if the key is later cleared.
     */
    String getDeviceKey() {
        if (authPrefs != null) {
            String deviceKey = authPrefs.getString("ZalvovanS.DeviceKey", "");
            if (!TextUtils.isEmpty(deviceKey)) {
                this.deviceKey = deviceKey;
            }
        }
        return this.deviceKey;
    }

    /**
     * Same lookup as getDeviceKey, using the player-id key.
     */
    String getPlayerId() {
        if (authPrefs != null) {
            String playerId = authPrefs.getString("ZalvovanS.PlayerID", "");
            if (!TextUtils.isEmpty(playerId)) {
                this.playerId = playerId;
            }
        }
        return this.playerId;
    }

    boolean didCrashOnLastSession() {
        return this.didCrashOnLastSession;
    }

    boolean isNdkSupported() {
        return this.config.getNdkSupport();
    }

    /**
     * A missing or empty entry yields defaultValue, so a caller cannot tell an empty setting from
     * an absent one.
     */
    String getConfigValue(String rawKey, String defaultValue) {
        if (this.metaInfo == null) {
            return defaultValue;
        }

        String value = this.metaInfo.get(rawKey);
        if (TextUtils.isEmpty(value)) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Copies the stored set before adding to it, because Android requires that the set returned by
     * getStringSet is not modified. Adding a name that is already there changes nothing.
     */
    void addIgnoredCrash(String crashLog) {
        if (crashReportPrefs != null) {
            Set<String> set = new HashSet<>(crashReportPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>()));
            set.add(crashLog);

            SharedPreferences.Editor editor = crashReportPrefs.edit();
            editor.putStringSet("CrashReport.IgnoreCrashSet", set);
            editor.commit();
        }
    }

    /**
     * Stored per user, keyed by the name that getUserName resolves.
     */
    void setAlwaysAgreement(boolean alwaysAgreement) {
        String userName = this.getUserName();
        if (crashReportPrefs != null) {
            SharedPreferences.Editor editor = crashReportPrefs.edit();
            editor.putBoolean("AlwaysAgreement." + userName, alwaysAgreement);
            editor.commit();
        }
    }

    /**
     * The containsKey check keeps an absent type from unboxing null; such a type reads as
     * disabled.
     */
    boolean isReportTypeEnabled(ReportType type) {
        return reportTypeEnabled.containsKey(type) ? reportTypeEnabled.get(type).booleanValue() : false;
    }

    /**
     * Can add types that were not in the initial five, and the change applies to all instances.
     */
    void setReportTypeEnabled(ReportType type, boolean enabled) {
        reportTypeEnabled.put(type, enabled);
    }

    /**
     * Returns the "API" config entry, or "-1" when it is absent or empty.
     */
    String formatNow() {
        return this.getConfigValue("API", "-1");
    }

    String getPrefString(String key) {
        if (crashReportPrefs != null) {
            return crashReportPrefs.getString(key, "");
        }
        return "";
    }

    /**
     * Picks the cached URL getter for the type. Any type without a case here gets "".
     */
    String getUrlForType(ReportType type) {
        switch (type) {
            case LOAD:
                return this.getAppLoadUrl();
            case NETWORK:
                return this.getLatencyUrl();
            case PING:
                return this.getPingUrl();
            case HTTPSTAT:
                return this.getHttpStatUrl();
            case CRASH:
                return this.getCrashUrl();
            case CRASH_MINIMAL:
                return this.getMinimalReportUrl();
            case EXCEPTION:
                return this.getExceptionUrl();
            case ANR:
                return this.getAnrUrl();
            case PLATFORM:
                return this.getPlatformUrl();
            case CUSTOM:
                return this.getCustomUrl();
            case METAINFO:
                return this.getMetaInfoUrl();
        }
        return "";
    }

    /**
     * Silently does nothing before enable() has opened the preferences.
     */
    void putPrefString(String key, String date) {
        if (crashReportPrefs != null) {
            SharedPreferences.Editor editor = crashReportPrefs.edit();
            editor.putString(key, date);
            editor.commit();
        }
    }

    /**
     * Only changes the persisted flag that the next launch reads; the in-memory value returned by
     * didCrashOnLastSession() stays as loaded.
     */
    void setDidCrashOnLastSession(boolean didCrash) {
        if (crashReportPrefs != null) {
            SharedPreferences.Editor editor = crashReportPrefs.edit();
            editor.putBoolean("CrashReport.DidCrashOnLastSession", didCrash);
            editor.commit();
        }
    }

    void setSendButtonFlag(boolean enableSet) {
        String userName = this.getUserName();
        if (crashReportPrefs != null) {
            SharedPreferences.Editor editor = crashReportPrefs.edit();
            editor.putBoolean("SendButtonFlag." + userName, enableSet);
            editor.commit();
        }
    }

    /**
     * Exact string match against the persisted ignore set; false before enable().
     */
    boolean isIgnoredCrash(String logName) {
        if (crashReportPrefs != null) {
            Set<String> set = crashReportPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>());
            return set.contains(logName);
        }
        return false;
    }

    void removePref(String rawKey) {
        if (crashReportPrefs != null) {
            SharedPreferences.Editor editor = crashReportPrefs.edit();
            editor.remove(rawKey);
            editor.commit();
        }
    }

    // An x86 device is treated as an emulator if it has no radio but a network operator,
    // or its accelerometer readings do not change.
    boolean checkEmulator() {
        // Only the first caller runs the probe. A concurrent caller returns the emulator field at
        // once, which can still be false while the probe is running.
        if (!this.emulatorCheckStarted.compareAndSet(false, true)) {
            return this.emulator;
        }

        boolean isX86 = false;
        boolean useInstalledRadio = false;
        // On API 21 and later every supported ABI is checked; older releases expose only CPU_ABI
        // and CPU_ABI2.
        if (Build.VERSION.SDK_INT >= 21) {
            for (String abi : Build.SUPPORTED_ABIS) {
                if (abi.startsWith("x86")) {
                    isX86 = true;
                    break;
                }
            }
        } else {
            if ((!TextUtils.isEmpty(Build.CPU_ABI) && Build.CPU_ABI.startsWith("x86"))
                    || (!TextUtils.isEmpty(Build.CPU_ABI2) && Build.CPU_ABI2.startsWith("x86"))) {
                isX86 = true;
            }
        }

        String radio = Build.getRadioVersion();
        // The operator string is the MCC followed by the MNC of the current network.
        String netOper = ((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        if (TextUtils.isEmpty(radio) && !TextUtils.isEmpty(netOper)) {
            useInstalledRadio = true;
        }

        SensorManager sm = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer, the radio/operator result alone is returned, without the x86
        // test.
        if (accelSensor == null) {
            return useInstalledRadio;
        }

        int SENSOR_SAMPLE_COUNT = 10;
        // The latch opens after ten sensor events; the wait below is also capped at one second.
        CountDownLatch latch = new CountDownLatch(SENSOR_SAMPLE_COUNT);
        SensorChecker checker = new SensorChecker("CrashReportSensorChecker", latch);
        // The thread must be started before getLooper, which waits for the looper only once the
        // thread is running.
        checker.start();
        // Events are delivered on the checker's own looper thread, so this thread can simply block
        // on the latch. The value 100 is the requested sampling period in microseconds and is only
        // a hint.
        sm.registerListener(checker, accelSensor, 100, new Handler(checker.getLooper()));

        try {
            // Returns after ten samples or one second, whichever comes first. An interrupt is
            // ignored and the samples collected so far are used.
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        boolean stationary = checker.isStationary();
        sm.unregisterListener(checker, accelSensor);
        // quitSafely exists only from API 18; older releases fall back to quit.
        if (18 <= Build.VERSION.SDK_INT) {
            checker.quitSafely();
        } else {
            checker.quit();
        }

        // Both conditions need an x86 ABI. For example, an x86 device with changing accelerometer
        // readings and a radio version is not flagged.
        if (isX86 && (stationary || useInstalledRadio)) {
            this.emulator = true;
        }

        return this.emulator;
    }

    public void disable() {
        this.enabled.set(false);
    }

    void removeIgnoredCrash(String crashLog) {
        if (crashReportPrefs != null) {
            Set<String> set = new HashSet<>(crashReportPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>()));
            set.remove(crashLog);

            SharedPreferences.Editor editor = crashReportPrefs.edit();
            editor.putStringSet("CrashReport.IgnoreCrashSet", set);
            editor.commit();
        }
    }

    /**
     * Any failure, including the already-enabled case, is caught, disables the component, and is
     * rethrown as a new Exception that keeps only the message.
     */
    @Override
    public void enable() throws Exception {
        try {
            if (this.isEnabled()) {
                throw new Exception("Already enabled component.");
            }

            // Opened with the application context so the static field does not hold on to an
            // activity.
            if (authPrefs == null) {
                authPrefs = this.context.getApplicationContext().getSharedPreferences("ZalvovanS.Auth", 0);
            }

            // Runs only the first time in a process. That means only the first enabled instance
            // loads didCrashOnLastSession and persists its user name.
            if (crashReportPrefs == null) {
                crashReportPrefs = this.context.getApplicationContext().getSharedPreferences("ZalvovanS.CrashReport", 0);
                SharedPreferences.Editor editor = crashReportPrefs.edit();
                editor.remove("CrashReport.LastCrashPopup");
                editor.remove("CrashReport.Logging");
                editor.remove("CrashReport.Immediately");
                editor.remove("CrashReport.NDKSupport");
                editor.remove("CrashReport.UnityVersion");
                editor.remove("CrashReport.UnityScriptingBackend");

                if (!TextUtils.isEmpty(this.userName)) {
                    editor.putString("CrashReport.UserName", this.userName);
                }
                editor.putString("CrashReport.OsVersion", Build.VERSION.RELEASE);
                editor.putString("CrashReport.CrashReportSDKVersion", "v1.4.1");

                // Reads the previous session's flag, then resets it in the same commit, so a crash
                // is reported for one launch only.
                this.didCrashOnLastSession = crashReportPrefs.getBoolean("CrashReport.DidCrashOnLastSession", false);
                editor.putBoolean("CrashReport.DidCrashOnLastSession", false);
                editor.commit();
            }

            PackageManager pm = this.context.getPackageManager();
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean isSupportGSM = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            String networkOperator = telephonyManager.getNetworkOperator();
            // The first three characters are the MCC and the rest the MNC. For example, "310260"
            // gives "310" and "260", and "23415" gives "234" and "15". A string shorter than three
            // characters throws and ends up in the catch below.
            if (!TextUtils.isEmpty(networkOperator) && isSupportGSM) {
                mccCode = networkOperator.substring(0, 3);
                mncCode = networkOperator.substring(3);
            }

            // enabled reflects only whether every report directory exists.
            boolean success = this.createReportDirectories();
            this.enabled.set(success);
            CrashLog.info(CrashReportComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            this.disable();
            throw new Exception("Exception occurred during CoreComponent initializing. Exception Message : " + e.getMessage());
        }
    }

    /**
     * Persists the value that getPreviousNetworkInfo reads back; skipped before enable().
     */
    void setPreviousNetworkInfo(String networkInfo) {
        if (crashReportPrefs != null) {
            SharedPreferences.Editor editor = crashReportPrefs.edit();
            editor.putString("CrashReport.PreviousNetworkInfo", networkInfo);
            editor.commit();
        }
    }

    /**
     * Parses the host from getAgreementUrl, whose built-in fallback URL also yields a host that
     * gets cached. A malformed URL gives "" and is tried again on the next call.
     */
    String getAgreementHost() {
        if (!TextUtils.isEmpty(agreementHost)) {
            return agreementHost;
        }

        String host = "";
        String url = this.getAgreementUrl();
        try {
            URL aURL = new URL(url);
            host = aURL.getHost();
            agreementHost = host;
        } catch (MalformedURLException mue) {
            host = "";
        }
        return host;
    }

    /**
     * Sets the field even before enable(), but persists it only once the preferences are open.
     * Keys that depend on the user name change with it.
     */
    void setUserName(String userName) {
        this.userName = userName;
        if (crashReportPrefs != null) {
            SharedPreferences.Editor editor = crashReportPrefs.edit();
            editor.putString("CrashReport.UserName", userName);
            editor.commit();
        }
    }

    /**
     * Same caching rule as getSendInfoUrl: a configured value is cached, and the fallback is not.
     */
    String getAgreementUrl() {
        if (!TextUtils.isEmpty(agreementUrl)) {
            return agreementUrl;
        }

        String url = this.getConfigValue("agreement_url", "");
        if (!TextUtils.isEmpty(url)) {
            agreementUrl = url;
            return agreementUrl;
        } else {
            return "https://agreement-rest.example";
        }
    }

    boolean isAlwaysAgreement() {
        boolean isAlways = false;
        String userName = this.getUserName();
        if (crashReportPrefs != null) {
            isAlways = crashReportPrefs.getBoolean("AlwaysAgreement." + userName, false);
        }
        return isAlways;
    }

    /**
     * The two sentinel strings tell a null PackageInfo apart from a null versionName.
     */
    String getAppVersion() {
        PackageInfo packageInfo = SystemInfo.getPackageInfo(this.context);
        String version = "packageInfoIsNull";
        if (packageInfo != null) {
            version = packageInfo.versionName != null ? packageInfo.versionName : "versionNameIsNull";
        }
        return version;
    }

    /**
     * Defaults to 100 for an absent or non-numeric value. Any parsed int, including a negative
     * one, is returned as is.
     */
    int getBreadcrumbLimit() {
        int limit = 100;
        String breadcrumbLimit = this.getConfigValue("breadcrumb_limit", "");
        if (!TextUtils.isEmpty(breadcrumbLimit)) {
            try {
                limit = Integer.parseInt(breadcrumbLimit);
            } catch (NumberFormatException nfe) {
                limit = 100;
            }
        }
        return limit;
    }

    /**
     * For example, operator codes "310" and "260" give "310/260". Before enable() finds an
     * operator, the defaults give "000/00".
     */
    String getMccMnc() {
        String mccMnc = mccCode + "/" + mncCode;
        return TextUtils.isEmpty(mccMnc) ? "000/00" : mccMnc;
    }

    /**
     * A missing or empty "isoCity" entry becomes "".
     */
    String getIsoCity() {
        String isoCity = "";
        try {
            isoCity = this.metaInfo.get("isoCity");
            if (TextUtils.isEmpty(isoCity)) {
                isoCity = "";
            }
        } catch (Exception e) {
            isoCity = "";
        }

        return isoCity;
    }

    /**
     * Callers get the result of clone(), while getCrashReportConfig below hands out the instance
     * this component holds.
     */
    public CrashReportConfig getConfig() {
        return this.config.clone();
    }

    Context getContext() {
        return this.context;
    }

    CrashReportConfig getCrashReportConfig() {
        return this.config;
    }

    /**
     * Unlike getAgreementHost there is no fallback URL: an empty crash URL fails to parse, returns
     * "", and is retried on the next call.
     */
    String getCrashHost() {
        if (!TextUtils.isEmpty(crashHost)) {
            return crashHost;
        } else {
            String host = "";
            String url = this.getCrashUrl();
            try {
                URL aURL = new URL(url);
                host = aURL.getHost();
                crashHost = host;
            } catch (MalformedURLException e) {
                host = "";
            }
            return host;
        }
    }

    /**
     * Reads Settings.Secure ANDROID_ID once and caches it when non-empty. "anonymous" is returned
     * but not cached, so a later call reads the setting again.
     */
    String getAndroidId() {
        if (!TextUtils.isEmpty(this.androidId)) {
            return this.androidId;
        } else {
            String androidId = Settings.Secure.getString(this.context.getApplicationContext().getContentResolver(), "android_id");
            if (!TextUtils.isEmpty(androidId)) {
                this.androidId = androidId;
                return androidId;
            } else {
                return "anonymous";
            }
        }
    }

    String getAppId() {
        return TextUtils.isEmpty(this.appId) ? "unknown" : this.appId;
    }

    /**
     * A configured geoLocation overrides the locale. Otherwise a default locale of en_US gives
     * "US".
     */
    String getCountryCode() {
        String geoLocation = this.getGeoLocation();
        return TextUtils.isEmpty(geoLocation) ? Locale.getDefault().getCountry() : geoLocation;
    }

    boolean isEmulator() {
        return this.emulator;
    }

    /**
     * Only exactly "y" turns logging on; "Y" or "yes" do not.
     */
    boolean isLogcatLogging() {
        String y = "y";
        return this.getConfigValue("logcat_logging", "n").equals(y);
    }

    /**
     * An absent key defaults to "0", so the limit is 0, while a non-numeric value gives 100.
     * Parsed values are clamped to 0..1000: "5000" gives 1000 and "-3" gives 0.
     */
    int getLogcatLineLimit() {
        int limit = 100;

        String lineCount = this.getConfigValue("logcat_line", "0");
        try {
            limit = Integer.parseInt(lineCount);
        } catch (NumberFormatException e) {
            return 100;
        }

        return (limit <= 1000) ? ((limit < 0) ? 0 : limit) : 1000;
    }

    /**
     * Maps the active network to a label. It returns "disconnected" when there is no active
     * network and "unknown" before enable() or for unmapped types.
     */
    String getNetworkType() {
        if (connectivityManager == null) {
            return "unknown";
        }

        if (connectivityManager.getActiveNetworkInfo() == null) {
            return "disconnected";
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return "unknown";
        }

        int type = activeNetwork.getType();
        if (type == ConnectivityManager.TYPE_MOBILE) {
            int subtype = activeNetwork.getSubtype();
            // The numeric cases are TelephonyManager network subtypes, grouped into 2g, 3g and
            // lte. Any other mobile subtype falls through to the checks below.
            switch (subtype) {
                case /* NETWORK_TYPE_GPRS - TelephonyManager */ 1:
                case /* NETWORK_TYPE_EDGE - TelephonyManager */ 2:
                case /* NETWORK_TYPE_CDMA - TelephonyManager */ 4:
                case /* NETWORK_TYPE_1xRTT - TelephonyManager */ 7:
                case /* NETWORK_TYPE_IDEN - TelephonyManager */ 11:
                    return "2g";

                case /* NETWORK_TYPE_EVDO_0 - TelephonyManager */ 5:
                case /* NETWORK_TYPE_EVDO_A - TelephonyManager */ 6:
                case /* NETWORK_TYPE_HSDPA - TelephonyManager */ 8:
                case /* NETWORK_TYPE_HSPA - TelephonyManager */ 10:
                case /* NETWORK_TYPE_HSUPA - TelephonyManager */ 9:
                case /* NETWORK_TYPE_EHRPD - TelephonyManager */ 14:
                case /* NETWORK_TYPE_HSPAP - TelephonyManager */ 15:
                case /* NETWORK_TYPE_UMTS - TelephonyManager */ 3:
                case /* NETWORK_TYPE_EVDO_B - TelephonyManager */ 12:
                    return "3g";

                case /* NETWORK_TYPE_LTE - TelephonyManager */ 13:
                    return "lte";
            }
        } else if (ConnectivityManager.TYPE_WIFI == type) {
            return "wifi";
        } else if (ConnectivityManager.TYPE_ETHERNET == type) {
            return "ethernet";
        } else if (ConnectivityManager.TYPE_WIMAX == type) {
            return "wimax";
        }

        // TYPE_VPN is checked only on API 21 and later; everything else ends as "unknown".
        if (Build.VERSION.SDK_INT >= 21) {
            if (ConnectivityManager.TYPE_VPN == type) {
                return "vpn";
            }
        }
        return "unknown";
    }

    String getPreviousNetworkInfo() {
        if (crashReportPrefs != null) {
            return crashReportPrefs.getString("CrashReport.PreviousNetworkInfo", "");
        }
        return "";
    }

    /**
     * Returns the application's package name, or "Unknown" if no context is set.
     */
    String getPackageName2() {
        if (this.context == null) {
            return "Unknown";
        }
        return this.context.getApplicationContext().getPackageName();
    }

    // Collects accelerometer samples to tell whether the readings ever change.
    private static class SensorChecker extends HandlerThread implements SensorEventListener {
        private CountDownLatch latch;
        /**
         * The absolute values of the first non-zero reading on each axis.
         */
        private float initX;
        private float initY;
        private float initZ = 0.0F;
        /**
         * The previous reading. It starts at zero, so the first event's delta equals the absolute
         * value of that first reading.
         */
        private float lastX;
        private float lastY;
        private float lastZ = 0.0F;
        /**
         * Running sums of the absolute change between consecutive readings on each axis.
         */
        private float totalDeltaX;
        private float totalDeltaY;
        private float totalDeltaZ = 0.0F;

        public SensorChecker(String name, CountDownLatch latch) {
            super(name);
            this.latch = latch;
        }

        /**
         * For example, readings of (0, 9.8, 0) repeated give an initial sum of 9.8 and a total
         * delta of 9.8 from the first event plus 0 for the rest, so the device is judged
         * stationary. Any later change makes the totals exceed the initial sum. With no samples
         * the initial sum is zero, and the result is false.
         */
        boolean isStationary() {
            boolean stationary = false;
            float totalDelta = this.totalDeltaX + this.totalDeltaY + this.totalDeltaZ;
            float initialSum = this.initX + this.initY + this.initZ;
            if (initialSum == 0.0F) {
                stationary = false;
            } else {
                stationary = totalDelta - initialSum == 0.0F;
            }
            return stationary;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // While every initial value is still zero, the current reading becomes the initial
            // one, so an all-zero first reading is replaced by the next reading.
            if (this.initX == 0.0F && this.initY == 0.0F && this.initZ == 0.0F) {
                this.initX = Math.abs(event.values[0]);
                this.initY = Math.abs(event.values[1]);
                this.initZ = Math.abs(event.values[2]);
            }

            this.totalDeltaX += Math.abs(event.values[0] - this.lastX);
            this.totalDeltaY += Math.abs(event.values[1] - this.lastY);
            this.totalDeltaZ += Math.abs(event.values[2] - this.lastZ);

            this.lastX = event.values[0];
            this.lastY = event.values[1];
            this.lastZ = event.values[2];
            // Each event counts the latch down once. Events that arrive after ten keep updating
            // the totals until the listener is unregistered.
            this.latch.countDown();
        }
    }
}
