/*
 * Answers Android runtime-permission queries for native code: each entry point refreshes the
 * shared activity from GameActivity.Get(), posts its work to the UI thread and reports through a
 * native On* callback instead of returning a value. A request that shows a dialog completes later,
 * when the answer reaches OnPermissionsResult, which reports through OnResult; REQUEST_CODE links
 * the two halves.
 */
package com.zalvovan.enngb;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evrivel.ue4.GameActivity;

import java.util.ArrayList;
import java.util.List;

public class Permission {
    /**
     * Refreshed on every entry and read by the posted runnables when they run on the UI thread.
     */
    private static GameActivity ms_activity = null;
    /**
     * Sent with each permission request; OnPermissionsResult treats any other code as failure.
     */
    public static final int REQUEST_CODE = 6000;

    public static void Request(Context context) {
        ms_activity = GameActivity.Get();

        ms_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<String> permissionsList = new ArrayList<String>();

                Log.e("NEO", "Permission.Request, " + permissionsList.toString());

                // With nothing to ask for, success is reported at once, without showing a dialog.
                if (permissionsList.size() > 0) {
                    String[] array = permissionsList.toArray(new String[permissionsList.size()]);
                    ActivityCompat.requestPermissions(ms_activity, array, REQUEST_CODE);
                } else {
                    OnResult(true);
                }
            }
        });
    }

    public static void Request(Context context, String applyPermission) {
        ms_activity = GameActivity.Get();

        final String _applyPermission = applyPermission;

        ms_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the permission is already granted, OnResult(true) fires immediately;
                // otherwise the dialog's answer is expected at OnPermissionsResult.
                if (ActivityCompat.checkSelfPermission(ms_activity, _applyPermission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ms_activity, new String[]{_applyPermission}, REQUEST_CODE);
                } else {
                    OnResult(true);
                }
            }
        });
    }

    public static void IsAboveMarshmallow() {
        ms_activity = GameActivity.Get();

        ms_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // True from API 23 (M), the level at which runtime permission requests begin.
                OnIsAboveMarshmallow(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
            }
        });
    }

    public static void IsPermissionGranted(String checkPermission) {
        ms_activity = GameActivity.Get();

        final String _checkPermission = checkPermission;

        ms_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnIsPermissionGranted(ActivityCompat.checkSelfPermission(ms_activity, _checkPermission) == PackageManager.PERMISSION_GRANTED);
            }
        });
    }

    public static void ShouldShowRequestPermissionRationale(String checkPermission) {
        ms_activity = GameActivity.Get();

        final String _checkPermission = checkPermission;

        ms_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnShouldShowRequestPermissionRationale(ActivityCompat.shouldShowRequestPermissionRationale(ms_activity, _checkPermission));
            }
        });
    }

    public static int GetBuildSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * An empty array returns true because no entry fails; {GRANTED, DENIED} returns false at the
     * second entry.
     */
    public static boolean CheckAllGranted(int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Only the first grant result counts: code 6000 with {GRANTED, DENIED} reports true, while
     * another code, no permissions or no results all report false.
     */
    public static void OnPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || permissions.length <= 0) {
            OnResult(false);
        } else {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    OnResult(true);
                } else {
                    OnResult(false);
                }
            } else {
                OnResult(false);
            }
        }
    }

    /**
     * Implemented natively via JNI; its library must be loaded before this is called, or
     * UnsatisfiedLinkError is thrown.
     */
    public static native void OnResult(boolean result);

    public static native void OnIsAboveMarshmallow(boolean result);

    public static native void OnIsPermissionGranted(boolean isGranted);

    public static native void OnShouldShowRequestPermissionRationale(boolean isGranted);

}
