/*
 * Stand-in for the crash reporter's native library (its signal handler, minidump writer and
 * flatbuffer logging), which can't be had here. Native support is off: no library is loaded, no
 * native crash reaches the exception handler, and reports are written as JSON, not flatbuffers.
 * Httpstat checks run in Java (HttpstatChecker), so they stay on.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

class CrashReportNDKSupport {
    private ExceptionHandlerComponent crashHandler;

    CrashReportNDKSupport(Context context, CrashReportComponent config) {
    }

    void initialize() {
        CrashLog.info("CrashReportNDKSupport :::: native support is off :::: ");
    }

    /** The handler a native crash would be reported to (handleNdkException). */
    void setCrashHandler(ExceptionHandlerComponent handler) {
        crashHandler = handler;
    }

    boolean isNdkEnabled() {
        return false;
    }

    boolean isDumpEnabled() {
        return false;
    }

    boolean isFlatbuffers() {
        return false;
    }

    boolean isHttpstatEnabled() {
        return true;
    }

    /** Whether logs are made by the native side (flatbuffers). */
    boolean getNativeInfo() {
        return false;
    }
}
