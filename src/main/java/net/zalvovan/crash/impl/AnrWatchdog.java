package net.zalvovan.crash.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A watchdog timer thread that detects when the UI thread has frozen.
 */

class AnrWatchdog extends Thread {

    interface AnrListener {
        void onAnrDetected(AnrError anr);
    }
    /**
     * By default a detected ANR is thrown as an error on the watchdog thread.
     */
    private AnrListener anrListener = AnrWatchdog.throwingListener;
    interface InterruptListener {
        void onInterrupted(InterruptedException exception);
    }
    private InterruptListener interruptListener = AnrWatchdog.logListener;

    private static final AnrListener throwingListener = new AnrListener() {
        @Override
        public void onAnrDetected(AnrError anrError) {
            throw anrError;
        }
    };

    private static final InterruptListener logListener = new InterruptListener() {
        @Override
        public void onInterrupted(InterruptedException e) {
            Log.w("ANRWatchdog", "Interrupted: " + e.getMessage());
        }
    };

    /**
     * Posts to the main looper; a tick only advances once the main thread handles that message.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final int timeoutMs;
    private String name = "";
    private boolean reportAll = false;

    public AnrWatchdog() {
        this(10 * 1000); // default to 10 seconds
    }

    public AnrWatchdog(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Sets a callback to be fired when the UI thread does not respond in time.
     * If this is set, an error will not be thrown.
     *
     * @param listener to use instead of raising the ANR as an error
     * @return this to allow chaining initialization
     */
    public AnrWatchdog setAnrListener(AnrListener listener) {
        if (listener == null) {
            this.anrListener = throwingListener;
        } else {
            this.anrListener = listener;
        }
        return this;
    }

    /**
     * Written on the main thread and read by the watchdog thread, so it must be volatile.
     */
    private volatile int tick = 0;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Only one tick is posted per cycle, and a missed one ends the loop, so wrapping at 10
            // never makes a handled tick look unchanged.
            tick = (tick + 1) % 10;
        }
    };

    @Override
    public void run() {
        setName("|ANR-WatchDog|");

        int lastTick;
        while (!isInterrupted()) {
            lastTick = tick;
            mainHandler.post(tickRunnable);
            try {
                // The main thread has timeoutMs to run tickRunnable before this cycle counts as a
                // hang.
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
                interruptListener.onInterrupted(e);
                return;
            }

            // If the main thread has not handled tickRunnable, we are hanging
            if (tick == lastTick) {
                final AnrError error;
                // A null prefix captures only the main thread; otherwise threads whose names start
                // with the prefix are captured too.
                if (name != null) {
                    error = AnrError.capture(name, reportAll);
                } else {
                    error = AnrError.captureMainThread();
                }
                anrListener.onAnrDetected(error);
                // The loop ends after the first detection, so one run reports at most one ANR.
                return;
            }
        }
    }
}
