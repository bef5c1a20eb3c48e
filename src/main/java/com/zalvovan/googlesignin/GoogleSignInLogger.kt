/*
 * Wraps a shared logger for the Google sign-in kit and sends error and warning reports only while
 * the device has a network connection. A private Logger subclass supplies the kit name and tag. It
 * builds its default context map from the configuration and session singletons. The public e and w
 * entry points check connectivity first; when offline they keep only the error code, written as a
 * debug line. d and i pass straight through, and the error-code constants are meant to be passed
 * as errorCode.
 */
package com.zalvovan.googlesignin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils

import kotlin.jvm.JvmStatic

object GoogleSignInLogger {
    private const val KIT_NAME = "GoogleSignIn"
    private const val LOGGER_TAG = "GoogleSignIn"

    private object BaseLogger : Logger(
        LOGGER_TAG,
        LogContext(
            kitName = KIT_NAME,
            kitVersion = "4.9.0.2.1"
        )
    ) {
        /**
         * Returns true only when the active network reports one of the listed transports. A
         * missing application context, no active network, null capabilities or any thrown
         * exception all yield false.
         */
        fun isNetworkConnected(): Boolean {
            val ctx: Context = ActivityManager.getInstance().applicationContext ?: return false

            try {
                val cmgr = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // From API 23 (M) the capability check is used; older releases fall back to the
                // NetworkInfo connected flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cmgr.activeNetwork?.let { network ->
                        cmgr.getNetworkCapabilities(network)?.let { nwc ->
                            listOf(
                                NetworkCapabilities.TRANSPORT_WIFI,
                                NetworkCapabilities.TRANSPORT_CELLULAR,
                                NetworkCapabilities.TRANSPORT_ETHERNET,
                                NetworkCapabilities.TRANSPORT_BLUETOOTH,
                                NetworkCapabilities.TRANSPORT_VPN
                            ).forEach {
                                if (nwc.hasTransport(it)) {
                                    // This is a non-local return, so it leaves isNetworkConnected
                                    // straight from inside both let blocks and the forEach.
                                    return true
                                }
                            }
                        }
                    }
                } else {
                    val ni = cmgr.activeNetworkInfo
                    return ni?.let { it.isConnected } ?: false
                }
            } catch (e: Exception) {
                // treated as disconnected
            }

            return false
        }

        override fun makeDefaultContext(): HashMap<String, Any?> {
            val config = ConfigurationImpl.getInstance()
            val session = SessionImpl.getInstance()
            // A null zone becomes an empty string, "real" maps to "prod" and "dev" maps to
            // "cp-dev"; any other value passes through unchanged, so "qa" stays "qa".
            val zone = (config.zone ?: "").let {
                when (it) {
                    "real" -> "prod"
                    "dev" -> "cp-dev"
                    else -> it
                }
            }

            // Every key goes through LogConst.contextKey so it uses the logger's key format, and
            // values may be null.
            return hashMapOf(
                LogConst.contextKey("playerId") to session.playerID,
                LogConst.contextKey("worldId") to session.world,
                LogConst.contextKey("region") to session.region,
                LogConst.contextKey("zone") to zone,
                LogConst.contextKey("language") to config.language,
                LogConst.contextKey("joinedCountryCode") to session.joinedCountryCode,
                LogConst.contextKey("countryCode") to session.countryCode,

                LogConst.contextKey("gameCode") to config.gameCode,
                // ANDROID_ID
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
            )
        }
    }

    @JvmStatic
    fun e(message: String, errorCode: String, extra: HashMap<String, Any>? = null) {
        // Offline, the message and extra are dropped. For example, e("timeout",
        // ERROR_VALIDATE_RESPONSE) logs only "[Network disconnection]
        // GOOGLE_SIGN_IN_VALIDATE_RESPONSE_ERROR" at debug level.
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.e(message, errorCode, extra)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun w(message: String, errorCode: String, extra: HashMap<String, Any>? = null) {
        // This uses the same connectivity gate as e, so offline warnings also shrink to a debug
        // line with the code.
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.w(message, errorCode, extra)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun d(message: String) {
        BaseLogger.d(message)
    }

    @JvmStatic
    fun i(message: String) {
        BaseLogger.i(message)
    }

    /**
     * These codes are passed as errorCode to e and w.
     */
    const val WARNING_JSON_PARSING = "GOOGLE_SIGN_IN_JSON_PARSING_WARNING"
    const val ERROR_VALIDATE_RESPONSE = "GOOGLE_SIGN_IN_VALIDATE_RESPONSE_ERROR"
    const val WARNING_GET_GOOGLE_USER = "GOOGLE_SIGN_IN_GET_GOOGLE_USER_WARNING"
}
