/*
 * The server stand-in's gateway: the constants (the URLs of every path the stand-in serves, so all
 * later requests come back to it), with the client's geo data and the constants' checksum.
 */
package com.zalvovan.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class GatewayPaths {
    /** What the stand-in's geo lookup answers for a client of this machine (set by the host). */
    public static String country = "KR";
    public static String city = "Seoul";

    private GatewayPaths() {
    }

    static void install(PlatformServer server) {
        server.route("GET", "/gmc2/v2/constants", r -> {
            JSONObject constants = new JSONObject(server.constants);
            String checksum = sha256(constants.toString());
            JSONObject data = new JSONObject()
                    .put("geoIp", new JSONObject().put("isoCity", city))
                    .put("geolocation", country)
                    .put("clientIp", r.remoteAddress)
                    .put("checksum", checksum);
            boolean unchanged = checksum.equals(r.query.get("checksum"));
            if (!unchanged) data.put("constants", constants);
            return PlatformServer.Response.json(new JSONObject()
                    .put("errorCode", unchanged ? 10002 : 0)
                    .put("errorMessage", unchanged ? "constants are unchanged" : "success")
                    .put("resultData", data));
        });
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
