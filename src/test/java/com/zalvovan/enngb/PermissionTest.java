/*
 * Exercises the Permission bridge under Robolectric. Each call answers the engine through
 * EngineNatives, and the tests compare the recorded calls after idling the main looper. A granted
 * permission is answered without a dialog. A denied one is answered only after the activity
 * receives onRequestPermissionsResult. The SDK checks report the Robolectric device's level.
 */
package com.zalvovan.enngb;

import android.Manifest;
import android.content.pm.PackageManager;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private GameActivity activity;

    @Before
    public void startEngine() {
        // Recorded engine calls are cleared first, so each test's list holds only its own
        // callbacks.
        EngineNatives.clear();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void aGrantedPermissionIsAnsweredAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // This is answered through the OnIsPermissionGranted callback rather than a return value,
        // so it comes first in the recorded calls.
        Permission.IsPermissionGranted(Manifest.permission.CAMERA);
        Permission.Request(activity, Manifest.permission.CAMERA);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("OnIsPermissionGranted(true)", "OnResult(true)"), EngineNatives.calls());
        // No dialog was requested, because the permission was already granted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aDeniedPermissionIsAnsweredAfterTheDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Permission.Request(activity, Manifest.permission.CAMERA);
        ShadowLooper.idleMainLooper();
        PermissionsRequest dialog = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(dialog.requestedPermissions));
        // Nothing reaches the engine while the dialog is open.
        assertEquals(Arrays.asList(), EngineNatives.calls());
        // the user says no, and Android answers the activity
        activity.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The answer comes from the activity's onRequestPermissionsResult, so the engine hears
        // false only after the user's choice.
        assertEquals(Arrays.asList("OnResult(false)"), EngineNatives.calls());
    }

    @Test
    public void isAboveMarshmallowAnswersTrue() {
        Permission.IsAboveMarshmallow();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("OnIsAboveMarshmallow(true)"), EngineNatives.calls());
    }

    @Test
    public void buildSdkVersionIsTheDevices() {
        // The level is returned directly, with no callback, and 35 is the level the Robolectric
        // device runs at here.
        assertEquals(35, Permission.GetBuildSdkVersion());
    }
}
