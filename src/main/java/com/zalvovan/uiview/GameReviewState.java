package com.zalvovan.uiview;

/** What happened to the review view: it opened, the player was rewarded, it closed, or it could not open. */
public enum GameReviewState {
    /**
     * ordinal() follows this order, so inserting a constant shifts the ordinals after it.
     */
    OPENED, FAILED, CLOSED, REWARDED
}
