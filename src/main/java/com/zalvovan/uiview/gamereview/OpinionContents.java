package com.zalvovan.uiview.gamereview;

import com.zalvovan.uiview.contents.UrlContents;

/**
 * The opinion page of the review (the consult server's reply form), at the address that GameReview
 * builds. The page closes the web view with resultCode 1 once the opinion is sent
 * (nm&lt;gameCode&gt;://nmwebview/close?resultCode=1); any other close is an abandoned opinion.
 */
public class OpinionContents extends UrlContents {
    /** useDetailTitleBar: the web views here draw no title bar, so it changes nothing. */
    public OpinionContents(String url, boolean useDetailTitleBar) {
        // The url is loaded as given, under the kind name gameReview.
        super("gameReview", url);
    }
}
