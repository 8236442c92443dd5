/*
 * Builds the HTTP header map sent with a crash or common log upload. Builder collects optional
 * strings, with "android" as the device OS and JSON as the content format by default, and build()
 * copies them into a ReportHeaders. getHeaders then emits only the non-empty values, adds the
 * crash-only fields for crash logs, and always sets gzip encoding and a Content-Type taken from
 * the chosen format.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

class ReportHeaders
{
    /**
     * Selects which header set getHeaders emits; only CrashLog adds the crash type and report
     * time.
     */
    enum LogType
    {
        CrashLog,
        CommonLog,
    }

    enum ContentFormat
    {
        FlatbuffersV1,
        FlatbuffersV2,
        FlatbuffersV3,
        Json;

        /**
         * Maps the format to its Content-Type value; FlatbuffersV3 carries no charset parameter,
         * and Json falls to the default branch.
         */
        String getMimeType()
        {
            switch (this)
            {
                case FlatbuffersV1:
                    return "application/flatbuffers-v1; charset=utf-8";
                case FlatbuffersV2:
                    return "application/flatbuffers-v2; charset=utf-8";
                case FlatbuffersV3:
                    return "application/flatbuffers-v3";
                default:
                    return "application/json; charset=utf-8";
            }
        }
    }

    /**
     * Copies every builder value once, so later builder changes do not alter headers already
     * built.
     */
    ReportHeaders(Builder builder)
    {
        this.gameCode = builder.gameCode;
        this.appVersion = builder.appVersion;
        this.datetime = builder.datetime;
        this.crashType = builder.crashType;
        this.sessionKey = builder.sessionKey;
        this.deviceOs = builder.deviceOs;
        this.format = builder.format;
    }

    /**
     * Returns a new map on each call, so callers may add to it; null or empty strings are skipped
     * rather than sent as blank headers.
     */
    Map<String, String> getHeaders(LogType logType)
    {
        Map<String, String> headerData = new HashMap<>();
        if (!TextUtils.isEmpty(gameCode))
        {
            headerData.put("Game-Code", gameCode);
        }
        if (!TextUtils.isEmpty(appVersion))
        {
            headerData.put("App-Version", appVersion);
        }
        if (!TextUtils.isEmpty(sessionKey))
        {
            headerData.put("Session-Key", sessionKey);
        }
        if (!TextUtils.isEmpty(deviceOs))
        {
            headerData.put("Device-OS", deviceOs);
        }

        if (logType == LogType.CrashLog)
        {
            if (!TextUtils.isEmpty(crashType))
            {
                headerData.put("Crash-Type", crashType);
            }
            if (!TextUtils.isEmpty(datetime))
            {
                headerData.put("Report-Datetime", datetime);
            }
        }

        // Always added, so the request body must already be gzip-compressed before it is sent with
        // these headers.
        headerData.put("Content-Encoding", "gzip");
        headerData.put("Content-Type", this.format.getMimeType());
        return headerData;
    }

    private String gameCode;
    private String appVersion;
    private String datetime;
    private String crashType;
    private String sessionKey;
    private String deviceOs;
    private ContentFormat format;

    /**
     * Each setter returns the same builder for chaining; later calls overwrite earlier ones for
     * the same field.
     */
    static class Builder
    {
        Builder setGameCode(String gameCode)
        {
            this.gameCode = gameCode;
            return this;
        }

        Builder setAppVersion(String appVersion)
        {
            this.appVersion = appVersion;
            return this;
        }

        Builder setDatetime(String datetime)
        {
            this.datetime = datetime;
            return this;
        }

        /**
         * Stores the decimal text of the number, e.g. 12345 becomes "12345".
         */
        Builder setDatetime(long datetime)
        {
            this.datetime = String.valueOf(datetime);
            return this;
        }

        Builder setCrashType(String crashType)
        {
            this.crashType = crashType;
            return this;
        }

        /**
         * setCrashType, setCrashTypeCode and setCrashCause all write the same field, so whichever
         * runs last wins.
         */
        Builder setCrashTypeCode(int crashTypeCode)
        {
            this.crashType = String.valueOf(crashTypeCode);
            return this;
        }

        /**
         * Stores the decimal text of the code that CrashCause.getCode returns for the cause.
         */
        Builder setCrashCause(CrashCause crashCause)
        {
            this.crashType = String.valueOf(CrashCause.getCode(crashCause));
            return this;
        }

        Builder setSessionKey(String sessionKey)
        {
            this.sessionKey = sessionKey;
            return this;
        }

        Builder setFormat(ContentFormat format)
        {
            this.format = format;
            return this;
        }

        ReportHeaders build()
        {
            return new ReportHeaders(this);
        }

        private String gameCode;
        private String appVersion;
        private String datetime;
        private String crashType;
        private String sessionKey;
        private String deviceOs = "android";
        private ContentFormat format = ContentFormat.Json;
    }
}
