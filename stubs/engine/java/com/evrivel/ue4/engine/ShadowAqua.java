package com.evrivel.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's side of the native methods of Aqua (stand-in, see EngineNatives). */
@Implements(className = "com.zalvovan.enngb.Aqua", isInAndroidSdk = false)
public class ShadowAqua {

    @Implementation
    protected static void OnRun(long nCallback) {
        EngineNatives.call("OnRun", nCallback);
    }
}
