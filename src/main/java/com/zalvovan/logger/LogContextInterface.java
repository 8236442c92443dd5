package com.zalvovan.logger;

/**
 * The kit a logger writes for: its name (the console tag) and version.
 */
public interface LogContextInterface {
    String kitName();

    String kitVersion();
}
