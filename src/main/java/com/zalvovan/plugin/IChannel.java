package com.zalvovan.plugin;

import com.zalvovan.Session;

/** A sign-in channel plugin (Facebook, Google, e-mail, Apple, Twitter), listed in res/xml/nmplugin.xml. */
public interface IChannel extends ILifecycle {
    /**
     * As an ILifecycle, each channel also gets the game activity's callbacks that the session
     * hands on.
     */
    String getName();

    /** The channel's number on the auth server, as text. */
    String getCode();

    /** The key of this channel's id in the auth server's answers. */
    String getIdKey();

    boolean checkConfiguration();

    void initialize();

    void print();

    boolean provideOption();

    boolean provideCancelOption();

    void signIn(Session.ConnectToChannelListener listener);

    void autoSignIn(Session.ChannelSignInListener listener);

    void signOut(Session.DisconnectFromChannelListener listener);

    void setChannel(String playerID, String targetPlayerID, String gameToken, Session.ConnectToChannelListener listener);
}
