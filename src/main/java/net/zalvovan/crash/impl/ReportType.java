package net.zalvovan.crash.impl;

/**
 * The kinds of report, each sent to its own URL from the constants.
 */
enum ReportType {
    LOAD, NETWORK, PING, HTTPSTAT, CRASH, CRASH_MINIMAL, EXCEPTION, ANR, PLATFORM, CUSTOM, METAINFO
}
