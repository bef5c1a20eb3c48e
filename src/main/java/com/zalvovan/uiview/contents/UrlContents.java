/*
 * Serves a fixed address with an empty default config. The Global it builds only overrides the
 * name, which leaves code 0 and an empty preference name.
 */
package com.zalvovan.uiview.contents;

import android.content.Context;

import com.zalvovan.uiview.WebViewConfig;

/** A page at a given address, under a page-kind name (the name that WebViewBroadcast.requestClose closes). */
public class UrlContents extends Contents {
    private final Global global;
    private final String url;

    public UrlContents(final String name, String url) {
        this.global = new Global() {
            @Override
            public String getContentsName() {
                return name;
            }
        };
        // A null or empty url goes on to WebViewController.show, which then reports FAILED with
        // RESULT_URL_EMPTY.
        this.url = url;
    }

    @Override
    public Global getGlobal() {
        return global;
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
