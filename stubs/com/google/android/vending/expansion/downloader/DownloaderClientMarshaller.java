/*
 * Stand-in for the APK-expansion downloader library (not served). startDownloadServiceIfRequired
 * starts the given downloader service when the app's OBB folder (Android/obb/<package> on the
 * external storage) holds no main expansion file yet, and answers whether it did.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        File[] files = obbDir.listFiles((dir, name) -> name.startsWith("main.") && name.endsWith(".obb"));
        if (files != null && files.length > 0) return NO_DOWNLOAD_REQUIRED;
        Intent service = new Intent(context, serviceClass);
        if (intent != null && intent.getExtras() != null) service.putExtras(intent.getExtras());
        context.startService(service);
        return DOWNLOAD_REQUIRED;
    }
}
