package com.zalvovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.push.LocalPushService;
import com.zalvovan.pushnotification.impl.NotificationExecuteService;
import com.zalvovan.pushnotification.remote.NMFcmListenerService;
import com.zalvovan.server.LogPaths;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The device's side of push, which Robolectric doesn't play: the game's process going to the
 * background and back (as the activity manager reports it), FCM delivering a data message to the
 * app's messaging service, the engine starting LocalPushService, the player tapping a notification
 * (the system then runs the job that the tap's receiver enqueued), and what the status bar and the
 * log server hold.
 */
public final class PushHost {
    private PushHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activity manager reports the game's process in the background (true) or the foreground. */
    public static void background(boolean background) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
        info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    /** FCM delivers a data message to the app's messaging service. */
    public static void receive(Map<String, Object> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> e : data.entrySet()) bundle.putString(e.getKey(), String.valueOf(e.getValue()));
        Robolectric.buildService(NMFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    /** The engine starts LocalPushService with a message under a notification id. */
    public static void startLocalPushService(String message, int notificationId) {
        Intent intent = new Intent(app(), LocalPushService.class).putExtra("message", message).putExtra("notificationId", notificationId);
        Robolectric.buildService(LocalPushService.class, intent).create().startCommand(0, 1);
    }

    /** The notifications in the status bar (group summaries left out): id, title and text. */
    public static List<String> notifications() {
        List<String> list = new ArrayList<>();
        for (StatusBarNotification n : app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if ((n.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) continue;
            list.add(n.getId() + " " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return list;
    }

    /**
     * The player taps the newest notification: its intent goes out, and the job that the receiver
     * enqueued runs (Robolectric's job scheduler keeps the job but not its work). What the tap started.
     */
    public static Intent tap() throws Exception {
        StatusBarNotification newest = null;
        for (StatusBarNotification n : app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if ((n.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0 && (newest == null || n.getPostTime() >= newest.getPostTime())) newest = n;
        }
        PendingIntent tap = newest.getNotification().contentIntent;
        tap.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        if (tap.isBroadcast() && shadowOf(app().getSystemService(android.app.job.JobScheduler.class)).getPendingJob(NotificationExecuteService.JOB_ID) != null) {
            NotificationExecuteService service = Robolectric.buildService(NotificationExecuteService.class).create().get();
            Method work = NotificationExecuteService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            work.invoke(service, shadowOf(tap).getSavedIntent());
        }
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The push events of the platform logs that the log server got, with their push id ("CLICK p-1", ...). */
    public static List<String> pushLogs() {
        List<String> events = new ArrayList<>();
        synchronized (LogPaths.logs) {
            for (JSONObject log : LogPaths.logs) {
                JSONObject des = log.optJSONObject("logData") == null ? null : log.optJSONObject("logData").optJSONObject("I_LogDes");
                if (des != null && "Push".equals(des.optString("serviceGroupCode"))) events.add((des.optString("eventType") + " " + des.optString("instanceId")).trim());
            }
        }
        return events;
    }
}
