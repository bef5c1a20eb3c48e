package com.zalvovan.uiview.tos

import android.view.View
import android.view.Window

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The terms kit's helpers: a window's immersive mode, and birth dates as yyyyMMdd. */
object TosUtil {
    private const val DATE_FORMAT = "yyyyMMdd"

    @Suppress("DEPRECATION")
    private const val IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    /** Whether the window hides the system bars (sticky immersive). */
    @Suppress("DEPRECATION")
    fun isImmersiveMode(window: Window): Boolean =
        window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0

    /** Hides the window's system bars as an immersive activity does; false leaves the window as it is. */
    @Suppress("DEPRECATION")
    fun setImmersiveMode(window: Window?, isImmersiveMode: Boolean) {
        // False clears nothing: a window that is already immersive stays so.
        if (window == null || !isImmersiveMode) return
        window.decorView.systemUiVisibility = IMMERSIVE_FLAGS
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device's locale, e.g. the 5th of March of a
     * year gives yyyy0305.
     */
    fun parseDateString(calendar: Calendar): String? =
        SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.time)

    /** The full years from the birth date to today. */
    fun parseAge(birthDate: Calendar): Int {
        val today = Calendar.getInstance()
        var age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR)
        // A birthday not yet reached this year takes one off: born in March, in February fifteen
        // years on the age is 14, in April it is 15.
        if (today.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH) ||
            (today.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH))) {
            age--
        }
        return age
    }

    /** The yyyyMMdd date, null when it is not one. */
    fun parseCalendar(date: String): Calendar? = try {
        // Not lenient, so a 30th of February is refused rather than rolled into March.
        val format = SimpleDateFormat(DATE_FORMAT, Locale.US).apply { isLenient = false }
        Calendar.getInstance().apply { time = format.parse(date)!! }
    } catch (e: ParseException) {
        null
    }
}
