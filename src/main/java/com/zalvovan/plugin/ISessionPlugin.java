package com.zalvovan.plugin;

/** A plugin that hears of the session's changes (IRequest, IUIView). */
public interface ISessionPlugin extends ILifecycle {
    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    /** @param reason 4 when the player of the session has changed */
    void onUpdatedSession(int reason);
}
