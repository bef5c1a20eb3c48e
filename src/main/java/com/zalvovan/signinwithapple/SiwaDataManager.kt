/*
 * Wraps persistent storage for the sign-in channel. The SDK version and authorization code live in
 * a private SharedPreferences file, while the connected channel ID and token go through
 * ChannelDataManager under the channel name. For the two preference-backed values, assigning an
 * empty string removes the key instead of storing it.
 */
package com.zalvovan.signinwithapple

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.storage.ChannelDataManager

internal class SiwaDataManager(private val context: Context) {
    companion object {
        const val PREF_FILE_NAME = "ZalvovanS.SignInWithApple"
        private const val KEY_AUTH_CODE = "ZalvovanS.SignInWithAppleAuthCode"
        private const val KEY_VERSION = "ZalvovanS.SignInWithAppleVersion"
    }

    private val preferences: SharedPreferences? =
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Reads "1.0.0" when absent, which differs from the current VERSION, so the first check counts
     * as a new version.
     */
    var sdkVersion: String
        get() = get(KEY_VERSION, "1.0.0")
        set(version) {
            if (version.isEmpty()) {
                remove(KEY_VERSION)
            } else {
                put(KEY_VERSION, version)
            }
        }

    var connectedChannelID: String
        get() = ChannelDataManager.getConnectedChannelID(context, SignInWithAppleImpl.CHANNEL_NAME).orEmpty()
        set(playerID) {
            ChannelDataManager.setConnectedChannelID(context, SignInWithAppleImpl.CHANNEL_NAME, playerID)
        }

    var channelToken: String
        get() = ChannelDataManager.getChannelToken(context, SignInWithAppleImpl.CHANNEL_NAME).orEmpty()
        set(accessToken) {
            ChannelDataManager.setChannelToken(context, SignInWithAppleImpl.CHANNEL_NAME, accessToken)
        }

    var authCode: String
        get() = get(KEY_AUTH_CODE, "")
        set(authCode) {
            if (authCode.isEmpty()) {
                remove(KEY_AUTH_CODE)
            } else {
                put(KEY_AUTH_CODE, authCode)
            }
        }

    fun get(key: String, defValue: String): String {
        // Reads from the full preference map and stringifies the value. A missing key or missing
        // preferences yields defValue.
        return preferences?.all?.get(key)?.toString() ?: defValue
    }

    fun put(key: String, value: String) {
        // apply writes asynchronously, and a null preferences object makes this call do nothing.
        preferences?.edit()?.putString(key, value)?.apply()
    }

    fun remove(key: String) {
        preferences?.edit()?.remove(key)?.apply()
    }
}
