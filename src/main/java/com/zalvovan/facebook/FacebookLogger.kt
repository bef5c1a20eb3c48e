/*
 * Wraps a tagged Logger so that error and warning reports are sent only while the device has a
 * network connection; when offline, just the error code goes to the debug log. Each report carries
 * a default context built from the current configuration and session singletons: player, world,
 * region, mapped zone, language, country codes, game code and device id. Debug and info calls pass
 * straight through without the network check.
 */
package com.zalvovan.facebook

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

internal object FacebookLogger {
    private const val KIT_NAME = "Facebook"
    private const val LOGGER_TAG = "Facebook"

    /**
     * Error-code constants that callers pass as errorCode to e and w.
     */
    const val ERROR_LOGIN = "FACEBOOK_LOGIN_ERROR"
    const val ERROR_GRAPH_RESPONSE = "FACEBOOK_GRAPH_RESPONSE_ERROR"
    const val WARNING_JSON_PARSING = "FACEBOOK_JSON_PARSING_WARNING"
    const val WARNING_TOKEN_REFRESH = "FACEBOOK_TOKEN_REFRESH_WARNING"

    @JvmStatic
    fun e(message: String, errorCode: String, extra: HashMap<String, Any>? = null) {
        // Connectivity is checked again on every call, and when offline the message and extra map
        // are dropped: e(msg, ERROR_LOGIN) logs only "[Network disconnection]
        // FACEBOOK_LOGIN_ERROR" at debug level.
        if (BaseLogger.isNetworkConnected) {
            BaseLogger.e(message, errorCode, extra)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun w(message: String, errorCode: String, extra: HashMap<String, Any>? = null) {
        if (BaseLogger.isNetworkConnected) {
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

    private object BaseLogger : Logger(LOGGER_TAG, LogContext(KIT_NAME, "4.9.0.1.1")) {
        /**
         * Reads the configuration and session singletons when called, so the values reflect their
         * state at that moment.
         */
        override fun makeDefaultContext(): HashMap<String, Any> {
            val configuration = ConfigurationImpl.getInstance()
            var zone = configuration.zone
            // Zone names are mapped "real" to "prod" and "dev" to "cp-dev"; any other value is
            // kept, and null becomes an empty string.
            if (zone == "real") {
                zone = "prod"
            } else if (zone == "dev") {
                zone = "cp-dev"
            }
            zone = zone ?: ""
            val session = SessionImpl.getInstance()
            return hashMapOf<String, Any>(
                LogConst.contextKey("playerId") to session.playerID,
                LogConst.contextKey("worldId") to session.world,
                LogConst.contextKey("region") to session.region,
                LogConst.contextKey("zone") to zone,
                LogConst.contextKey("language") to configuration.language,
                LogConst.contextKey("joinedCountryCode") to session.joinedCountryCode,
                LogConst.contextKey("countryCode") to session.countryCode,
                LogConst.contextKey("gameCode") to configuration.gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
            )
        }

        val isNetworkConnected: Boolean
            get() {
                // A null application context, or any exception while querying the connectivity
                // service, yields false.
                ActivityManager.getInstance().applicationContext?.let {
                    try {
                        val connectivityManager = it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        // From API 23 the active network's capabilities are checked, and any one
                        // of the five listed transports is enough to return true; a null active
                        // network or null capabilities falls through to false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                            intArrayOf(
                                NetworkCapabilities.TRANSPORT_CELLULAR,
                                NetworkCapabilities.TRANSPORT_WIFI,
                                NetworkCapabilities.TRANSPORT_BLUETOOTH,
                                NetworkCapabilities.TRANSPORT_ETHERNET,
                                NetworkCapabilities.TRANSPORT_VPN
                            ).forEach {
                                if (networkCapabilities?.hasTransport(it) == true) return true
                            }
                        } else {
                            // Below API 23 the deprecated NetworkInfo connection flag is used, and
                            // a null value counts as disconnected.
                            @Suppress("DEPRECATION")
                            return connectivityManager.activeNetworkInfo?.isConnected ?: false
                        }
                    } catch (_: Exception) {
                    }
                }
                return false
            }
    }
}
