package com.zalvovan.uiview.gamereview;

import android.content.Context;

import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.Contents;

/**
 * The opinion page of the review (the consult server's reply form), at the address that GameReview
 * builds. The page closes the web view with resultCode 1 once the opinion is sent
 * (nm&lt;gameCode&gt;://nmwebview/close?resultCode=1); any other close is an abandoned opinion.
 */
public class OpinionContents extends Contents {
    private static final Global GLOBAL = new Global() {
        @Override
        public String getContentsName() {
            return "gameReview";
        }
    };

    private final String url;

    /** useDetailTitleBar: the web views here draw no title bar, so it changes nothing. */
    public OpinionContents(String url, boolean useDetailTitleBar) {
        this.url = url;
    }

    @Override
    public Global getGlobal() {
        return GLOBAL;
    }

    @Override
    public WebViewConfig getDefaultConfig() {
        return new WebViewConfig();
    }

    @Override
    public URLResult onLoadUrl(Context context) {
        return new URLResult(url, null);
    }
}
