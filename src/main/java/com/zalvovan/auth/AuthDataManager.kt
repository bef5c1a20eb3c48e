package com.zalvovan.auth

import android.content.Context

/**
 * The values that the auth server gives with a sign-in, kept on the device. Listeners hear which
 * keys changed, their new values, and all values.
 */
object AuthDataManager {
    private const val SETTING_FILENAME = "ZalvovanS.Auth"
    private val listeners = mutableListOf<(Set<String>, Map<String, *>, Map<String, *>) -> Unit>()

    @JvmStatic
    fun addListener(listener: (Set<String>, Map<String, *>, Map<String, *>) -> Unit) {
        // There is no removal; listeners stay for the life of the process.
        synchronized(listeners) { listeners.add(listener) }
    }

    @JvmStatic
    fun getString(context: Context, key: String): String? =
        context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).getString(key, null)

    /** Stores the values as text and tells the listeners about the keys whose value changed. */
    @JvmStatic
    fun update(context: Context, values: Map<String, Any?>) {
        val preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
        // Compared as text: a new value 1 over a stored "1" is no change. A null value removes its
        // key.
        val changed = values.mapValues { it.value?.toString() }.filter { preferences.getString(it.key, null) != it.value }
        // With nothing changed, nothing is written and no listener is called.
        if (changed.isEmpty()) return
        val editor = preferences.edit()
        changed.forEach { (key, value) -> if (value == null) editor.remove(key) else editor.putString(key, value) }
        editor.apply()
        // apply() updates the in-memory values at once, so this already holds the new ones.
        val all = preferences.all
        // Listeners are copied under the lock and called outside it, on the caller's thread, so
        // one may add another listener.
        synchronized(listeners) { listeners.toList() }.forEach { it(changed.keys, changed, all) }
    }
}
