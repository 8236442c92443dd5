/*
 * The server stand-in's log servers: the log context server (it keeps each context the SDK sends
 * and answers with the context's id, encrypted with a key and IV of the game's log settings file
 * that the postfix of the answer names), the platform, origin and game log servers (they keep each
 * origin log with the context its id names) and the kit log server (it keeps each line of the
 * kit logger's uploads, for the authenticate value the constants give).
 */
package com.zalvovan.server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public final class LogPaths {
    /** The game's log settings file, which holds the keys and IVs by postfix. */
    private static final File SETTINGS = new File("src/main/res/xml/zalvovan_log_configuration.xml");

    /** The log contexts by the id the server gave them. */
    static final Map<String, JSONObject> contexts = new ConcurrentHashMap<>();
    /** Each origin log received, with "path" and the "context" its log context names (absent for none). */
    public static final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());
    /** Each line of the kit logger's uploads. */
    public static final List<JSONObject> kitLogs = Collections.synchronizedList(new ArrayList<>());

    private static final AtomicInteger answers = new AtomicInteger();

    private LogPaths() {
    }

    static void install(PlatformServer server) {
        String authenticate = UUID.randomUUID().toString();
        server.constants.put("platformLogUrl", server.url() + "/log/platform");
        server.constants.put("gameLogUrl", server.url() + "/log/game");
        server.constants.put("logContextUrl", server.url() + "/log");
        server.constants.put("kitLogUrl", server.url() + "/log/kit");
        server.constants.put("kitLogAuthenticate", authenticate);
        server.constants.put("kitLogPeriodSeconds", "1");
        for (String path : new String[] {"/log/platform", "/log/origin", "/log/game"}) {
            server.route("POST", path, r -> {
                JSONArray list = r.json().optJSONArray("logList");
                if (list == null) return AuthPaths.error(400, 1001, "logList is missing");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject log = new JSONObject(list.getJSONObject(i).toString()).put("path", path);
                    logs.add(log.putOpt("context", contexts.get(log.optString("logContext"))));
                }
                return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("count", list.length()));
            });
        }
        server.route("POST", "/log/logcontext", r -> {
            JSONObject body = r.json();
            String game = keep(body, "logContextGameKey", "logContextGameValue");
            String platform = keep(body, "logContextPlatformKey", "logContextPlatformValue");
            int resultCode = game != null ? (platform != null ? 1 : -1) : (platform != null ? -2 : -3);
            Element cipher = cipher();
            return PlatformServer.Response.json(new JSONObject().put("resultCode", resultCode)
                    .put("postfix", Integer.parseInt(cipher.getAttribute("postfix")))
                    .putOpt("logContextGameKey", encrypt(cipher, game))
                    .putOpt("logContextPlatformKey", encrypt(cipher, platform)));
        });
        server.route("POST", "/log/logcontextOne", r -> {
            String id = keep(r.json(), "logContextKey", "logContextValue");
            Element cipher = cipher();
            return PlatformServer.Response.json(new JSONObject().put("resultCode", id != null ? 1 : -4)
                    .put("postfix", Integer.parseInt(cipher.getAttribute("postfix"))).putOpt("logContextKey", encrypt(cipher, id)));
        });
        server.route("POST", "/log/kit", r -> {
            if (!("BASIC " + authenticate).equals(r.header("Authorization"))) return AuthPaths.error(401, 1008, "wrong authorization");
            String[] lines = r.body.split("\n");
            for (String line : lines) kitLogs.add(new JSONObject(line));
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("count", lines.length));
        });
    }

    /** Keeps a context that has a key and a value, under a new id; null for none. */
    private static String keep(JSONObject body, String key, String value) throws Exception {
        if (body.optString(key).isEmpty() || body.optJSONObject(value) == null) return null;
        String id = "context-" + UUID.randomUUID();
        contexts.put(id, body.optJSONObject(value).put("key", body.optString(key)));
        return id;
    }

    /** The settings file's ciphers in turn, one an answer. */
    private static Element cipher() throws Exception {
        NodeList ciphers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SETTINGS).getElementsByTagName("cipher");
        return (Element) ciphers.item(answers.getAndIncrement() % ciphers.getLength());
    }

    private static String encrypt(Element c, String text) throws Exception {
        if (text == null) return null;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(c.getAttribute("key")), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(c.getAttribute("iv"))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
