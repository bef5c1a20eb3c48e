package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/** A plugin that serves requests of the session (profile, e-mail), listed in res/xml/nmplugin.xml. */
public interface IRequest {
    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    /** @param reason 4 when the player of the session has changed */
    void onUpdatedSession(int reason);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
