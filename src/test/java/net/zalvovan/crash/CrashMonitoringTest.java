package net.zalvovan.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zalvovan.server.CrashPaths;
import com.zalvovan.server.PlatformServer;

import net.zalvovan.crash.impl.CrashReportCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashMonitoringTest {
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
        for (String key : new String[] {"memory_logging", "httpstatUrls", "httpstatCount"}) CrashPaths.set(key, null);
    }

    @Test
    public void threeLoggedNetworkRequestsMakeOneReport() throws Exception {
        CrashReportCore core = host.launch("netlog");

        for (String label : new String[] {"login", "shop", "ranking"}) {
            core.logNetworkRequest(label, new URL("https://api.example/v1/" + label + "?page=2"), 200, 1000, 1120, 512, null);
        }

        Host.await(() -> !host.received("/crash/latency", "netlog").isEmpty());
        JSONArray data = host.received("/crash/latency", "netlog").get(0).json().getJSONArray("data");
        assertEquals(3, data.length());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 3; i++) labels.add(data.getJSONArray(i).getString(0));
        assertTrue(labels.toString(), labels.containsAll(List.of("login", "shop", "ranking")));
        JSONArray entry = data.getJSONArray(0);
        assertEquals("/v1/" + entry.getString(0) + "?page=2", entry.getString(3));
        assertEquals(200, entry.getInt(4));
        assertEquals(120, entry.getInt(6));
        assertEquals(512, entry.getLong(7));
    }

    @Test
    public void appHttpRequestBecomesANetworkEvent() throws Exception {
        host.launch("monitor");
        String url = host.server.url() + "/crash/agreement?playerId=probe&gameCode=monitor";

        // The app's GETs, each disconnected once read, as Android asks of apps. A kept-alive
        // connection opened before the socket factory went in (the reporter's own, to this same
        // server) is not monitored; disconnect() closes it, so the app goes on until a latency
        // report holds its GET.
        int[] bodyLength = {0};
        Host.await(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                assertEquals(200, connection.getResponseCode());
                bodyLength[0] = connection.getInputStream().readAllBytes().length;
            } finally {
                connection.disconnect();
            }
            return event("/crash/agreement?playerId=probe&gameCode=monitor") != null;
        });
        JSONArray event = event("/crash/agreement?playerId=probe&gameCode=monitor");
        assertEquals("GET", event.getString(0));
        assertEquals(new URL(url).getAuthority(), event.getString(2));
        assertEquals(200, event.getInt(4));
        assertTrue(event.toString(), event.getLong(7) > 0);
        assertTrue(event.toString(), event.getLong(8) > bodyLength[0]);
    }

    @Test
    public void metaInfoIsSentAndRetriedAfter503() throws Exception {
        CrashReportCore core = host.launch("meta");
        core.addMetaInfo("level", "12");
        core.addMetaInfo("server", "asia");
        core.addMetaInfo("device", "not a meta-info key");
        CrashPaths.refuse("/crash/metainfo", 1);

        core.flushPendingReports();

        Host.await(() -> host.received("/crash/metainfo", "meta").size() == 1);
        long refusedAt = System.currentTimeMillis();
        Host.await(() -> host.received("/crash/metainfo", "meta").size() == 2);
        assertTrue(System.currentTimeMillis() - refusedAt >= 5000);
        JSONObject context = new JSONObject(host.received("/crash/metainfo", "meta").get(1).json().getString("context"));
        assertEquals("{\"level\":\"12\",\"server\":\"asia\"}", context.toString());
    }

    @Test
    public void heartbeatIsSentWhileResumedOnly() throws Exception {
        host.launch("beat");
        Host.await(() -> beats("beat") > 0);

        host.controller.pause();
        Host.settle(300);
        int paused = beats("beat");
        Host.settle(2500);
        assertEquals(paused, beats("beat"));

        host.controller.resume();
        Host.await(() -> beats("beat") > paused);
    }

    @Test
    public void heartbeatGoesOnWhenAnotherActivityComesToTheFront() throws Exception {
        host.launch("beat2");
        Host.await(() -> beats("beat2") > 0);

        host.controller.pause();
        Robolectric.buildActivity(Activity.class).setup();
        host.controller.stop();
        int switched = beats("beat2");
        Host.await(() -> beats("beat2") > switched);
    }

    @Test
    public void systemEventsBecomeBreadcrumbs() throws Exception {
        CrashPaths.set("memory_logging", "y,1");
        host.launch("system");

        host.controller.pause().resume();
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Host.await(() -> breadcrumbs().contains("Network State Changed"));
        String breadcrumbs = breadcrumbs();
        assertTrue(breadcrumbs, breadcrumbs.contains("GameActivity > onPause State"));
        assertTrue(breadcrumbs, breadcrumbs.contains("GameActivity > onResume State"));
        assertTrue(breadcrumbs, breadcrumbs.contains("KB"));
    }

    @Test
    public void httpstatChecksTheServersUrls() throws Exception {
        CrashPaths.set("httpstatUrls", host.server.url() + "/crash/agreement");
        CrashPaths.set("httpstatCount", "2");
        host.launch("stat");

        Host.await(() -> !host.received("/crash/httpstat", "stat").isEmpty());
        JSONObject report = host.received("/crash/httpstat", "stat").get(0).json();
        assertEquals(host.server.url() + "/crash/agreement", report.getString("targetUrl"));
        JSONArray checks = report.getJSONArray("data");
        assertEquals(2, checks.length());
        assertEquals("200", checks.getJSONArray(0).getString(6));
        assertTrue(checks.toString(), checks.getJSONArray(0).getInt(5) >= 0);
    }

    /** The network event for the path in the latency reports the server got (from any game). */
    private JSONArray event(String uri) throws Exception {
        for (PlatformServer.Request r : host.server.received("/crash/latency")) {
            JSONArray data = r.json().optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                if (uri.equals(data.getJSONArray(i).getString(3))) return data.getJSONArray(i);
            }
        }
        return null;
    }

    private int beats(String gameCode) {
        int n = 0;
        for (String beat : CrashPaths.heartbeats()) if (beat.startsWith("[\"" + gameCode + "\"")) n++;
        return n;
    }

    private String breadcrumbs() throws Exception {
        StringBuilder all = new StringBuilder();
        File[] files = new File(host.activity.getFilesDir(), "nmscrash/bc_current").listFiles();
        for (File file : files) all.append(new String(Files.readAllBytes(file.toPath()))).append('\n');
        return all.toString();
    }
}
