/*
 * Stand-in for Singular's SDK configuration (the attribution SDK is not served): keeps the keys it
 * was given.
 */
package com.singular.sdk;

public class SingularConfig {
    final String apiKey;
    final String secret;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
