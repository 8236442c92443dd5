package net.zalvovan.m.billing.raven.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts every work of a list and calls the listener once, when each has finished or when the
 * timeout passes. Nothing waits on a thread: the store's answers arrive on the main thread, so the
 * listener is called from the last finish() (at once for an empty list).
 */
public class ConcurrentWorkHelper {
    public interface FinishAllListener {
        void onFinishAll();
    }

    public static void waitForAllDone(List<ConcurrentWork> works, FinishAllListener listener) {
        waitForAllDone(works, 0, listener);
    }

    /** A timeout of 0 waits without limit. */
    public static void waitForAllDone(List<ConcurrentWork> works, long timeoutSec, final FinishAllListener listener) {
        final AtomicBoolean called = new AtomicBoolean();
        final Runnable finishAll = new Runnable() {
            @Override
            public void run() {
                if (called.compareAndSet(false, true)) listener.onFinishAll();
            }
        };
        if (works == null || works.isEmpty()) {
            finishAll.run();
            return;
        }

        final AtomicInteger remaining = new AtomicInteger(works.size());
        for (ConcurrentWork work : works) {
            final AtomicBoolean finished = new AtomicBoolean();
            work.setOnFinish(new Runnable() {
                @Override
                public void run() {
                    if (finished.compareAndSet(false, true) && remaining.decrementAndGet() == 0) finishAll.run();
                }
            });
        }
        if (timeoutSec > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(finishAll, timeoutSec * 1000);
        }
        for (ConcurrentWork work : works) {
            work.run();
        }
    }
}
