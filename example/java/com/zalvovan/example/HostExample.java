package com.zalvovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host: plays the Unreal game on Robolectric. It launches the engine's GameActivity, then makes
 * each bridge call of a calls file as the game would, lets the main looper and the background work
 * settle, and prints every native callback with its arguments.
 *
 * <p>A calls file holds one call a line: {@code Class.method arg ...} (strings with spaces in double
 * quotes, a map as JSON); {@code Class.field = value} sets a value of a stand-in and {@code Class.field}
 * prints it; {@code GameActivity.pause}
 * (resume, stop, newIntent URI, ...) drives the activity; {@code sleep SECONDS} lets time pass.
 * Lines starting with # are comments.
 *
 * <p>Run: {@code mvn -B test -Pexample [-Dcalls=FILE]}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final String[] PACKAGES = {
            "com.zalvovan.marvelfr", "com.evrivel.ue4", "nmss.app", "com.samsung.android.gamesdk",
            "com.singular.sdk", "com.google.firebase.analytics"};

    private ActivityController<GameActivity> controller;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "example/calls.txt");
        NativeCalls.print = true;
        System.out.println("== host example: " + file);
        System.out.println("== server stand-in: " + Host.start().url());
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        // The game starts its crash reporter with its game code.
        CrashReporter.init(controller.get(), "marvelfr");
        settle(500);
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("-> " + line);
            try {
                Object result = call(line);
                if (result != null) System.out.println("  = " + result);
                settle(500);
            } catch (Throwable t) {
                Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                System.out.println("  ! " + cause);
            }
        }
        System.out.println("== " + NativeCalls.count() + " native callbacks");
    }

    /** Runs the main looper in step with real time until nothing more happens for quietMs. */
    static void settle(long quietMs) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis(), quietSince = last, deadline = last + 60_000;
        int seen = -1;
        while (true) {
            long now = System.currentTimeMillis();
            main.idleFor(Duration.ofMillis(Math.max(0, now - last)));
            last = now;
            int count = NativeCalls.count();
            if (count != seen) {
                seen = count;
                quietSince = now;
            } else if (now - quietSince >= quietMs || now > deadline) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private Object call(String line) throws Exception {
        List<String> tokens = tokenize(line);
        String head = tokens.remove(0);
        if (head.equals("sleep")) {
            settle((long) (Double.parseDouble(tokens.get(0)) * 1000));
            return null;
        }
        int dot = head.lastIndexOf('.');
        Class<?> type = findClass(head.substring(0, dot));
        String member = head.substring(dot + 1);
        if (tokens.size() == 2 && tokens.get(0).equals("=")) {
            Field field = type.getField(member);
            field.set(null, convert(field.getType(), tokens.get(1)));
            return null;
        }
        if (type == GameActivity.class) {
            for (Method m : ActivityController.class.getMethods()) {
                if (m.getName().equals(member) && m.getParameterCount() == tokens.size()) {
                    m.invoke(controller, args(m, tokens));
                    return null;
                }
            }
        }
        for (Method m : type.getDeclaredMethods()) {
            if (!m.getName().equals(member) || wordCount(m) != tokens.size()) continue;
            m.setAccessible(true);
            Object target = Modifier.isStatic(m.getModifiers()) ? null : instanceOf(type);
            return m.invoke(target, args(m, tokens));
        }
        if (tokens.isEmpty()) return type.getField(member).get(null);
        throw new NoSuchMethodException(head + " with " + tokens.size() + " arguments");
    }

    private static Class<?> findClass(String name) throws ClassNotFoundException {
        if (name.contains(".")) return Class.forName(name);
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + "." + name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(name);
    }

    private Object instanceOf(Class<?> type) throws Exception {
        GameActivity activity = GameActivity.Get();
        if (type.isInstance(activity)) return activity;
        for (Field f : GameActivity.class.getFields()) {
            if (type.isAssignableFrom(f.getType())) return f.get(activity);
        }
        for (String getter : new String[] {"getInstance", "getInstObj"}) {
            try {
                return type.getMethod(getter).invoke(null);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return type.getConstructor().newInstance();
    }

    private static boolean isContext(Class<?> p) {
        return Context.class.isAssignableFrom(p);
    }

    private static int wordCount(Method m) {
        int n = 0;
        for (Class<?> p : m.getParameterTypes()) if (!isContext(p)) n++;
        return n;
    }

    private static Object[] args(Method m, List<String> tokens) {
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        int t = 0;
        for (int i = 0; i < types.length; i++) {
            args[i] = isContext(types[i]) ? GameActivity.Get() : convert(types[i], tokens.get(t++));
        }
        return args;
    }

    private static Object convert(Class<?> type, String s) {
        if (type == String.class) return s.equals("null") ? null : s;
        if (type == int.class || type == Integer.class) return Integer.parseInt(s);
        if (type == long.class || type == Long.class) return Long.parseLong(s);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
        if (type == float.class || type == Float.class) return Float.parseFloat(s);
        if (type == double.class || type == Double.class) return Double.parseDouble(s);
        if (type == Uri.class) return Uri.parse(s);
        if (!type.isPrimitive() && s.equals("null")) return null;
        if (type == java.net.URL.class) {
            try {
                return new java.net.URL(s);
            } catch (java.net.MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (type == Intent.class) return new Intent(Intent.ACTION_VIEW, Uri.parse(s));
        if (type == Map.class) {
            try {
                JSONObject json = new JSONObject(s);
                Map<String, Object> map = new HashMap<>();
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.get(key));
                }
                return map;
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (type == int[].class) {
            String[] parts = s.split(",");
            int[] values = new int[parts.length];
            for (int i = 0; i < parts.length; i++) values[i] = Integer.parseInt(parts[i].trim());
            return values;
        }
        throw new IllegalArgumentException("no conversion to " + type.getName());
    }

    private static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder sb = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '\\' && i + 1 < line.length()) sb.append(line.charAt(++i));
                else if (c == '"') quoted = false;
                else sb.append(c);
            } else if (Character.isWhitespace(c)) {
                if (sb != null) tokens.add(sb.toString());
                sb = null;
            } else if (sb == null && c == '"') {
                sb = new StringBuilder();
                quoted = true;
            } else {
                if (sb == null) sb = new StringBuilder();
                sb.append(c);
            }
        }
        if (sb != null) tokens.add(sb.toString());
        return tokens;
    }
}
