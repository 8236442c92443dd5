/*
 * Base for components: it holds a context, an enabled flag that starts false and is cleared by
 * disable, and a start time fixed once at class load. enable and start do nothing unless a
 * subclass overrides them.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class ComponentBase {
    protected Context context;

    protected AtomicBoolean enabled;

    /**
     * Milliseconds since the epoch as a decimal string; the GMT zone does not change this value.
     */
    static final String startTime = formatNow();

    ComponentBase() {
        enabled = new AtomicBoolean(false);
    }

    private static String formatNow() {
        return Long.toString(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
    }

    static String getStartTime() {
        return startTime;
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void enable() throws Exception {
    }

    public void start() {
    }

    public void disable() {
        enabled.set(false);
    }
}
