package com.zalvovan.marvelfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    @Test
    public void startsDownloaderOnlyWhileExpansionFileIsMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OBBDownloaderService.class.getName(), started.getComponent().getClassName());

        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        obbDir.mkdirs();
        new File(obbDir, "main.1." + app.getPackageName() + ".obb").createNewFile();
        new AlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
