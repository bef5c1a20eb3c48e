package com.zalvovan;

/**
 * The outcome of an SDK call. Code 0 is success; other codes are the SDK's domain codes, or the
 * HTTP status when a server answered with an error status.
 */
public class Result {
    public static final String NETMARBLES_DOMAIN = "NETMARBLES_DOMAIN";

    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;
    /**
     * The only mutable field; 0 means no HTTP answer.
     */
    private int httpStatusCode = 0;

    public Result(int code, String message) {
        // The short constructors use NETMARBLES_DOMAIN, and detail code 0 where none is given.
        this(NETMARBLES_DOMAIN, code, 0, message);
    }

    public Result(int code, int detailCode, String message) {
        this(NETMARBLES_DOMAIN, code, detailCode, message);
    }

    public Result(String domain, int code, String message) {
        this(domain, code, 0, message);
    }

    public Result(String domain, int code, int detailCode, String message) {
        this.domain = domain;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
    }

    public boolean isSuccess() {
        // Only the code decides success; a detail code or an HTTP status does not.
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

    /** The HTTP status of the answer this result comes from, 0 when there was none. */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Returns this, so it can be chained onto a constructor, as ChannelNetwork does.
     */
    public Result setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
        return this;
    }

    @Override
    public String toString() {
        return "Result{domain=" + domain + ", code=" + code + ", detailCode=" + detailCode
                + ", httpStatusCode=" + httpStatusCode + ", message=" + message + "}";
    }
}
