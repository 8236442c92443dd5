/*
 * Wraps android.util.Log under one tag. debug, error, info and warn write only when the static
 * enabled flag is on, and they prefix the message with the caller's file, method and line.
 * logWithLevel writes at a chosen level without the flag check or the prefix.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;
import android.util.Log;

class CrashLog {
    /**
     * Off until setEnabled(true); it gates only the four caller-tagged methods.
     */
    private static boolean enabled;
    private static String tag = "CrashReporter";

    /**
     * Reads stack frame 4 at a fixed depth, which lands on the code calling debug, error, info or
     * warn only when this runs directly inside one of them; another wrapper layer would shift it.
     * Output looks like "[Foo.java > run > #42] message".
     */
    private static String withCallerInfo(String message) {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];

        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(caller.getFileName());
        builder.append(" > ");
        builder.append(caller.getMethodName());
        builder.append(" > #");
        builder.append(caller.getLineNumber());
        builder.append("] ");
        builder.append(message);

        return builder.toString();
    }

    /**
     * Ignores the enabled flag and adds no caller prefix; an unknown level falls through to info,
     * and empty messages are dropped.
     */
    static void logWithLevel(int level, String msg) {
        if (TextUtils.isEmpty(msg)) return ;

        switch (level) {
            case android.util.Log.WARN: {
                Log.w(tag, msg);
                break;
            }
            case android.util.Log.ERROR: {
                Log.e(tag, msg);
                break;
            }
            case android.util.Log.VERBOSE: {
                Log.v(tag, msg);
                break;
            }
            case android.util.Log.DEBUG: {
                Log.d(tag, msg);
                break;
            }
            case android.util.Log.INFO:
            default: {
                Log.i(tag, msg);
                break;
            }
        }
    }

    /**
     * Sets the enabled.
     *
     * @param enabled
     *            the new enabled
     */
    static void setEnabled(boolean enabled) {
        CrashLog.enabled = enabled;
    }

    /**
     * Debug.
     *
     * @param msg
     *            the msg
     */
    static void debug(String msg) {
        if (!enabled || TextUtils.isEmpty(msg)) {
            return;
        }
        Log.d(tag, withCallerInfo(msg));
    }

    /**
     * Error.
     *
     * @param msg
     *            the msg
     */
    static void error(String msg) {
        if (!enabled || TextUtils.isEmpty(msg)) {
            return;
        }
        Log.e(tag, withCallerInfo(msg));
    }

    /**
     * Info.
     *
     * @param msg
     *            the msg
     */
    static void info(String msg) {
        if (!enabled || TextUtils.isEmpty(msg)) {
            return;
        }
        Log.i(tag, withCallerInfo(msg));
    }

    /**
     * Warn.
     *
     * @param msg
     *            the msg
     */
    static void warn(String msg) {
        if (!enabled || TextUtils.isEmpty(msg)) {
            return;
        }
        Log.w(tag, withCallerInfo(msg));
    }
}
