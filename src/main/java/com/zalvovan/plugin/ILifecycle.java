package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/** The game activity's callbacks that the session hands to every plugin. */
public interface ILifecycle {
    /**
     * Every plugin gets every result, so each must ignore request codes that are not its own.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
