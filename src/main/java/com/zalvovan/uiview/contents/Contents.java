package com.zalvovan.uiview.contents;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.template.BaseViewManager;
import com.zalvovan.uiview.internal.template.BaseWebViewController;
import com.zalvovan.uiview.internal.util.WebViewPreference;
import com.zalvovan.uiview.internal.webkit.NMWebViewClient;

/**
 * A page that a web view shows: its address, its config, and its part in the web view's work (the
 * links it takes, what its close reports). One instance is shown once.
 */
public abstract class Contents {
    /** What every page of one kind shares. */
    public static class Global {
        /**
         * A page kind left with the empty name is closed only by a requestClose that closes every
         * web view.
         */
        public int getContentsCode() {
            return 0;
        }

        /** The kind's name; WebViewBroadcast.requestClose closes the web views of a name. */
        public String getContentsName() {
            return "";
        }

        /**
         * The empty name means the kind keeps no preferences.
         */
        public WebViewPreference.Config getPreferenceConfig() {
            return new WebViewPreference.Config("");
        }
    }

    /** The address to load, or the failure that keeps the page from opening. */
    public static class URLResult {
        private final String url;
        private final WebViewResult error;

        public URLResult(String url, WebViewResult error) {
            this.url = url;
            this.error = error;
        }

        public String getUrl() {
            return url;
        }

        public WebViewResult getError() {
            return error;
        }
    }

    private BaseWebViewController controller;

    public abstract Global getGlobal();

    public abstract WebViewConfig getDefaultConfig();

    /**
     * This is called once per show, before any WebView exists. An error here, or an empty url,
     * reports FAILED and nothing opens.
     */
    public abstract URLResult onLoadUrl(Context context);

    /** A config over the one that the game gives; null for none. */
    public WebViewConfig getForcedConfig() {
        return null;
    }

    /**
     * This applies to the screen's dialog window. The default resizes it so the keyboard does not
     * cover the page's fields.
     */
    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    /**
     * A new client is made on each show. Override this to take more links.
     */
    public NMWebViewClient getWebViewClient(BaseWebViewController controller) {
        return new NMWebViewClient(controller);
    }

    public BaseViewManager getViewManager(WebViewController controller, WebViewConfig.Value config) {
        return new BaseViewManager(controller, config);
    }

    /**
     * The result that the web view's CLOSED reports, from the one that it closed with (null when
     * it was closed from outside, WebViewBroadcast).
     */
    public WebViewResult onClosed(Activity activity, BaseWebViewController controller, WebViewResult eventResult) {
        return eventResult;
    }

    /** Closes the web view that shows this page, with that result. */
    public void closeThisWebView(WebViewResult result) {
        // The controller is set only when the page is shown, so before that this does nothing.
        if (controller != null) {
            controller.close(result);
        }
    }

    /** The web view that shows this page; set by it when it opens. */
    public void setController(BaseWebViewController controller) {
        this.controller = controller;
    }
}
