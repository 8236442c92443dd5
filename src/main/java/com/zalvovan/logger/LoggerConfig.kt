/*
 * Holds mutable logging settings with defaults: an enable flag, a log level for each output, and
 * buffer, day, period and size limits.
 */
package com.zalvovan.logger

data class LoggerConfig(
    var enable: Boolean = false,
    var debug: Boolean = false,
    var consoleLogLevel: LogLevel = LogLevel.Info,
    var writeLogLevel: LogLevel = LogLevel.Warning,
    var sendLogLevel: LogLevel = LogLevel.Error,
    var bufferCount: Int = 50,
    var validationDay: Int = 3,
    var periodSeconds: Long = 30,
    var loggerTotalSize: Int = 5
)
