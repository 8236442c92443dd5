package com.zalvovan.logger;

/**
 * Log levels, lowest first: the logger compares them by this order (console, write and send levels).
 */
public enum LogLevel {
    Verbose,
    Debug,
    Info,
    Warning,
    Error
}
