package com.zalvovan.emailauth;

/** Gets the Response of a Request. */
public interface Callback {
    /**
     * Receives the request's Response; read resultCode first, since resultData is null on a
     * failure.
     */
    void onReceived(Response response);
}
