/*
 * Drives one page's screen from show to close. show checks the activity and asks the page for its
 * address, then combines the configs and builds the WebView and dialog. It registers with
 * WebViewBroadcast, then loads the page. close undoes this once and reports the page's adjusted
 * result. The listener gets OPENED or FAILED from show and CLOSED from close.
 */
package com.zalvovan.uiview.internal;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.template.BaseWebViewController;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;

/**
 * The web view screen: a full-screen dialog over the game's activity holding an android WebView
 * that loads the page. The back key walks the page's history, then closes the screen.
 */
public class WebViewController extends BaseWebViewController {
    private static final String TAG = "WebViewController";
    public static final int RESULT_ACTIVITY_NOT_AVAILABLE = -6500010;
    public static final int RESULT_URL_EMPTY = -6500011;

    private final WebViewConfig config;
    private Dialog dialog;
    /**
     * This is set on the first close, so later calls report CLOSED only once. A later call could
     * be a page's close link arriving after a broadcast close.
     */
    private boolean closed = false;

    public WebViewController(Activity activity, Contents contents, WebViewConfig config, OnWebViewEventListener listener) {
        super(activity, contents, listener);
        this.config = config;
    }

    /** Opens the screen: OPENED once it shows the page, FAILED when it cannot open. */
    public void show() {
        if (activity == null || activity.isFinishing()) {
            onEvent(WebViewState.FAILED, new WebViewResult(RESULT_ACTIVITY_NOT_AVAILABLE, "Activity is null or finishing"));
            return;
        }
        Contents.URLResult urlResult = contents.onLoadUrl(activity);
        // The page's error is checked before its URL, so PlatformContents' not-signed-in code
        // reaches the listener unchanged.
        if (urlResult.getError() != null) {
            onEvent(WebViewState.FAILED, urlResult.getError());
            return;
        }
        String url = urlResult.getUrl();
        if (TextUtils.isEmpty(url)) {
            onEvent(WebViewState.FAILED, new WebViewResult(RESULT_URL_EMPTY, "URL is empty"));
            return;
        }
        // Combined from the page's default config, the game's config and the page's forced config,
        // which may be null.
        WebViewConfig.Value value = new WebViewConfig.Value(contents.getDefaultConfig(), config, contents.getForcedConfig());

        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (!value.getUserAgent().isEmpty()) {
            // Appends to the WebView's own user agent instead of replacing it, with a space
            // between them.
            settings.setUserAgentString(settings.getUserAgentString() + " " + value.getUserAgent());
        }
        // Set before the client and the view manager are made, so the page's closeThisWebView
        // reaches this screen.
        contents.setController(this);
        webView.setWebViewClient(contents.getWebViewClient(this));

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Code 0 counts as a success in WebViewResult.isSuccess.
                    close(new WebViewResult(0, "Closed by the back key"));
                }
            }
        };
        dialog.setContentView(contents.getViewManager(this, value).createView(webView));
        dialog.getWindow().setSoftInputMode(contents.getSoftInputMode());
        // Registered only after the dialog exists, because close returns early while dialog is
        // null.
        WebViewBroadcast.register(this);

        Log.d(TAG, "load " + url);
        webView.loadUrl(url);
        dialog.show();
        // OPENED is reported right after the dialog shows, without waiting for the page to finish
        // loading.
        onEvent(WebViewState.OPENED, new WebViewResult(0, "Opened"));
    }

    /** Hides the open screen (while the game's activity is stopped) or shows it again. */
    public void setVisible(boolean visible) {
        if (dialog == null || closed) {
            return;
        }
        if (visible) {
            dialog.show();
        } else {
            dialog.hide();
        }
    }

    @Override
    public void close(WebViewResult result) {
        if (dialog == null || closed) {
            return;
        }
        closed = true;
        // Removed from the broadcast list. The closed flag already stops a second close from a
        // requestClose loop that is still running.
        WebViewBroadcast.unregister(this);
        dialog.dismiss();
        webView.destroy();
        WebViewResult closedResult = contents.onClosed(activity, this, result);
        // A null from onClosed falls back to code 0, so CLOSED always carries a result, even after
        // a broadcast close.
        onEvent(WebViewState.CLOSED, closedResult != null ? closedResult : new WebViewResult(0, "Closed"));
    }
}
