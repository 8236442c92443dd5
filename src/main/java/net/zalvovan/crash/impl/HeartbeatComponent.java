/*
 * Runs a UDP heartbeat from the heartbeat_url config value. enable parses the value and calls
 * startHeartbeat, which resolves the host and has configure build the socket and packet before it
 * schedules a Timer. stopHeartbeat cancels the timer and closes the socket. The enabled flag gates
 * both stopping and the lifecycle callbacks, so disable must stop the heartbeat before it clears
 * the flag.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Sends one fixed UDP datagram every intervalMs while enabled. Activity pause, or a stop or destroy
 * while no activity is resumed, stops it, and resume starts it again with the stored host, port
 * and interval.
 */
class HeartbeatComponent extends ComponentBase implements Application.ActivityLifecycleCallbacks {
    private int port;
    private Timer timer = null;
    /**
     * True between onActivityResumed and the next onActivityPaused. While it is true, the stop and
     * destroy callbacks leave the heartbeat running.
     */
    private boolean activityResumed = false;

    private String host;
    private String deviceId;
    private String platform;
    private String userId;
    private String appVersion;
    private String packageName;

    private DatagramSocket socket;
    private CrashReportComponent config;
    private long intervalMs = 5000L;
    private String payload = "[]";
    private InetAddress address = null;
    private DatagramPacket packet = null;

    /**
     * Throws when context is null or ReflectionUtils reports the config component as not enabled.
     * port starts at -1, which configure rejects.
     */
    HeartbeatComponent(Context context, CrashReportComponent config) throws Exception {
        port = -1;
        if (context == null || ReflectionUtils.isComponentEnabled(config) == false) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.config = config;
    }
    /**
     * Resolves url, keeps its first address as host, stops any running heartbeat, rebuilds the
     * packet through configure, and schedules sends with no initial delay every intervalMs.
     * Returns false on a lookup failure or when configure rejects the data; no new timer is
     * scheduled in either case.
     */
    private boolean startHeartbeat(String url, int port, long delay) {
        try {
            host = SystemInfo.resolveHostAddresses(url)[0];
        } catch (UnknownHostException e) {
            CrashLog.error("UnknownHostException occurred");
            return false;
        }
        if(true == isHeartbeating()) {
            stopHeartbeat();
        }

        String userId = config.getUserName();
        if (!configure(host, port, delay, userId)) {
            return false;
        }

        // stopHeartbeat nulls the timer because a cancelled Timer throws on schedule, so a fresh
        // Timer is made here.
        if(null == timer) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ConsoleLogSender.sendPacket(socket, packet, false);
            }
        }, 0, intervalMs);

        return true;
    }

    /**
     * Rejects an empty host, an empty userId or a negative port before any field changes. The
     * payload is a JSON array of, in order: getAppId, "android", the userId argument,
     * getCountryCode, getIsoCity and getAppVersion. The packet is built once here and is resent
     * unchanged on every tick.
     */
    private boolean configure(String host, int port, long delay, String userId) {
        try {
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(userId) || port < 0) {
                return false;
            }

            this.host = host;
            this.port = port;
            intervalMs = delay;
            deviceId = config.getAppId();
            platform = "android";
            appVersion = config.getIsoCity();
            this.userId = config.getCountryCode();
            packageName = config.getAppVersion();

            JSONArray data = new JSONArray();
            data.put(deviceId)
                .put(platform)
                .put(userId)
                .put(this.userId)
                .put(appVersion)
                .put(packageName);
            payload = data.toString();

            address = InetAddress.getByName(this.host);
            socket = new DatagramSocket();

            byte[] buffer = payload.toString().getBytes();
            packet = new DatagramPacket(buffer, buffer.length, address, this.port);
            return true;
        } catch (UnknownHostException e) {
            CrashLog.error("Socket error occurred. Failed to create socket. Exception message : " + e.getMessage());
        } catch (SocketException e) {
            CrashLog.error("Socket error occurred. Failed to create socket. Exception message : " + e.getMessage());
        }

        return false;
    }

    /**
     * Callbacks are registered only when context is an Activity or an Application. Otherwise pause
     * and resume never reach this component, and the heartbeat runs until disable.
     */
    private void registerLifecycleCallbacks() {
        // this api use from API Level 14
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            Application application = null;
            if (context instanceof Activity) {
                application = ((Activity) context).getApplication();
            } else if (context instanceof Application) {
                application = (Application) context;
            } else {
                return;
            }

            application.registerActivityLifecycleCallbacks(this);
        }
    }

    private void unregisterLifecycleCallbacks() {
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            if (context instanceof Activity) {
                ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
            } else if (context instanceof Application) {
                ((Application) context).unregisterActivityLifecycleCallbacks(this);
            }
        }
    }

    /**
     * Returns false and does nothing when the component is disabled or no timer exists. After
     * closing, the socket field still holds the old socket until the next configure replaces it.
     */
    private boolean stopHeartbeat() {
        if(false == enabled.get() || false == isHeartbeating()) {
            return false;
        }

        if (null != timer) {
            timer.cancel();
        }
        timer = null;
        if (null != socket) {
            if (socket.isConnected()) {
                socket.disconnect();
            }
            if (!socket.isClosed()) {
                socket.close();
            }
        }

        return true;
    }

    /**
     * stopHeartbeat has to run before the flag is cleared, because it returns early once enabled
     * is false.
     */
    public void disable() {
        stopHeartbeat();
        unregisterLifecycleCallbacks();
        enabled.set(false);
    }

    /**
     * Calling enable on an already enabled component disables it instead. The config value must
     * hold host, port and delay separated by commas, as in host,9000,5000. Fewer than three parts,
     * a delay of 0 or less, a non-numeric port or delay, or a failed start all end in disable.
     */
    public void enable() {
        try {
            if(true == isEnabled()) {
                CrashLog.error("Exception occurred during HeartbeatComponent initializing. Exception Message : Already enabled component.");
                disable();
                return;
            }

            String url  = config.getConfigValue("heartbeat_url", "");
            String[] args = url.split(",");

            if(true == (args.length > 2)) {
                String host = args[0];
                int port = Integer.parseInt(args[1]);
                long delay = Long.parseLong(args[2]);
                if(true == (0 < delay)) {
                    // enabled is still false during this call, so the stop step inside
                    // startHeartbeat is skipped. The flag is set only after the callbacks are
                    // registered.
                    if(true == startHeartbeat(host, port, delay)) {
                        registerLifecycleCallbacks();
                        enabled.set(true);
                        CrashLog.info(HeartbeatComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: Is heartbeating : " + isHeartbeating());
                        return;
                    } else {
                        CrashLog.error("Exception occurred during HeartbeatComponent initializing. Exception Message : Cannot start Heartbeat because of invalid data.");
                        disable();
                        return;
                    }
                }
            }

            CrashLog.error("Exception occurred during HeartbeatComponent initializing. Exception Message : Cannot start Heartbeat because that function OFF or invalid data from gmc2");
            disable();
        } catch (Exception ex) {
            CrashLog.error("Exception occurred during HeartbeatComponent initializing. Exception Message : " + ex.getMessage());
            disable();
        }
    }

    boolean isHeartbeating() {
        return isEnabled() && timer != null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!isEnabled()) {
            return;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!isEnabled() || activityResumed) {
            return;
        }
        stopHeartbeat();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityResumed = false;
        if (!isEnabled()) {
            return;
        }
        stopHeartbeat();
    }

    /**
     * Restarts with the stored host, port and interval; host now holds the resolved address, which
     * is resolved again. If a heartbeat is already running, startHeartbeat stops it before
     * starting a new one.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        activityResumed = true;
        if (!isEnabled()) {
            return;
        }
        startHeartbeat(host, port, intervalMs);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (!isEnabled()) {
            return;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isEnabled()) {
            return;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!isEnabled() || activityResumed) {
            return;
        }
        stopHeartbeat();
    }
}
