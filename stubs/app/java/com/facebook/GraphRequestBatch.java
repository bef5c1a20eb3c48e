package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/** Stand-in for the Facebook SDK's batch of Graph requests (see GraphRequest). */
public class GraphRequestBatch extends ArrayList<GraphRequest> {
    /** The stand-in answers at once: there is nothing to wait for. */
    public void setTimeout(int timeoutInMilliseconds) {
    }

    /** Answers each request on the main thread, in order. */
    public void executeAsync() {
        for (final GraphRequest request : this) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    request.complete();
                }
            });
        }
    }
}
