package com.zalvovan.uiview;

/** Hears each state of the review view (GameReview.show). */
public interface GameReviewEventListener {
    void onEvent(GameReviewState status);
}
