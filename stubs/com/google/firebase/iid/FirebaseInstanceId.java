/*
 * Stand-in for Firebase's instance id (firebase-iid), which needs Google Play services on the device
 * and Google's servers: it makes one token per install of the app (kept in the app's preferences)
 * and answers it through a gms Task, as the real one does once the token is fetched. On a device
 * without Play services (the host sets playServicesAvailable = false) the task fails, as the real
 * one does there.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    public static boolean playServicesAvailable = true;

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (!playServicesAvailable) return Tasks.forException(new IOException("MISSING_INSTANCEID_SERVICE"));
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        final String result = token;
        return Tasks.forResult(() -> result);
    }
}
