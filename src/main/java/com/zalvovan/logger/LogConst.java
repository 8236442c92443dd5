/*
 * Holds the strings the logger shares: JSON field names for log records, keys under the "labels"
 * prefix, preference names and level tags. One static initializer fills every field, and the three
 * prefixed keys are built from PREFIX there, so their values depend on the order of assignment.
 * Callers read the values through static getters, or call contextKey to build any "labels." key on
 * demand.
 */
package com.zalvovan.logger;

import kotlin.jvm.internal.Intrinsics;

/**
 * Central names for log field keys, preference keys and level tags. Each value is set once in the
 * static block; Kotlin reads the fields, Java the getters.
 */
public final class LogConst {
    public static final LogConst INSTANCE;
    public static String PREFIX;
    public static String LEVEL;
    public static String TIMESTAMP;
    public static String MESSAGE;
    public static String CONTEXT_KIT;
    public static String CONTEXT_KITVERSION;
    public static String ERRORCODE;
    public static String LOGTIME;
    public static String KEY_URL;
    public static String KEY_AUTHENTICATE;
    public static String KEY_VALIDATEDAY;
    public static String PREF_NAME;
    public static String PREF_KEY_LASTTIME;
    public static String TAG_INFORMATION;
    public static String LOG_TAG_VERBOSE;
    public static String LOG_TAG_DEBUG;
    public static String LOG_TAG_WARNING;
    public static String LOG_TAG_ERROR;
    public static String TEMP_NEWLINE;

    /**
     * This is the only instance getter, so Java callers reach it through INSTANCE rather than
     * statically like the others.
     */
    public final String getTEMP_NEWLINE() {
        return TEMP_NEWLINE;
    }

    private LogConst() {
    }

    static {
        INSTANCE = new LogConst();
        // PREFIX must be assigned before the three prefixed keys below. If it came after them,
        // they would read null and become "null.kit" and the like.
        PREFIX = "labels";
        LEVEL = "log.level";
        TIMESTAMP = "@timestamp";
        MESSAGE = "message";
        // Gives "labels.kit"; the next two lines give "labels.kitVersion" and "labels.errorCode".
        CONTEXT_KIT = LogConst.PREFIX + ".kit";
        CONTEXT_KITVERSION = LogConst.PREFIX + ".kitVersion";
        ERRORCODE = LogConst.PREFIX + ".errorCode";
        LOGTIME = "logTime";
        KEY_URL = "url";
        KEY_AUTHENTICATE = "authenticate";
        KEY_VALIDATEDAY = "validateDay";
        PREF_NAME = "_logger";
        PREF_KEY_LASTTIME = "nm_log_monitoring_last_send_time";
        // LoggerUtil.convertLogLevel returns the same literals but does not read these fields, so
        // changing a value here does not change what it returns.
        TAG_INFORMATION = "INFO";
        LOG_TAG_VERBOSE = "VERBOSE";
        LOG_TAG_DEBUG = "DEBUG";
        LOG_TAG_WARNING = "WARNING";
        LOG_TAG_ERROR = "ERROR";
        TEMP_NEWLINE = "<_N>";
    }

    /**
     * Joins PREFIX, a dot and key, so "errorCode" gives "labels.errorCode", equal to ERRORCODE. A
     * null key fails the Kotlin null check before any concatenation happens.
     */
    public static final String contextKey(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        String key2 = LogConst.PREFIX + '.' + key;
        return key2;
    }

    public static final String getPREFIX() {
        return PREFIX;
    }

    public static final String getLEVEL() {
        return LEVEL;
    }

    public static final String getTIMESTAMP() {
        return TIMESTAMP;
    }

    public static final String getMESSAGE() {
        return MESSAGE;
    }

    public static final String getCONTEXT_KIT() {
        return CONTEXT_KIT;
    }

    public static final String getCONTEXT_KITVERSION() {
        return CONTEXT_KITVERSION;
    }

    public static final String getERRORCODE() {
        return ERRORCODE;
    }

    public static final String getLOGTIME() {
        return LOGTIME;
    }

    public static final String getKEY_URL() {
        return KEY_URL;
    }

    public static final String getKEY_AUTHENTICATE() {
        return KEY_AUTHENTICATE;
    }

    public static final String getKEY_VALIDATEDAY() {
        return KEY_VALIDATEDAY;
    }

    public static final String getPREF_NAME() {
        return PREF_NAME;
    }

    public static final String getPREF_KEY_LASTTIME() {
        return PREF_KEY_LASTTIME;
    }

    public static final String getTAG_INFORMATION() {
        return TAG_INFORMATION;
    }

    public static final String getLOG_TAG_VERBOSE() {
        return LOG_TAG_VERBOSE;
    }

    public static final String getLOG_TAG_DEBUG() {
        return LOG_TAG_DEBUG;
    }

    public static final String getLOG_TAG_WARNING() {
        return LOG_TAG_WARNING;
    }

    public static final String getLOG_TAG_ERROR() {
        return LOG_TAG_ERROR;
    }

    public static void PREFIX$annotations() {

    }

    public static void LEVEL$annotations() {

    }

    public static void TIMESTAMP$annotations() {

    }

    public static void MESSAGE$annotations() {

    }

    public static void CONTEXT_KIT$annotations() {

    }

    public static void CONTEXT_KITVERSION$annotations() {

    }

    public static void ERRORCODE$annotations() {

    }

    public static void LOGTIME$annotations() {

    }

    public static void KEY_URL$annotations() {

    }

    public static void KEY_AUTHENTICATE$annotations() {

    }

    public static void KEY_VALIDATEDAY$annotations() {

    }

    public static void PREF_NAME$annotations() {

    }

    public static void PREF_KEY_LASTTIME$annotations() {

    }

    public static void TAG_INFORMATION$annotations() {

    }

    public static void LOG_TAG_VERBOSE$annotations() {

    }

    public static void LOG_TAG_DEBUG$annotations() {

    }

    public static void LOG_TAG_WARNING$annotations() {

    }

    public static void LOG_TAG_ERROR$annotations() {

    }
}
