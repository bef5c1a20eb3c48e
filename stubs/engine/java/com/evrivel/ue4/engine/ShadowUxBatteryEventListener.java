package com.evrivel.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** The engine's side of the native methods of UxBatteryEventListener (stand-in, see EngineNatives). */
@Implements(className = "com.zalvovan.enngb.UxBatteryEventListener", isInAndroidSdk = false)
public class ShadowUxBatteryEventListener extends ShadowBroadcastReceiver {

    @Implementation
    protected static void OnBatteryChanged(int a_status, float a_ratio) {
        EngineNatives.call("OnBatteryChanged", a_status, a_ratio);
    }
}
