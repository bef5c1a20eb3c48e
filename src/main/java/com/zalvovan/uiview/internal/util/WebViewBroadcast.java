package com.zalvovan.uiview.internal.util;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.uiview.internal.template.BaseWebViewController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Closes open web views from outside them, e.g. on a kit's close link. */
public class WebViewBroadcast {
    private static final String TAG = "WebViewBroadcast";
    /**
     * close() unregisters while requestClose loops. Copy-on-write iteration uses a snapshot, so
     * that removal neither throws nor skips a web view.
     */
    private static final List<BaseWebViewController> opened = new CopyOnWriteArrayList<>();

    public static void register(BaseWebViewController controller) {
        opened.add(controller);
    }

    public static void unregister(BaseWebViewController controller) {
        opened.remove(controller);
    }

    /**
     * Closes the open web views whose page kind (Contents.Global.getContentsName) is closeId,
     * or all of them when closeId is empty. The context may be null.
     */
    public static void requestClose(Context context, String closeId) {
        Log.d(TAG, "requestClose: " + closeId);
        for (BaseWebViewController controller : opened) {
            // A null or empty closeId matches every open web view.
            if (TextUtils.isEmpty(closeId) || closeId.equals(controller.getCloseId())) {
                // With null, each page's onClosed decides the result, or else it is code 0,
                // Closed.
                controller.close(null);
            }
        }
    }

    /** @deprecated closes every open web view; use requestClose(context, closeId) */
    @Deprecated
    public static void requestClose(Context context) {
        requestClose(context, null);
    }
}
