package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Runs the ANR watchdog and reports each hang it detects. The watchdog stops after one detection,
 * so a new one is started until limit hangs have been reported.
 */
class AnrWatcher {
    private final ExceptionHandlerComponent exceptionHandler;
    private final int limit;
    private int reported = 0;

    AnrWatcher(Context context, CrashReportComponent config, BreadcrumbComponent breadcrumbs, ExceptionHandlerComponent exceptionHandler, int limit) {
        this.exceptionHandler = exceptionHandler;
        this.limit = limit;
    }

    void start() {
        new AnrWatchdog().setAnrListener(new AnrWatchdog.AnrListener() {
            @Override
            public void onAnrDetected(AnrError anr) {
                // The error's cause chain holds one throwable per captured thread, main thread first.
                StringWriter trace = new StringWriter();
                anr.printStackTrace(new PrintWriter(trace));
                if (ReflectionUtils.isComponentEnabled(exceptionHandler)) {
                    exceptionHandler.handleAnrException(trace.toString(), CrashCause.ANR);
                }
                if (++reported < limit) {
                    start();
                }
            }
        }).start();
    }
}
