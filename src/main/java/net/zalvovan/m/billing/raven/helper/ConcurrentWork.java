package net.zalvovan.m.billing.raven.helper;

/**
 * One piece of work that ConcurrentWorkHelper waits for: run() starts it, and the work calls
 * finish() once when it is done, on any thread.
 */
public abstract class ConcurrentWork {
    private Runnable onFinish;

    public abstract void run();

    public void finish() {
        Runnable r = onFinish;
        if (r != null) r.run();
    }

    void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }
}
