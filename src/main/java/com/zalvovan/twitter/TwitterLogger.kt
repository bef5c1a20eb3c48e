/*
 * Routes this kit's log calls through a private Logger subclass whose default context attaches
 * session, configuration and device-ID fields to every record. Error and warning calls first probe
 * the active network and, when the probe fails, write only a debug line naming the error code, so
 * the message and extra data are lost. Debug and info calls go straight through without the probe.
 * The probe turns any exception into false, so a missing context or service behaves the same as no
 * network.
 */
package com.zalvovan.twitter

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

object TwitterLogger {

    private const val KIT_NAME = "Twitter"

    private const val LOGGER_TAG = "Twitter"

    /**
     * Error codes for the request-token and access-token steps, passed to e; offline, only the
     * code text is kept.
     */
    const val ERROR_REQUEST_TOKEN = "TWITTER_REQUEST_TOKEN_ERROR"
    const val ERROR_ACCESS_TOKEN = "TWITTER_ACCESS_TOKEN_ERROR"

    /**
     * Warning codes for w, covering the web view response and both token steps.
     */
    const val WARNING_WEBVIEW_RESPONSE = "TWITTER_WEBVIEW_RESPONSE_WARNING"
    const val WARNING_REQUEST_TOKEN = "TWITTER_REQUEST_TOKEN_WARNING"
    const val WARNING_ACCESS_TOKEN = "TWITTER_ACCESS_TOKEN_WARNING"

    /**
     * Singleton logger tagged with the kit name and version string; each makeDefaultContext call
     * reads the current session and configuration values, not cached ones.
     */
    private object BaseLogger: Logger(KIT_NAME, LogContext(KIT_NAME, "4.9.0.2.1")) {

        override fun makeDefaultContext(): HashMap<String, Any?> {
            // map configuration zone names to the log zone names
            var zone = ConfigurationImpl.getInstance().zone
            // Example: zone "real" becomes "prod", "dev" becomes "cp-dev", any other value passes
            // through unchanged, and null becomes the empty string.
            zone = when (zone) {
                "real" -> "prod"
                "dev" -> "cp-dev"
                else -> zone
            } ?: ""
            return hashMapOf<String, Any?>(
                LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
                LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
                LogConst.contextKey("region") to SessionImpl.getInstance().region,
                LogConst.contextKey("zone") to zone,
                LogConst.contextKey("language") to ConfigurationImpl.getInstance().language,
                LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
                LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
                LogConst.contextKey("gameCode") to ConfigurationImpl.getInstance().gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
            )
        }

        /**
         * True only when the active network reports Bluetooth, cellular, Ethernet, VPN or Wi-Fi
         * transport; it does not check that the network actually reaches the internet.
         */
        fun isNetworkConnected(): Boolean {
            var result: Boolean
            val context: Context? = ActivityManager.getInstance().applicationContext
            try {
                // A null context makes this cast of null to a non-null type throw; the catch turns
                // that into false.
                val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // From API 23 the active network's capabilities are checked; older devices use the
                // network-info connected flag.
                result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

                    networkCapabilities?.let {
                        intArrayOf(
                            NetworkCapabilities.TRANSPORT_BLUETOOTH,
                            NetworkCapabilities.TRANSPORT_CELLULAR,
                            NetworkCapabilities.TRANSPORT_ETHERNET,
                            NetworkCapabilities.TRANSPORT_VPN,
                            NetworkCapabilities.TRANSPORT_WIFI
                        ).any {
                            networkCapabilities.hasTransport(it)
                        }
                    } ?: false
                } else {
                    // Fallback for devices below API 23
                    connectivityManager.activeNetworkInfo?.isConnected ?: false
                }
            } catch (e: Exception) {
                result = false
            }
            return result
        }
    }

    @JvmStatic
    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        // Offline, only the error code goes to the debug log, prefixed with the disconnection
        // marker.
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.e(message, errorCode, extra)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.w(message, errorCode, extra)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun d(message: String) {
        // Debug and info are forwarded without the connectivity check.
        BaseLogger.d(message)
    }

    @JvmStatic
    fun i(message: String) {
        BaseLogger.i(message)
    }

}
