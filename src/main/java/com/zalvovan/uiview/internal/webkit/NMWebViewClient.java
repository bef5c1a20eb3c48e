package com.zalvovan.uiview.internal.webkit;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.internal.template.BaseWebViewController;
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil;

/**
 * The pages' links with the game's scheme. nm&lt;gameCode&gt;://nmwebview/close[?resultCode=&amp;message=]
 * closes the web view with that result (code 0 by default); nm&lt;gameCode&gt;://nmwebview/reward
 * rewards the player; any other such link goes where the game's links go (ActivityManager: a
 * kit's, else the game's deep-link listener). Other links load in the web view.
 */
public class NMWebViewClient extends WebViewClient {
    private static final String TAG = "NMWebViewClient";

    protected final BaseWebViewController controller;

    public NMWebViewClient(BaseWebViewController controller) {
        this.controller = controller;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads lead here. Newer systems call this one and older ones call the string
        // one.
        return onPageLoading(view, request.getUrl().toString());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return onPageLoading(view, url);
    }

    /** @return true when the link is taken here and is not to be loaded */
    public boolean onPageLoading(WebView view, String url) {
        // A null url parses as empty. It has no scheme, so it is not taken here and loads
        // normally.
        Uri uri = Uri.parse(url == null ? "" : url);
        // The scheme is compared ignoring case, so an upper-case nm prefix still matches.
        if (!WebViewDeepLinkUtil.matches(uri.getScheme(), WebViewDeepLinkUtil.getSCHEME())) {
            return false;
        }
        Log.d(TAG, "link " + url);
        if (!WebViewDeepLinkUtil.matches(uri.getHost(), "nmwebview")) {
            // Other hosts of the game's scheme are handed on and are still not loaded in the
            // WebView.
            ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, uri));
        } else if (WebViewDeepLinkUtil.matches(uri.getPath(), "close")) {
            String code = uri.getQueryParameter("resultCode");
            String message = uri.getQueryParameter("message");
            try {
                // An empty or absent resultCode gives 0, a success, and resultCode=1 gives 1, also
                // a success.
                controller.close(new WebViewResult(TextUtils.isEmpty(code) ? 0 : Integer.parseInt(code), message == null ? "Closed by the page" : message));
            } catch (NumberFormatException e) {
                // A resultCode that is not a number is only logged. The web view stays open.
                Log.w(TAG, "resultCode is not a number: " + code);
            }
        } else if (WebViewDeepLinkUtil.matches(uri.getPath(), "reward")) {
            controller.reward(new WebViewResult(0, "Rewarded"));
        } else {
            // Unknown paths under nmwebview are logged and not loaded.
            Log.w(TAG, "undefined path " + uri.getPath());
        }
        // Every link with the game's scheme is kept from loading in the WebView.
        return true;
    }
}
