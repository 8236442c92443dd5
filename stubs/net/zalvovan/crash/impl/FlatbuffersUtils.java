/*
 * Stand-in for the native flatbuffer schema of the crash reporter's logs, which can't be had here.
 * With native support off (CrashReportNDKSupport) every record is written as JSON, so nothing is
 * serialized to flatbuffers (empty bytes) and the validator checks records in their JSON form:
 * a breadcrumb is a JSON object, every other record a JSON array.
 */
package net.zalvovan.crash.impl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class FlatbuffersUtils {
    enum FlatbuffersLogType {
        BINARY_FILE, BREADCRUMB, HTTPSTAT_LOG_DATA, NETWORK_LOG_DATA, PING_LOG_DATA
    }

    static boolean isValidFlatbuffer(FlatbuffersLogType type, byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        try {
            Object record = new JSONTokener(new String(data)).nextValue();
            return type == FlatbuffersLogType.BREADCRUMB ? record instanceof JSONObject : record instanceof JSONArray;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Native log output; none without the library. */
    static void logData(FlatbuffersLogType type, byte[] data) {
    }

    static byte[] createBreadcrumb(String content, long now, int type) {
        return new byte[0];
    }

    static byte[] serializeBinaryFile(String hash, String name) {
        return new byte[0];
    }

    static byte[] serializeTimedSample(float value, String label, long timestamp) {
        return new byte[0];
    }

    static byte[] serializeNetworkLogDataNative(Object... fields) {
        return new byte[0];
    }

    static byte[] serializeNetworkBreadcrumbNative(Object... fields) {
        return new byte[0];
    }

    static byte[] serializeNetworkStat(Object... fields) {
        return new byte[0];
    }

    static byte[] serializeCrashSummary(Object... fields) {
        return new byte[0];
    }

    static byte[] serializeAppState(Object... fields) {
        return new byte[0];
    }

    static byte[] serializeContextLog(Object... fields) {
        return new byte[0];
    }

    static byte[] serializeReportRequest(Object[] fields) {
        return new byte[0];
    }

    static byte[] serializeHttpStat(Object[] fields) {
        return new byte[0];
    }

    static byte[] serializePingReport(Object[] fields) {
        return new byte[0];
    }

    static byte[] serializeCrashReport(Object[] fields) {
        return new byte[0];
    }
}
