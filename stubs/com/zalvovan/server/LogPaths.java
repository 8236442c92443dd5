/*
 * The server stand-in's log server: it takes the SDK's logs and keeps them (PlatformServer.received).
 */
package com.zalvovan.server;

import org.json.JSONObject;

public final class LogPaths {
    private LogPaths() {
    }

    static void install(PlatformServer server) {
        server.constants.put("platformLogUrl", server.url() + "/log/platform");
        server.route("POST", "/log/platform", r -> PlatformServer.Response.json(new JSONObject().put("errorCode", 0)));
    }
}
