package com.zalvovan.uiview.internal.template;

import android.app.Activity;
import android.webkit.WebView;

import com.zalvovan.AppEvents;
import com.zalvovan.Log;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.Contents;

/** One web view showing one page: what its page and its links act on, and its listener. */
public abstract class BaseWebViewController {
    private static final String TAG = "BaseWebViewController";

    protected final Activity activity;
    protected final Contents contents;
    private final OnWebViewEventListener listener;
    /**
     * A subclass sets this when it opens. It is null before then.
     */
    protected WebView webView;

    protected BaseWebViewController(Activity activity, Contents contents, OnWebViewEventListener listener) {
        this.activity = activity;
        this.contents = contents;
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public Contents getContents() {
        return contents;
    }

    /** The android WebView, null until the web view opens. */
    public WebView getWebView() {
        return webView;
    }

    /** The name that WebViewBroadcast.requestClose closes this web view by. */
    public String getCloseId() {
        // This is read for every event's log, including CLOSED, so the page's Global must still
        // answer after close.
        return contents.getGlobal().getContentsName();
    }

    /** Closes the web view; its page turns the result into the one that CLOSED reports. */
    public abstract void close(WebViewResult result);

    /** The page rewarded the player: REWARDED to the listener, and the game's reward listener. */
    public void reward(WebViewResult result) {
        // The listener gets REWARDED before the game's reward listener. The web view stays open.
        onEvent(WebViewState.REWARDED, result);
        AppEvents.onRewarded();
    }

    protected void onEvent(WebViewState state, WebViewResult result) {
        // The event is logged even when there is no listener.
        Log.d(TAG, getCloseId() + " " + state + " " + result);
        if (listener != null) {
            listener.onEvent(state, result);
        }
    }
}
