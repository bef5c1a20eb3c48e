package com.evrivel.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's side of the native methods of BackgroundDownload (stand-in, see EngineNatives). */
@Implements(className = "com.zalvovan.enngb.BackgroundDownload", isInAndroidSdk = false)
public class ShadowBackgroundDownload {

    @Implementation
    protected static void onProgressUpdate(long lastDownloadedSize) {
        EngineNatives.call("onProgressUpdate", lastDownloadedSize);
    }

    @Implementation
    protected static void onDownloadFinished() {
        EngineNatives.call("onDownloadFinished");
    }
}
