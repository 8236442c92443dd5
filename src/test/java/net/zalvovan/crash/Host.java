package net.zalvovan.crash;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.server.PlatformServer;

import net.zalvovan.crash.impl.CrashReportCore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The game's side for the crash tests: starts the game's activity pointed at the server stand-in,
 * and the reporter as the game does at each launch. Each launch is a reporter of its own (a new
 * process would have a new one) with the test's own game code, since the tests share one JVM.
 */
final class Host {
    final PlatformServer server;
    final ActivityController<GameActivity> controller;
    final GameActivity activity;

    Host() throws Exception {
        server = com.zalvovan.example.Host.start();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    /** A launch of the game: a new reporter, started with the game code; returns once it is ready. */
    CrashReportCore launch(String gameCode) throws Exception {
        Constructor<CrashReportCore> constructor = CrashReportCore.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        CrashReportCore core = constructor.newInstance();
        core.init(activity, gameCode);
        awaitReady(core);
        return core;
    }

    static void awaitReady(CrashReportCore core) throws Exception {
        Method ready = CrashReportCore.class.getDeclaredMethod("isReady");
        ready.setAccessible(true);
        await(() -> (Boolean) ready.invoke(core));
    }

    /** The requests on a path sent for one game. */
    List<PlatformServer.Request> received(String path, String gameCode) {
        List<PlatformServer.Request> list = new ArrayList<>();
        for (PlatformServer.Request r : server.received(path)) {
            if (gameCode.equals(r.header("Game-Code"))) list.add(r);
        }
        return list;
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Lets the main looper run for a while. */
    static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() >= end);
    }
}
