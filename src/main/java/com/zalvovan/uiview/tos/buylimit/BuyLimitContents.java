/*
 * Shows the buy-limit page as a dimmed web view and watches its navigations. A close link with
 * resultCode 1 hands its level and expiration to the listener, and a main-frame load error is
 * reported through the listener. Every navigation, matched or not, still goes on to
 * NMWebViewClient's own handling afterwards.
 */
package com.zalvovan.uiview.tos.buylimit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.template.BaseWebViewController;
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil;
import com.zalvovan.uiview.internal.webkit.NMWebViewClient;

/**
 * The buy-limit page (the platform's, buyLimitUrl/buylimit): the player confirms their age there,
 * the server keeps the buy-limit level that it gives, and the page closes with
 * nm&lt;gameCode&gt;://nmwebview/close?resultCode=1&amp;level=&lt;level&gt;&amp;expiration=&lt;ms&gt;, whose
 * level and expiry go to the listener.
 */
public class BuyLimitContents extends Contents {
    /**
     * Carries the parsed values on success; the two report methods receive failures for logging.
     */
    public interface Listener {
        void onReceived(int level, long expire);

        void onReportPlatformLog(String message, int detailCode);

        void onReportHandledException(Exception e);
    }

    /**
     * One instance shared by every buy-limit page; its contents name, buyLimit, identifies this
     * kind of contents.
     */
    private static final Global GLOBAL = new Global() {
        @Override
        public String getContentsName() {
            return "buyLimit";
        }
    };

    private final String url;
    private final Listener listener;

    public BuyLimitContents(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public Global getGlobal() {
        return GLOBAL;
    }

    @Override
    public WebViewConfig getDefaultConfig() {
        return new WebViewConfig().useDim(true);
    }

    @Override
    public URLResult onLoadUrl(Context context) {
        // Loads the URL given at construction unchanged.
        return new URLResult(url, null);
    }

    @Override
    public NMWebViewClient getWebViewClient(BaseWebViewController controller) {
        return new NMWebViewClient(controller) {
            @Override
            public boolean onPageLoading(WebView view, String url) {
                Uri uri = Uri.parse(url == null ? "" : url);
                // Scheme, host and path must all match and resultCode must be exactly 1; any other
                // link, including a close with another result code, never reaches the listener.
                if (WebViewDeepLinkUtil.matches(uri.getScheme(), WebViewDeepLinkUtil.getSCHEME())
                        && WebViewDeepLinkUtil.matches(uri.getHost(), "nmwebview")
                        && WebViewDeepLinkUtil.matches(uri.getPath(), "close")
                        && "1".equals(uri.getQueryParameter("resultCode"))) {
                    // Both arguments are parsed before onReceived runs, and parsing a missing
                    // parameter also throws NumberFormatException, so level=3&expiration=abc
                    // reports the exception and onReceived is never called.
                    try {
                        listener.onReceived(Integer.parseInt(uri.getQueryParameter("level")), Long.parseLong(uri.getQueryParameter("expiration")));
                    } catch (NumberFormatException e) {
                        listener.onReportHandledException(e);
                    }
                }
                // No early return, so the base client handles the close link as well as ordinary
                // pages.
                return super.onPageLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources such as images are ignored; only the page itself is
                // reported, with the WebView's error code as the detail code.
                if (request.isForMainFrame()) {
                    listener.onReportPlatformLog("[BUYLIMIT] page not loaded : " + error.getDescription(), error.getErrorCode());
                }
            }
        };
    }
}
