package com.zalvovan.uiview;

/** Hears each state of the COPPA and buy-limit screens (TermsOfService.show(location, listener)). */
public interface TermsOfServiceEventListener {
    void onEvent(TermsOfServiceState state);
}
