package com.zalvovan.uiview;

/** What happened to a COPPA or buy-limit screen: it opened, it closed with its work done, or it could not. */
public enum TermsOfServiceState {
    /**
     * ordinal() follows this order, so inserting a constant shifts the ordinals after it.
     */
    OPENED, CLOSED, FAILED
}
