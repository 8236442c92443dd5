package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Runs a ConsoleWatchDog thread over logcat output and flushes its file writer whenever an
 * activity pauses, so buffered lines reach disk before the app goes to the background.
 */
class ConsoleMonitoringComponent extends ComponentBase implements Application.ActivityLifecycleCallbacks {
    private ConsoleWatchDog watchDog;

    private CrashReportComponent config;
    String realtimeTarget;
    ConsoleWatchDog.LogMode mode;

     ConsoleMonitoringComponent(Context ctx, CrashReportComponent config, ConsoleWatchDog.LogMode mode, String realtimeTarget) {
        this.context = ctx;
        this.config = config;
        this.mode = mode;
        this.realtimeTarget = realtimeTarget;
    }

    @Override
    public void disable() {
        if (watchDog != null && watchDog.isAlive()) {
            watchDog.interrupt();
        }
        // Cleared in every case so a later start() builds a new watchdog, since a Thread object
        // cannot be started twice.
        watchDog = null;
        enabled.set(false);
    }

    @Override
    public void start() {
        try {
            watchDog = new ConsoleWatchDog(context, config, ComponentBase.getStartTime(), mode, realtimeTarget);
            watchDog.start();
            enabled.set(true);
            CrashLog.info(ConsoleMonitoringComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            // Resets the watchdog and the enabled flag so a failed start leaves the component
            // disabled and the lifecycle callbacks do nothing.
            disable();
            CrashLog.error("Exception occurred during ConsoleMonitoringComponent initializing. Exception Message : " + e.getMessage());
        }
    }

    void flushLog() {
        if (!isEnabled()) return;

        if (watchDog != null) {
            watchDog.closeWriter();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (!isEnabled()) return;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isEnabled()) return;

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isEnabled()) return;

    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isEnabled()) return;

        flushLog();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!isEnabled()) return;

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (!isEnabled()) return;

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!isEnabled()) return;

    }
}
