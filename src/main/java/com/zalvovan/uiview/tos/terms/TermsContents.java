/*
 * Opens the terms page through UrlContents under the name termsOfService and watches its
 * navigations for the agree link, turning that link's query into the result TermsOfServiceManager
 * reads on close. It also keeps the controller it is attached to, so the manager can hide or show
 * the open screen through setVisible.
 */
package com.zalvovan.uiview.tos.terms;

import android.net.Uri;
import android.webkit.WebView;

import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.contents.UrlContents;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.template.BaseWebViewController;
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil;
import com.zalvovan.uiview.internal.webkit.NMWebViewClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The terms screen's page (the terms server's, tosApiUrl/terms): it lists the terms to agree to,
 * and the player's agreement follows nm&lt;gameCode&gt;://termsofservice/agree?&lt;termsCode&gt;=true&amp;...,
 * which closes the screen with RESULT_CODE_AGREED and the agreements (termsCode to agreed) as the
 * result's data.
 */
class TermsContents extends UrlContents {
    /**
     * TermsOfServiceManager checks for this code on close; any other code counts as not agreed.
     */
    static final int RESULT_CODE_AGREED = 1;

    private WebViewController controller;

    TermsContents(String url) {
        super("termsOfService", url);
    }

    @Override
    public void setController(BaseWebViewController controller) {
        super.setController(controller);
        // Kept as WebViewController so setVisible can reach it; it stays null until the contents
        // are attached.
        this.controller = (WebViewController) controller;
    }

    void setVisible(boolean visible) {
        // Before the contents are attached, hiding or showing does nothing.
        if (controller != null) {
            controller.setVisible(visible);
        }
    }

    @Override
    public NMWebViewClient getWebViewClient(BaseWebViewController controller) {
        return new NMWebViewClient(controller) {
            @Override
            public boolean onPageLoading(WebView view, String url) {
                Uri uri = Uri.parse(url == null ? "" : url);
                // Anything but the agree link goes on to the base client's handling.
                if (!WebViewDeepLinkUtil.matches(uri.getScheme(), WebViewDeepLinkUtil.getSCHEME())
                        || !WebViewDeepLinkUtil.matches(uri.getHost(), "termsofservice")
                        || !WebViewDeepLinkUtil.matches(uri.getPath(), "agree")) {
                    return super.onPageLoading(view, url);
                }
                // Keeps the link's order; any value but true (ignoring case) counts as not agreed,
                // so ?A=true&B=yes gives A true and B false.
                Map<String, Boolean> agreements = new LinkedHashMap<>();
                for (String termsCode : uri.getQueryParameterNames()) {
                    agreements.put(termsCode, Boolean.parseBoolean(uri.getQueryParameter(termsCode)));
                }
                closeThisWebView(new WebViewResult(RESULT_CODE_AGREED, "Agreed", agreements));
                // The base client's handling is skipped for the agree link.
                return true;
            }
        };
    }
}
