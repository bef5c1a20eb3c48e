/*
 * Reads and writes which system bars a window shows through its decor view's visibility flags, as
 * a pair (status bar shown, navigation bar shown); a write keeps every other flag as it was.
 */
package com.zalvovan.emailauth

import android.view.View
import android.view.Window

/** The system bars of a window: (status bar shown, navigation bar shown). */
object EmailAuthUtil {
    @Suppress("DEPRECATION")
    fun getSystemBarsVisibility(window: Window): Pair<Boolean, Boolean> {
        val flags = window.decorView.systemUiVisibility
        return Pair(flags and View.SYSTEM_UI_FLAG_FULLSCREEN == 0, flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0)
    }

    @Suppress("DEPRECATION")
    fun setSystemBarsVisibility(window: Window?, visibility: Pair<Boolean, Boolean>) {
        val decorView = window?.decorView ?: return
        // Clearing all three flags first means a shown bar loses its hide flag. With (true,
        // false), the result is HIDE_NAVIGATION plus IMMERSIVE_STICKY, and no FULLSCREEN flag.
        var flags = decorView.systemUiVisibility and
                (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY).inv()
        if (!visibility.first) flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
        if (!visibility.second) flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        if (!visibility.first || !visibility.second) flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = flags
    }
}
