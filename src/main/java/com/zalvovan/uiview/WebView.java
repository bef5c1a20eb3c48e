package com.zalvovan.uiview;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.UrlContents;
import com.zalvovan.uiview.internal.WebViewController;

/**
 * Shows a page of the SDK over the game's activity, on the UI thread:
 * WebView.contents(page).config(config).listener(listener).show().
 */
public class WebView {
    private static final String TAG = "WebView";

    private final Contents contents;
    private WebViewConfig config;
    private OnWebViewEventListener listener;

    private WebView(Contents contents) {
        this.contents = contents;
    }

    public static WebView contents(Contents contents) {
        return new WebView(contents);
    }

    /** A page at any address, as it is. */
    public static WebView contents(final String url) {
        // A bare address is shown under the "common" contents kind.
        return new WebView(new UrlContents("common", url));
    }

    /** A config over the page's default one. */
    public WebView config(WebViewConfig config) {
        // Only the last config given is kept.
        this.config = config;
        return this;
    }

    public WebView listener(OnWebViewEventListener listener) {
        this.listener = listener;
        return this;
    }

    public WebView show() {
        Log.APICalled("void WebView.show()", contents.getGlobal().getContentsName());
        // A new controller on every call, so calling show() twice opens two views. The activity is
        // read at this moment, not when the builder was made.
        new WebViewController(ActivityManager.getInstance().getActivity(), contents, config, listener).show();
        return this;
    }
}
