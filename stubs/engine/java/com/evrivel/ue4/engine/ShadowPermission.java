/*
 * Results reach no engine: each becomes one text line, printed and kept by EngineNatives.
 */
package com.evrivel.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's side of the native methods of Permission (stand-in, see EngineNatives). */
@Implements(className = "com.zalvovan.enngb.Permission", isInAndroidSdk = false)
public class ShadowPermission {

    @Implementation
    protected static void OnResult(boolean result) {
        EngineNatives.call("OnResult", result);
    }

    @Implementation
    protected static void OnIsAboveMarshmallow(boolean result) {
        EngineNatives.call("OnIsAboveMarshmallow", result);
    }

    @Implementation
    protected static void OnIsPermissionGranted(boolean isGranted) {
        EngineNatives.call("OnIsPermissionGranted", isGranted);
    }

    @Implementation
    protected static void OnShouldShowRequestPermissionRationale(boolean isGranted) {
        EngineNatives.call("OnShouldShowRequestPermissionRationale", isGranted);
    }
}
