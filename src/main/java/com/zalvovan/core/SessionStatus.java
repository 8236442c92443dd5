package com.zalvovan.core;

public enum SessionStatus {
    NONE,
    INITIALIZING,
    INITIALIZED;

    /** Negative, zero or positive as this status comes before, with or after the other. */
    public int compare(SessionStatus other) {
        return compareTo(other);
    }
}
