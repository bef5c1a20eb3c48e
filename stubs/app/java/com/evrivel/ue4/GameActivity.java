package com.evrivel.ue4;

import android.app.Activity;
import android.os.Bundle;

import com.zalvovan.enngb.BackgroundDownload;
import com.zalvovan.enngb.Permission;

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
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundDownload.OnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BackgroundDownload.OnPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permission.OnPermissionsResult(requestCode, permissions, grantResults);
    }
}
