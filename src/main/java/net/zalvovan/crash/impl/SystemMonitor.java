/*
 * Records system events as breadcrumbs while enabled: network changes from a connectivity
 * broadcast, activity pause, resume and stop through lifecycle callbacks, and, when configured,
 * periodic memory statistics from a Timer. The constructor only accepts a context and three
 * components that are all enabled; enable then registers the callbacks and receiver and starts
 * sampling, and disable undoes these steps. Pausing an activity stops the receiver and timer, and
 * resuming restarts them. Regaining a usable network also asks the report sender to send saved
 * app-load reports.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class SystemMonitor extends ComponentBase implements Application.ActivityLifecycleCallbacks {
    private static final BreadcrumbComponent.BreadcrumbType systemEventType = BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT;
    /**
     * One filter object is shared by every instance, since it only names the connectivity action.
     */
    private static IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private CrashReportComponent config;
    private boolean loggingEnabled = false;
    /**
     * Sampling period in milliseconds, derived in enable from the configured seconds and reused by
     * onActivityResumed to rebuild the timer.
     */
    private int intervalMillis = 0;
    private Timer timer;
    private BreadcrumbComponent breadcrumbLogger;
    private LogHandlerComponent reportSender;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The type comes from the config component rather than from the intent, so it reflects
            // whatever that component reports at delivery time.
            String type = config.getNetworkType();
            if(ReflectionUtils.isComponentEnabled(breadcrumbLogger)) {
                breadcrumbLogger.leaveBreadcrumb("Network State Changed : " + type, systemEventType, null);
            }

            // Saved reports are sent only for a known connected type; the comparison ignores case,
            // so "Disconnected" also skips sending.
            if(!type.equalsIgnoreCase("disconnected") && !type.equalsIgnoreCase("unknown")) {
                reportSender.sendSavedAppLoad();
            }
        }
    };

    SystemMonitor(Context context, CrashReportComponent config, BreadcrumbComponent breadcrumbLogger, LogHandlerComponent reportSender) throws Exception {
        super();
        // The checks short-circuit, so a null context or any null or disabled component rejects
        // the construction with an exception before any field is assigned.
        boolean isValidConstruct = (context != null);
        isValidConstruct = isValidConstruct && ReflectionUtils.isComponentEnabled(config);
        isValidConstruct = isValidConstruct && ReflectionUtils.isComponentEnabled(breadcrumbLogger);
        isValidConstruct = isValidConstruct && ReflectionUtils.isComponentEnabled(reportSender);
        if (isValidConstruct)
        {
            this.context = context;
            this.config = config;
            this.breadcrumbLogger = breadcrumbLogger;
            this.reportSender = reportSender;
        } else
        {
            throw new Exception("Invalid construct arguments.");
        }
    }

    private String getMemoryStatsJson() {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        JSONObject json = new JSONObject();
        try {
            // From Android M the runtime's stats map is copied whole, with "summary." stripped
            // from keys, so "summary.java-heap" mapped to "2048" becomes "java-heap": "2048KB".
            // Older releases report fixed totals instead.
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT)
            {
                Map<String, String> memStatsMap = memInfo.getMemoryStats();
                Object[] keyList = memStatsMap.keySet().toArray();
                for (int i = 0; i < keyList.length; i++) {
                    if (keyList[i] instanceof String) {
                        String mk = (String) keyList[i];
                        if(mk.contains("summary.")) {
                            mk = mk.replace("summary.", "");
                        }
                        json.put(mk, memStatsMap.get(keyList[i]) + "KB");
                    }
                }
            } else
            {
                // The clean and swappable totals are only added on KitKat and later, so older
                // devices get fewer keys.
                json.put("total.pss", memInfo.getTotalPss() + "KB");
                json.put("total.private.dirty", memInfo.getTotalPrivateDirty() + "KB");

                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
                {
                    json.put("total.private.clean", memInfo.getTotalPrivateClean() + "KB");
                }

                json.put("total.shared.dirty", memInfo.getTotalSharedDirty() + "KB");
                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
                {
                    json.put("total.shared.clean", memInfo.getTotalSharedClean() + "KB");
                    json.put("total.swappable.pss", memInfo.getTotalSwappablePss() + "KB");
                }
            }
        } catch (JSONException e) {
        }

        return json.toString();
    }

    private TimerTask createMemoryTask() {
        // A fresh task is built for each timer, because a TimerTask cannot be scheduled again once
        // its timer has been cancelled.
        return new TimerTask() {
            @Override
            public void run() {
                if(ReflectionUtils.isComponentEnabled(breadcrumbLogger)) {
                    String memStats = getMemoryStatsJson();
                    breadcrumbLogger.leaveBreadcrumb(memStats, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
                }
            }
        };
    }

    @Override
    public void disable() {
        // Cancelling and nulling the timer, then clearing loggingEnabled, keeps a later
        // onActivityResumed from restarting memory sampling.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        loggingEnabled = false;
        if(Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            if(context instanceof Activity) {
                ((Activity)context).getApplication().unregisterActivityLifecycleCallbacks(this);
            } else if(context instanceof Application) {
                ((Application)context).unregisterActivityLifecycleCallbacks(this);
            }
        }
        if(context != null) {
            context.unregisterReceiver(connectivityReceiver);
        }
        enabled.set(false);
    }

    @Override
    public void enable() {
        try {
            // Calling enable on a component that is already enabled logs an error and disables it,
            // so a double enable leaves it off.
            if(isEnabled()) {
                CrashLog.error("Exception occurred during SystemMonitoringComponent initializing. Exception Message : Already enabled component.");
                disable();
                return;
            }

            if(Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                Application application;
                if(context instanceof Activity){
                    application = ((Activity)context).getApplication();
                    application.registerActivityLifecycleCallbacks(this);
                }else if(context instanceof Application){
                    application = (Application) context;
                    application.registerActivityLifecycleCallbacks(this);
                }else{
                    CrashLog.debug("context is not instance of Activity(Application). System Monitoring is not supported.");
                }
            } else {
                CrashLog.debug("API Level is less than 14. System Monitoring is not supported.");
            }

            // The receiver is registered for every context type, even when lifecycle callbacks
            // could not be set up.
            context.registerReceiver(connectivityReceiver, connectivityFilter);

            // The setting is read as "y,<seconds>": "y,30" gives intervalMillis 30000 and a sample
            // at once, then every 30 seconds. The default "n", a value without exactly two parts,
            // or an interval that fails to parse, leaving it at zero, starts no timer.
            String prefMemoryLogging = config.getConfigValue("memory_logging", "n");
            if(!TextUtils.isEmpty(prefMemoryLogging) && !prefMemoryLogging.equals("n")) {
                String[] splitedLogging = prefMemoryLogging.split(",");
                if(splitedLogging.length == 2) {
                    String sLoggingEnabled = splitedLogging[0];
                    int loggingInterval = 0;
                    try {
                        loggingInterval = Integer.parseInt(splitedLogging[1]);
                    }catch (NumberFormatException ignored) {
                    }

                    // A negative interval such as "y,-5" makes scheduleAtFixedRate throw, which
                    // the catch below turns into disable.
                    if(sLoggingEnabled.equals("y") && loggingInterval != 0) {
                        loggingEnabled = true;
                        intervalMillis = loggingInterval * 1000;
                        timer = new Timer();
                        timer.scheduleAtFixedRate(createMemoryTask(), 0, intervalMillis);
                    }
                }
            }

            // Set only after every step above succeeded. Any exception instead ends in disable.
            enabled.set(true);
            CrashLog.info(SystemMonitor.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            CrashLog.error("Exception occurred during SystemMonitoringComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }

    /**
     * These lifecycle events are required by the interface but record nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(ReflectionUtils.isComponentEnabled(breadcrumbLogger)) {
            breadcrumbLogger.leaveBreadcrumb(activity.getClass().getName() + " > onPause State", systemEventType, null);
        }
        try{
            // Unregistering through the activity can fail when the receiver is not registered
            // there; the failure is logged and the pause handling continues.
            activity.unregisterReceiver(connectivityReceiver);
        }catch (IllegalArgumentException e){
            CrashLog.error(e.getMessage());
        }

        // Sampling stops while the activity is paused and is rebuilt in onActivityResumed.
        if(loggingEnabled) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(ReflectionUtils.isComponentEnabled(breadcrumbLogger)) {
            breadcrumbLogger.leaveBreadcrumb(activity.getClass().getName() + " > onResume State", systemEventType, null);
        }
        // With an Application context, the receiver registered in enable stays active across
        // pauses, so it is not registered again per activity.
        if(!(context instanceof Application)) {
            activity.registerReceiver(connectivityReceiver, connectivityFilter);
        }

        // Any existing timer is cancelled before a new one is created, so only one sampling timer
        // runs, and the first sample is taken immediately.
        if(loggingEnabled) {
            if(timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(createMemoryTask(), 0, intervalMillis);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stopping only leaves a breadcrumb; the receiver and timer are already handled in
        // onActivityPaused.
        if(ReflectionUtils.isComponentEnabled(breadcrumbLogger)) {
            breadcrumbLogger.leaveBreadcrumb(activity.getClass().getName() + " > onStop State", systemEventType, null);
        }
    }
}
