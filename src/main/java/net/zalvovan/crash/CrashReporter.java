package net.zalvovan.crash;

import android.content.Context;

import java.net.URL;

import net.zalvovan.crash.impl.CrashCause;
import net.zalvovan.crash.impl.CrashReportCore;

/**
 * The crash reporter, as the game calls it: init with the game code at start, then report handled
 * exceptions, custom and platform logs, network requests and meta info. Other SDK parts reach
 * logHandledException and reportPlatformLog by reflection.
 */
public class CrashReporter {
    public interface OnCrashListener {
        void onCrash();
    }

    public interface OnCrashWithContextListener {
        void onCrash(CrashContext context);
    }

    /**
     * Hears the user's agreement to crash reports each time the server is asked for it.
     */
    public interface OnGetListener {
        void onGet(boolean agreed);
    }

    private CrashReporter() {
    }

    public static void init(Context context, String gameCode) {
        CrashReportCore.getInstance().init(context, gameCode);
    }

    public static void initWithConfig(Context context, String gameCode, CrashReportConfig config) {
        CrashReportCore.getInstance().initWithConfig(context, gameCode, config);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        CrashReportCore.getInstance().leaveBreadcrumb(breadcrumb);
    }

    public static void logHandledException(Throwable ex) {
        CrashReportCore.getInstance().logHandledException(ex);
    }

    public static void logException(Throwable ex, CrashCause crashCause) {
        CrashReportCore.getInstance().logException(ex, crashCause);
    }

    public static void reportCustomLog(String errorBody, String note) {
        CrashReportCore.getInstance().reportCustomLog(errorBody, note);
    }

    public static void reportPlatformLog(String errorBody, String errorCode, int platformId, String note) {
        CrashReportCore.getInstance().reportPlatformLog(errorBody, errorCode, platformId, note);
    }

    public static void logNetworkRequest(String label, URL url, int resultCode, long requestTime, long receivedTime, int sent, Exception e) {
        CrashReportCore.getInstance().logNetworkRequest(label, url, resultCode, requestTime, receivedTime, sent, e);
    }

    public static void addMetaInfo(String key, String value) {
        CrashReportCore.getInstance().addMetaInfo(key, value);
    }

    public static void flushPendingReports() {
        CrashReportCore.getInstance().flushPendingReports();
    }

    public static void setUserId(String userId) {
        CrashReportCore.getInstance().setUserId(userId);
    }

    public static void setOnCrashListener(OnCrashListener listener) {
        CrashReportCore.getInstance().setOnCrashListener(listener);
    }

    public static void setOnCrashWithContextListener(OnCrashWithContextListener listener) {
        CrashReportCore.getInstance().setOnCrashWithContextListener(listener);
    }

    public static void setOnGetListener(OnGetListener listener) {
        CrashReportCore.getInstance().setOnGetListener(listener);
    }

    public static void setEnabled(boolean enabled) {
        CrashReportCore.getInstance().setEnabled(enabled);
    }

    public static boolean didCrashOnLastLoad() {
        return CrashReportCore.getInstance().didCrashOnLastLoad();
    }

    public static CrashReportConfig getConfig() {
        return CrashReportCore.getInstance().getConfig();
    }

    public static String getVersion() {
        return CrashReportCore.getInstance().getVersion();
    }

    @Deprecated
    public static void setNdkSupport(boolean isNdkSupport) {
        CrashReportCore.getInstance().setNdkSupport(isNdkSupport);
    }

    @Deprecated
    public static void setUnityVersion(String unityVersion) {
        CrashReportCore.getInstance().setUnityVersion(unityVersion);
    }

    @Deprecated
    public static void setUnityScriptingBackend(String unityScriptingBackend) {
        CrashReportCore.getInstance().setUnityScriptingBackend(unityScriptingBackend);
    }

    @Deprecated
    public static boolean isNdkSupport() {
        return CrashReportCore.getInstance().isNdkSupport();
    }

    @Deprecated
    public static String getUnityScriptingBackend() {
        return CrashReportCore.getInstance().getUnityScriptingBackend2();
    }
}
