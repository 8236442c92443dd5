/*
 * Holds the outcome of a call: a numeric code where only zero counts as success, a message, and a
 * status code that stays -1 unless the three-argument constructor is used.
 */
package net.zalvovan.crash.impl;

class CallResult {
    private int code;
    private String message;
    private int statusCode = -1;

    CallResult(int code, String msg) {
        this.code = code;
        message = msg;
    }

    CallResult(int code, String msg, int statusCode) {
        this.code = code;
        message = msg;
        this.statusCode = statusCode;
    }

    int getCode() {
        return code;
    }

    int getStatusCode() {
        return statusCode;
    }

    boolean isSuccess() {
        return (code == 0);
    }

    @Override
    public String toString() {
        // The code is printed in hexadecimal, so a code of 255 appears as Code=ff.
        return "Result{" +
                "Code=" + Integer.toHexString(code) +
                ", Message=" + message +
                ", StatusCode=" + statusCode +
                '}';
    }
}
