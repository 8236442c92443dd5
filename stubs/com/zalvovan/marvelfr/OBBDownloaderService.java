/*
 * Stand-in for the engine's OBBDownloaderService (the Unreal engine's expansion-file downloader
 * service, not rebuilt): a plain service that the downloader starts; it downloads nothing.
 */
package com.zalvovan.marvelfr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OBBDownloaderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
