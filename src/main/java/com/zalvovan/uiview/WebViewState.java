package com.zalvovan.uiview;

/** What happened to a web view: it opened, its page rewarded the player, it closed, or it could not open. */
public enum WebViewState {
    /**
     * FAILED is reported instead of OPENED, and CLOSED is reported at most once per web view.
     */
    OPENED, REWARDED, CLOSED, FAILED
}
