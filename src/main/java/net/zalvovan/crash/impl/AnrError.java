/*
 * Captures thread stack traces as an Error for ANR reports. capture puts the main thread and the
 * threads whose names start with a prefix into a sorted map. It then turns each entry into a
 * ThreadSnapshot.ChainedThrowable and links them as causes, so the main thread is the outermost
 * cause. captureMainThread builds the same chain for the main thread alone. The AnrError carries
 * an empty stack of its own, and getThreadStacks returns the map the causes were built from.
 */
package net.zalvovan.crash.impl;

import android.os.Looper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Error with ANR details
 */
class AnrError extends Error {
    private final Map<Thread, StackTraceElement[]> threadStacks;

    private AnrError(ThreadSnapshot.ChainedThrowable firstCause, Map<Thread, StackTraceElement[]> threadStacks) {
        super("Application Not Responding", firstCause);
        this.threadStacks = threadStacks;
    }

    /**
     * Create an AnrError for the main {@link Thread} and the threads whose name starts with the prefix
     * @param namePrefix Thread name prefix
     * @param all Whether to include matching threads with an empty stack trace
     * @return AnrError
     */
    static AnrError capture(String namePrefix, boolean all) {
        final Thread mainThread = Looper.getMainLooper().getThread();
        // Sorts the main thread after every other thread and sorts the rest by name in descending
        // order. Two distinct threads with equal names compare as 0, so only one entry per name
        // survives in the map.
        Map<Thread, StackTraceElement[]> traceMap = new TreeMap<Thread, StackTraceElement[]>(new Comparator<Thread>(){
            @Override
            public int compare(Thread t1, Thread t2){
                if(t1 == t2) {
                    return 0;
                }
                if(t1 == mainThread) {
                    return 1;
                }
                if(t2 == mainThread) {
                    return -1;
                }
                return t2.getName().compareTo(t1.getName());
            }
        });
        for (Map.Entry<Thread, StackTraceElement[]> threadEntry : Thread.getAllStackTraces().entrySet()) {
            // Always include the main thread
            if (threadEntry.getKey() == mainThread) {
                traceMap.put(threadEntry.getKey(), threadEntry.getValue());
            } else if (threadEntry.getKey().getName().startsWith(namePrefix)) {
                if (all || threadEntry.getValue().length > 0) {
                    traceMap.put(threadEntry.getKey(), threadEntry.getValue());
                }
            }
        }

        ThreadSnapshot.ChainedThrowable firstCause = null;
        // Iterating in map order and wrapping the previous throwable each time makes the last
        // entry, the main thread, the outermost cause. With threads named C, B and A plus main,
        // the chain reads main, A, B, C.
        for (Map.Entry<Thread, StackTraceElement[]> threadStack : traceMap.entrySet()) {
            ThreadSnapshot threadSnapshot = new ThreadSnapshot(threadStack.getKey().getName(), threadStack.getValue());
            firstCause =  threadSnapshot.new ChainedThrowable(firstCause);
        }

        return new AnrError(firstCause, traceMap);
    }

    static AnrError captureMainThread() {
        Thread mainThread = Looper.getMainLooper().getThread();
        StackTraceElement[] mainStack = mainThread.getStackTrace();
        Map<Thread, StackTraceElement[]> threadMap = new HashMap<Thread, StackTraceElement[]>(1);
        threadMap.put(mainThread, mainStack);
        return new AnrError((new ThreadSnapshot(mainThread.getName(), mainStack)).new ChainedThrowable(null), threadMap);
    }

    public Map<Thread, StackTraceElement[]> getThreadStacks() {
        return threadStacks;
    }

    /**
     * Gives this error an empty stack trace instead of the capturing thread's frames, because the
     * thread stacks travel in the cause chain.
     */
    @Override
    public Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    private static class ThreadSnapshot {
        private final String threadName;
        private final StackTraceElement[] stackTrace;

        private ThreadSnapshot(String threadName, StackTraceElement[] stackTrace) {
            this.threadName = threadName;
            this.stackTrace = stackTrace;
        }

        private class ChainedThrowable extends Throwable {
            private ChainedThrowable(ChainedThrowable cause) {
                super(threadName, cause);
            }

            /**
             * Runs from the Throwable constructor. It installs the outer snapshot's stack in place
             * of the current one, so each cause prints the captured thread's frames under that
             * thread's name.
             */
            @Override
            public Throwable fillInStackTrace() {
                setStackTrace(stackTrace);
                return this;
            }
        }
    }
}
