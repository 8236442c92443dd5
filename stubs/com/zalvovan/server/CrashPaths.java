/*
 * The crash reporter's paths on the server stand-in: the constants it starts from (API "1" and
 * every report URL pointing back at this server), the reports it posts (app load, crash, minimal
 * crash, exception, ANR, custom, platform, meta info, network latency, httpstat, ping, console
 * files), the user's agreement to crash reports, and the heartbeat's UDP datagrams, taken on a
 * loopback port. The platform's settings for the game (set(key, value)) go into the constants and
 * the app-load reply; refuse(path, n) makes the next n requests on a path answer 503.
 */
package com.zalvovan.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public final class CrashPaths {
    private static final String[] REPORTS = {"appload", "crash", "minimal", "exception", "anr", "custom",
            "platform", "metainfo", "latency", "httpstat", "ping"};

    private static final Map<String, String> settings = new ConcurrentHashMap<>();
    private static final Map<String, Integer> refused = new ConcurrentHashMap<>();
    private static final Map<String, String> agreements = new ConcurrentHashMap<>();
    private static final List<String> heartbeats = Collections.synchronizedList(new ArrayList<>());
    private static PlatformServer server;
    private static DatagramSocket udp;

    static {
        settings.put("agreement_api", "1");
        settings.put("use_anr", "y");
        settings.put("use_anr_limit", "3");
        settings.put("networklog_count", "3");
        settings.put("metainfo_key", "level,server");
    }

    private CrashPaths() {
    }

    static void install(PlatformServer s) throws IOException {
        server = s;
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread receiver = new Thread(CrashPaths::receiveHeartbeats, "crash-heartbeat-receiver");
        receiver.setDaemon(true);
        receiver.start();

        s.route("GET", "/crash/constants", CrashPaths::constants);
        for (String report : REPORTS) {
            s.route("POST", "/crash/" + report, CrashPaths::report);
        }
        s.route("POST", "/crash/console/{appId}/android/{deviceKey}", CrashPaths::report);
        s.route("GET", "/crash/agreement", r -> {
            boolean agreed = "Y".equals(agreements.get(r.query.get("playerId") + "|" + r.query.get("gameCode")));
            return PlatformServer.Response.json(new JSONObject()
                    .put("errorCode", agreed ? 0 : 30001)
                    .put("message", agreed ? "command_succeeded" : "invalid_agreement_status"));
        });
        s.route("POST", "/crash/agreement", r -> {
            JSONObject body = r.json();
            agreements.put(body.optString("playerId") + "|" + body.optString("gameCode"), body.optString("agreementFlag"));
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("message", "command_succeeded"));
        });
    }

    /** Sets one of the platform's settings for the game, e.g. use_anr y, or pingHosts host1,host2. */
    public static void set(String key, String value) {
        if (value == null) settings.remove(key);
        else settings.put(key, value);
    }

    /** The next times requests on the path (e.g. /crash/metainfo) are answered 503. */
    public static void refuse(String path, int times) {
        refused.put(path, times);
    }

    /** The UDP port the heartbeat is sent to. */
    public static int heartbeatPort() {
        return udp.getLocalPort();
    }

    /** The heartbeat datagrams received so far, as text. */
    public static List<String> heartbeats() {
        synchronized (heartbeats) {
            return new ArrayList<>(heartbeats);
        }
    }

    /** What the server got on a path (or "udp": the heartbeat): the count and the last body, for the host to read. */
    public static String received(String path) {
        if (path.equals("udp")) {
            List<String> beats = heartbeats();
            return beats.size() + " received" + (beats.isEmpty() ? "" : ", last " + beats.get(beats.size() - 1));
        }
        List<PlatformServer.Request> list = server.received(path);
        if (list.isEmpty()) return "0 received";
        PlatformServer.Request last = list.get(list.size() - 1);
        String body = last.body.length() > 400 ? last.body.substring(0, 400) + "..." : last.body;
        return list.size() + " received, last " + last.path + " " + last.header("Crash-Type") + " " + body;
    }

    /**
     * The constants: resCode 0 with the "result" list, or resCode 2 when the checksum sent is that
     * of the list the client already has. The country comes from the request's locale code.
     */
    private static PlatformServer.Response constants(PlatformServer.Request r) throws Exception {
        JSONArray result = new JSONArray();
        String base = server.url() + "/crash";
        for (String report : REPORTS) {
            String key = report.equals("appload") ? "appload_url" : report.equals("minimal") ? "minimal_report_url" : report + "_url";
            result.put(entry(key, base + "/" + report));
        }
        result.put(entry("agreement_url", base));
        result.put(entry("console_file", base + "/console"));
        result.put(entry("console_udp", "127.0.0.1:" + udp.getLocalPort()));
        result.put(entry("heartbeat_url", "127.0.0.1," + udp.getLocalPort() + ",1000"));
        result.put(entry("API", "1"));
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            result.put(entry(setting.getKey(), setting.getValue()));
        }
        String text = result.toString();
        String locale = r.query.getOrDefault("localeCode", "");
        String country = locale.contains("_") ? locale.substring(locale.indexOf('_') + 1).toUpperCase() : "";
        boolean same = sha256(text + "CheckSumGenerate").equals(r.query.get("checksum"));
        return PlatformServer.Response.json("{\"resCode\":" + (same ? 2 : 0) + ",\"geoLocation\":\"" + country + "\""
                + (same ? "}" : ",\"result\":" + text + "}"));
    }

    /**
     * A report: kept by the server (PlatformServer.received) and answered with how many it has on
     * that path. The app-load reply also carries the ping and httpstat targets from the settings
     * (pingHosts, pingCount, httpstatUrls, httpstatCount).
     */
    private static PlatformServer.Response report(PlatformServer.Request r) throws Exception {
        Integer refuse = refused.get(r.path);
        if (refuse != null && refuse > 0) {
            refused.put(r.path, refuse - 1);
            return new PlatformServer.Response(503, "text/plain", "unavailable");
        }
        JSONObject answer = new JSONObject().put("resCode", 0).put("received", server.received(r.path).size());
        if (!r.path.equals("/crash/appload")) return PlatformServer.Response.json(answer);

        for (String list : new String[] {"pingHosts", "httpstatUrls"}) {
            if (settings.containsKey(list)) answer.put(list, new JSONArray(settings.get(list).split(",")));
        }
        for (String count : new String[] {"pingCount", "httpstatCount"}) {
            if (settings.containsKey(count)) answer.put(count, Integer.parseInt(settings.get(count)));
        }
        return PlatformServer.Response.json(answer);
    }

    private static void receiveHeartbeats() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                // The console's realtime lines come gzipped on the same port; the heartbeat is plain.
                boolean gzip = data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
                heartbeats.add(gzip ? new String(new GZIPInputStream(new java.io.ByteArrayInputStream(data)).readAllBytes(),
                        StandardCharsets.UTF_8) : new String(data, StandardCharsets.UTF_8));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static JSONObject entry(String key, String value) throws Exception {
        return new JSONObject().put("key", key).put("value", value);
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
