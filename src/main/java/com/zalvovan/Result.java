package com.zalvovan;

/**
 * The outcome of an SDK call: a code (0 is success), a detail code, a message, the domain that
 * produced it and, for network calls, the HTTP status.
 */
public class Result {
    public static final String DEFAULT_DOMAIN = "ZALVOVAN_DOMAIN";

    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;
    private final int httpStatusCode;

    public Result(int code, String message) {
        this(DEFAULT_DOMAIN, code, 0, message, 0);
    }

    public Result(int code, int detailCode, String message) {
        this(DEFAULT_DOMAIN, code, detailCode, message, 0);
    }

    public Result(int code, String message, int httpStatusCode) {
        this(DEFAULT_DOMAIN, code, 0, message, httpStatusCode);
    }

    public Result(String domain, int code, int detailCode, String message) {
        this(domain, code, detailCode, message, 0);
    }

    private Result(String domain, int code, int detailCode, String message, int httpStatusCode) {
        this.domain = domain;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public String toString() {
        return "Result{domain=" + domain + ", code=" + code + ", detailCode=" + detailCode
                + ", message=" + message + (httpStatusCode != 0 ? ", httpStatusCode=" + httpStatusCode : "") + "}";
    }
}
