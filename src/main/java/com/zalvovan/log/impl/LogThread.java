package com.zalvovan.log.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The log part's background thread: the runnables put here run one at a time, in order.
 */
public class LogThread {
    private static final LogThread instance = new LogThread();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static LogThread getInstance() {
        return instance;
    }

    public void put(Runnable runnable) {
        executor.execute(runnable);
    }
}
