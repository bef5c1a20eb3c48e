package com.zalvovan.signinwithapple

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

/**
 * Apple SignIn log sender
 */
internal object SiwaLog {

    // platform log id, platform sdk version sender
    private const val LOG_ID_SDK_VERSION = 6

    /**
     * Sends one platform log carrying this kit's name, version and the configured game code under
     * the SDK version log id.
     */
    fun sendNewVersion() {
        val properties = hashMapOf<String, String>(
            "kitName"   to "SignInWithApple",
            "version"   to "4.9.0.1.2",
            "gameCode"  to Configuration.getGameCode()
        )
        LogImpl.getInstance().sendPlatformLog(
            LOG_ID_SDK_VERSION, 1, properties
        )
    }

}
