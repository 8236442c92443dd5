/*
 * A ContentProvider used only for its startup hook, because Android creates providers as the app
 * process starts. onCreate reads PushNotification.INSTANCE, which runs that class's static
 * initialization, and logs it. The data methods do nothing and return 0 or null.
 */
package com.zalvovan.pushnotification.impl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zalvovan.pushnotification.PushNotification;

public final class PushNotificationInitProvider extends ContentProvider {
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public boolean onCreate() {
        String str = "init : " + PushNotification.INSTANCE;
        Log.i("PNInitProvider", str);
        return false;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
