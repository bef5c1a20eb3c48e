package com.zalvovan.uiview;

/** Hears each state of a web view, with its result (never null). */
public interface OnWebViewEventListener {
    void onEvent(WebViewState state, WebViewResult result);
}
