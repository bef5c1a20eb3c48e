package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.Session;

/** A sign-in channel plugin (Facebook, Google, e-mail, Apple, Twitter), listed in res/xml/nmplugin.xml. */
public interface IChannel {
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

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
