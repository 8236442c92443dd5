package com.zalvovan.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.SessionTest;
import com.zalvovan.example.Host;
import com.zalvovan.server.LogPaths;
import com.zalvovan.server.PlatformServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private static final long DAY = 86_400_000L;
    private File dir;
    private Activity activity;
    private PlatformServer server;
    private final String id = UUID.randomUUID().toString();

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SessionTest.create(activity);
        dir = new File(activity.getFilesDir(), "_monitoringLog");
    }

    /** Runs the main looper (WorkManager's delays) and lets the background work go on, up to ms; whether it is done. */
    public static boolean await(long ms, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }

    private List<String> sentMessages() {
        List<String> messages = new ArrayList<>();
        synchronized (LogPaths.kitLogs) {
            for (JSONObject log : LogPaths.kitLogs) messages.add(log.optString("message"));
        }
        return messages;
    }

    private boolean sent(String message) {
        for (String m : sentMessages()) if (m.startsWith(message)) return true;
        return false;
    }

    @Test
    public void errorIsWrittenEncryptedThenUploadedAndDeleted() throws Exception {
        new Logger(new LogContext("TestKit", "1.0.0")).e(id, "TEST_ERROR");
        await(10_000, () -> dir.list() != null && dir.list().length == 1);
        String text = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
        assertFalse(text.contains(id));
        // Lines that other kit loggers buffered before (below the write level) may follow the error.
        assertTrue(new JSONObject(AES256.decode(text)).getString("message").startsWith(id + "<_N>TEST_ERROR"));

        await(10_000, () -> sent(id) && dir.list().length == 0);
        assertTrue(sent(id + "\nTEST_ERROR"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void filesOlderThanValidationDayOrUnreadableAreDeletedUnsent() throws Exception {
        dir.mkdirs();
        long now = System.currentTimeMillis();
        Files.write(new File(dir, (now - 4 * DAY) + ".nmlog").toPath(),
                AES256.encode(new JSONObject().put("logTime", now - 4 * DAY).put("message", id + "4 days").toString()).getBytes());
        Files.write(new File(dir, (now - DAY) + ".nmlog").toPath(),
                AES256.encode(new JSONObject().put("logTime", now - DAY).put("message", id + "1 day").toString()).getBytes());
        Files.write(new File(dir, (now - 1) + ".nmlog").toPath(), ("not a log " + id).getBytes());

        new Logger(new LogContext("TestKit", "1.0.0")).e(id + "now", "TEST_ERROR");
        await(10_000, () -> sent(id + "now") && dir.list().length == 0);
        assertTrue(sent(id + "1 day"));
        assertFalse(sent(id + "4 days"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void logsOfAFailedUploadAreKeptAndSentWithTheNext() throws Exception {
        URL url = Logger.Companion.getUrl();
        try {
            Logger.init(activity.getApplicationContext(), new URL(url, "/log/nowhere"));
            new Logger(new LogContext("TestKit", "1.0.0")).e(id + "kept", "TEST_ERROR");
            assertTrue(await(10_000, () -> server.received("/log/nowhere").stream().anyMatch(r -> r.body.contains(id + "kept"))));
        } finally {
            Logger.init(activity.getApplicationContext(), url);
        }
        assertEquals(1, dir.list().length);

        new Logger(new LogContext("TestKit", "1.0.0")).e(id + "next", "TEST_ERROR");
        await(10_000, () -> sent(id + "next") && dir.list().length == 0);
        assertTrue(sent(id + "kept"));
    }
}
