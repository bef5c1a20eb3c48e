/*
 * Builds one HTTP request from the constructor's URL and method, runs it on the SDK's shared
 * thread pool and posts the result to the main thread. Either execute turns its input into a
 * target URL, a body and a content type, then hands them to start. send opens the connection,
 * writes the body, reads the answer and maps it to a Result. The answer's status and body are kept
 * in fields of the task, so getHttpStatusCode and the listener's text reflect the last finished
 * request.
 */
package com.zalvovan.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.util.ThreadPoolManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request on the SDK's threads. GET parameters go in the query, POST parameters in a form
 * body, a JSONObject as a JSON body. The listener is called on the main thread: success (code 0)
 * for a 2xx answer, the HTTP status as the code for another answer, 65539 when the server cannot
 * be reached, 65540 on a timeout.
 */
public class HttpAsyncTask {
    private static final String TAG = "HttpAsyncTask";
    /**
     * These codes lie above any HTTP status, so a listener can tell a failed connection from a
     * server answer by the code alone.
     */
    public static final int NETWORK_UNAVAILABLE = 65539;
    public static final int NETWORK_TIMEOUT = 65540;

    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String response);
    }

    private final String url;
    private final String method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Stays 0 until a request gets an answer; a timeout or an unreachable server leaves the value
     * from before.
     */
    private int httpStatusCode = 0;
    /**
     * Body of the last answer, which the listener reads on the main thread; it is empty when the
     * answer had no body.
     */
    private String response = null;

    public HttpAsyncTask(String url, String method) {
        this.url = url;
        this.method = method;
    }

    /**
     * A later call with the same name replaces the value, and a Content-Type set here is used
     * instead of the one execute chooses.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void execute(Map<String, String> params, HttpAsyncTaskListener listener) {
        Uri.Builder query = new Uri.Builder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.appendQueryParameter(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
        }
        String encoded = query.build().getEncodedQuery();
        // When the builder gives no query, it is treated as empty, so the joins below never write
        // "null".
        encoded = encoded == null ? "" : encoded;
        if ("GET".equalsIgnoreCase(method)) {
            start(encoded.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + encoded, null, null, listener);
        } else {
            start(url, encoded, "application/x-www-form-urlencoded", listener);
        }
    }

    public void execute(JSONObject body, HttpAsyncTaskListener listener) {
        // A null body is sent as an empty JSON object, "{}".
        start(url, body == null ? "{}" : body.toString(), "application/json", listener);
    }

    private void start(final String target, final String body, final String contentType, final HttpAsyncTaskListener listener) {
        // The network work stays off the calling thread; only the listener runs on the main
        // looper, so it may touch the UI.
        ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final Result result = send(target, body, contentType);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // response is read here after send has set it on the worker thread;
                            // with a null listener the result is simply dropped.
                            listener.onReceive(result, response);
                        }
                    }
                });
            }
        });
    }

    /** Sends the request; the answer's body is kept in response. */
    private Result send(String target, String body, String contentType) {
        Log.d(TAG, method + " " + target);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            // One value bounds both connecting and each read: 10 seconds gives 10000 ms.
            int timeout = Configuration.getHttpTimeOutSec() * 1000;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Upper-casing lets callers pass "get" or "post", since HttpURLConnection accepts
            // method names only in upper case.
            connection.setRequestMethod(method.toUpperCase());
            // The default is skipped when the caller set Content-Type; the loop below then applies
            // the caller's value.
            if (contentType != null && !headers.containsKey("Content-Type")) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // GET passes a null body, so no output stream is opened and the request carries no
            // body.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            httpStatusCode = connection.getResponseCode();
            // A status of 400 or more keeps its body in the error stream, which can be null; a
            // missing stream gives an empty body.
            InputStream in = httpStatusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            response = in == null ? "" : read(in);
            // Only 2xx counts as success. A 201 gives code 0, while a 304 or 404 gives that status
            // as the code, with the body in the message.
            Result result = httpStatusCode / 100 == 2
                    ? new Result(0, "Success")
                    : new Result(httpStatusCode, "HTTP " + httpStatusCode + " " + response);
            return result.setHttpStatusCode(httpStatusCode);
        } catch (SocketTimeoutException e) {
            return new Result(NETWORK_TIMEOUT, "network timeout: " + e.getMessage());
        } catch (IOException e) {
            return new Result(NETWORK_UNAVAILABLE, "network unavailable: " + e.getMessage());
        } finally {
            // Disconnect runs on every path: after success, after an HTTP error and after an
            // exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies up to 8 KB at a time until read stops returning bytes. The bytes are decoded
            // only at the end, so a UTF-8 character split across two reads stays whole.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
