package net.zalvovan.crash.impl;

/**
 * What a report is about. Its code goes out as the Crash-Type header and the "type" field; codes
 * start at 1, since a minimal report whose type reads "0" counts as having none.
 */
public enum CrashCause {
    JAVA_UNCHECKED(1), JAVA_CHECKED(2), NDK(3), UNITY_CHECKED(4), UNITY_UNCHECKED(5), ANR(6), CUSTOM(7), PLATFORM(8);

    private final int code;

    CrashCause(int code) {
        this.code = code;
    }

    static int getCode(CrashCause cause) {
        return cause.code;
    }
}
