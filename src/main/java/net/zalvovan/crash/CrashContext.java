package net.zalvovan.crash;

import net.zalvovan.crash.impl.CustomData;

/**
 * Handed to an OnCrashWithContextListener while the app crashes: what the listener adds is saved
 * with the crash and sent in its report.
 */
public class CrashContext {
    private CrashContext() {
    }

    public void addEntry(String key, String value) {
        CustomData.getInstance().addEntry(key, value);
    }
}
