package com.evrivel.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's side of the native methods of UxNetworkEventManager (stand-in, see EngineNatives). */
@Implements(className = "com.zalvovan.enngb.UxNetworkEventManager", isInAndroidSdk = false)
public class ShadowUxNetworkEventManager {

    @Implementation
    protected static void OnNetworkChanged(int a_type) {
        EngineNatives.call("OnNetworkChanged", a_type);
    }

    @Implementation
    protected static void OnAirplaneChanged(int a_mode) {
        EngineNatives.call("OnAirplaneChanged", a_mode);
    }
}
