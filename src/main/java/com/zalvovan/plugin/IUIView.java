package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.UIView;

/** A plugin that shows a screen for UIView locations (terms, review), listed in res/xml/nmplugin.xml. */
public interface IUIView {
    /** Gives the plugin its first location; the second value is the plugin's own. */
    void setLocation(int location, int order);

    void show(int location, UIView.UIViewListener listener);

    void close();

    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    void onUpdatedSession(int reason);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
