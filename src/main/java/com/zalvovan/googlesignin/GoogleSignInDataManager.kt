/*
 * Stores a version string in a private preferences file. getVersion returns "1.0.0" when nothing
 * has been saved. setVersion writes through apply, so the disk write is asynchronous while the
 * in-memory value updates at once.
 */
package com.zalvovan.googlesignin

import android.content.Context
import android.content.SharedPreferences

internal class GoogleSignInDataManager {
    private val SETTING_FILENAME = "ZalvovanS.GoogleSignIn"
    private val KEY_VERSION = "ZalvovanS.GoogleSignInVersion"

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
    }

    fun setVersion(context: Context, version: String) {
        getSharedPreferences(context).edit().putString(KEY_VERSION, version).apply()
    }

    fun getVersion(context: Context): String {
        return getSharedPreferences(context).getString(KEY_VERSION, "1.0.0") ?: "1.0.0"
    }
}
