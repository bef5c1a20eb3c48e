/*
 * Sends one platform log holding the kit name, version and game code, and passes SDK_VERSION (6)
 * and the constant 1 as the first two arguments to sendPlatformLog.
 */
package com.zalvovan.googlesignin

import com.zalvovan.core.LogImpl

import java.util.HashMap

internal class GoogleSignInLog {
    private val SDK_VERSION: Int = 6

    fun sendNewVersion(kitName: String, version: String, gameCode: String) {
        val contents = HashMap<String, Any>().apply {
            put("kitName", kitName)
            put("version", version)
            put("gameCode", gameCode)
        }
        LogImpl.getInstance()
            .sendPlatformLog(
                SDK_VERSION,
                1,
                contents
            )
    }
}
