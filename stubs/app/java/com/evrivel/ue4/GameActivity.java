package com.evrivel.ue4;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalvovan.enngb.BackgroundDownload;
import com.zalvovan.enngb.Permission;
import com.zalvovan.enngb.ZalvovanS;

/**
 * Stand-in for the engine's activity (the engine itself is not part of this project). It runs no
 * engine: it only hands the Android callbacks to the Java glue as the engine's activity does.
 */
public class GameActivity extends Activity {
    private static GameActivity ms_activity = null;

    public static GameActivity Get() {
        return ms_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ms_activity = this;
        ZalvovanS.OnCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundDownload.OnResume();
        ZalvovanS.OnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BackgroundDownload.OnPause();
        ZalvovanS.OnPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ZalvovanS.OnStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZalvovanS.OnDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ZalvovanS.OnNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZalvovanS.OnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ZalvovanS.OnConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permission.OnPermissionsResult(requestCode, permissions, grantResults);
    }
}
