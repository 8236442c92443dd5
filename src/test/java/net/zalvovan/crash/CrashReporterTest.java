package net.zalvovan.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.zalvovan.server.PlatformServer;

import net.zalvovan.crash.impl.CrashReportCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private Thread.UncaughtExceptionHandler jvmHandler;
    private Host host;

    @Before
    public void setUp() throws Exception {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        host = new Host();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    @Test
    public void initSendsTheAppLoadReport() throws Exception {
        host.launch("load");

        Host.await(() -> !host.received("/crash/appload", "load").isEmpty());
        List<PlatformServer.Request> loads = host.received("/crash/appload", "load");
        assertEquals(1, loads.size());
        assertEquals("load", loads.get(0).json().getString("gameCd"));
    }

    @Test
    public void uncaughtCrashIsSavedThenSentAtTheNextLaunch() throws Exception {
        AtomicReference<Throwable> previous = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
        host.launch("crash");

        IllegalStateException crash = new IllegalStateException("boom on the main thread");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);

        assertSame(crash, previous.get());
        File files = new File(host.activity.getFilesDir(), "nmscrash");
        String[] dumps = new File(files, "dump_current").list();
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].endsWith(".absent.stacktrace"));
        assertTrue(new String(Files.readAllBytes(new File(files, "dump_last/lastCrash.stacktrace").toPath())).contains("boom on the main thread"));

        // The next launch asks the agreement; the user agrees in the popup and the report goes out.
        host.launch("crash");
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(1, host.server.received("/crash/agreement").stream().filter(r -> "crash".equals(r.query.get("gameCode"))).count());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> !host.received("/crash/crash", "crash").isEmpty());
        PlatformServer.Request report = host.received("/crash/crash", "crash").get(0);
        // The headers come from the crash's summary, saved when it happened.
        assertEquals("1", report.header("Crash-Type"));
        assertTrue(report.json().getString("exceptionDetail").contains("boom on the main thread"));
        Host.await(() -> new File(files, "dump_current").list().length == 0);
    }

    @Test
    public void handledExceptionIsReportedOnceAndOneWithoutMessageDoesNotThrow() throws Exception {
        CrashReporter.init(host.activity, "handled");
        Host.awaitReady(CrashReportCore.getInstance());
        // Other parts reach the reporter as TermsOfService does.
        Method log = Class.forName("net.zalvovan.crash.CrashReporter").getDeclaredMethod("logHandledException", Throwable.class);

        log.invoke(null, new IllegalArgumentException("bad coupon code"));
        log.invoke(null, new IllegalArgumentException("bad coupon code"));
        log.invoke(null, new Exception());

        Host.await(() -> !host.received("/crash/exception", "handled").isEmpty());
        Host.settle(500);
        List<PlatformServer.Request> reports = host.received("/crash/exception", "handled");
        assertEquals(1, reports.size());
        assertEquals("2", reports.get(0).header("Crash-Type"));
        assertTrue(reports.get(0).json().getString("exceptionName").contains("bad coupon code"));
    }

    @Test
    public void customAndPlatformLogsAreReported() throws Exception {
        CrashReportCore core = host.launch("logs");

        core.reportCustomLog("inventory mismatch", "shop");
        core.reportPlatformLog("show", "ZALVOVAN_DOMAIN", 1032, "terms load failed");

        Host.await(() -> !host.received("/crash/custom", "logs").isEmpty() && !host.received("/crash/platform", "logs").isEmpty());
        assertEquals("inventory mismatch", host.received("/crash/custom", "logs").get(0).json().getString("exceptionName"));
        PlatformServer.Request platform = host.received("/crash/platform", "logs").get(0);
        assertEquals("show / ZALVOVAN_DOMAIN / 1032", platform.json().getString("exceptionName"));
        assertEquals(1032, platform.json().getInt("platformErrorCode"));
    }

    @Test
    public void blockedMainThreadIsReportedAsAnr() throws Exception {
        host.launch("anr");

        // The main looper is not run here, so the watchdog's tick is never handled.
        long deadline = System.currentTimeMillis() + 30_000;
        while (host.received("/crash/anr", "anr").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }

        List<PlatformServer.Request> anrs = host.received("/crash/anr", "anr");
        assertFalse(anrs.isEmpty());
        assertEquals("6", anrs.get(0).header("Crash-Type"));
        assertTrue(anrs.get(0).json().getString("exceptionDetail").contains("Application Not Responding"));
    }
}
