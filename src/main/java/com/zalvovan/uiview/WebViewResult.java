package com.zalvovan.uiview;

/** What a web view opened, closed or failed with: a code, a message and the page's data (may be null). */
public class WebViewResult {
    private final int resultCode;
    private final String message;
    private final Object data;

    public WebViewResult(int resultCode, String message) {
        this(resultCode, message, null);
    }

    /**
     * data is kept as given and may be null. Codes other than 0 and 1, such as the negative ones
     * of the controllers, are failures.
     */
    public WebViewResult(int resultCode, String message, Object data) {
        this.resultCode = resultCode;
        this.message = message;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    /** Code 0 (closed) and code 1 (the page's work done) are successes. */
    public boolean isSuccess() {
        return resultCode == 0 || resultCode == 1;
    }

    @Override
    public String toString() {
        // This is the form that BaseWebViewController.onEvent writes to the log.
        return "WebViewResult{code=" + resultCode + ", message=" + message + ", data=" + data + "}";
    }
}
