package com.zalvovan.pushnotification

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.zalvovan.Log

/**
 * Local notifications: each is an alarm that, when it goes off, has LocalPushNotificationReceiver
 * post the payload's message. The id that setLocalNotification gives names both the alarm and the
 * notification.
 */
object LocalPushNotification {
    private const val TAG = "LocalPushNotification"
    private const val SETTING_FILENAME = "ZalvovanS.LocalPushNotification"
    private const val KEY_LAST_ID = "lastId"
    internal const val EXTRA_ID = "localPushId"
    internal const val EXTRA_TYPE = "type"
    internal const val EXTRA_MESSAGE = "message"
    internal const val EXTRA_EXTRAS = "extras"
    /**
     * FLAG_IMMUTABLE exists only from API 23. Below that no flag is added, and the PendingIntents
     * stay mutable.
     */
    internal val IMMUTABLE = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

    /**
     * @param seconds the delay
     * @param alarmType the AlarmManager type of the alarm: the RTC types count from the wall clock, the others from boot
     * @return the id of the notification, for cancelLocalNotification
     */
    fun setLocalNotification(context: Context, seconds: Int, alarmType: Int, payload: PushNotificationPayload): Int {
        val preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
        // Ids start at 1 and rise by one per call, and they are kept across restarts.
        val id = preferences.getInt(KEY_LAST_ID, 0) + 1
        // apply() updates the in-memory value at once, so a call right after this one still gets
        // the next id.
        preferences.edit().putInt(KEY_LAST_ID, id).apply()
        val intent = intent(context, id).putExtra(EXTRA_TYPE, payload.type).putExtra(EXTRA_MESSAGE, payload.message)
            .putExtra(EXTRA_EXTRAS, payload.extras)
        // The trigger time must be on the clock of the alarm type: wall-clock millis for RTC
        // types, time since boot for the others.
        val now = if (alarmType == AlarmManager.RTC || alarmType == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else SystemClock.elapsedRealtime()
        // Multiplied as Long so long delays do not overflow Int; for example 3600 s gives now +
        // 3,600,000 ms. From API 19, set() is inexact and may fire later.
        alarmManager(context).set(alarmType, now + seconds * 1000L,
            PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or IMMUTABLE))
        Log.d(TAG, "local notification $id in $seconds s")
        return id
    }

    /** Removes the notification's alarm, and the notification if it is showing; false for an unknown id. */
    fun cancelLocalNotification(context: Context, id: Int): Boolean {
        // FLAG_NO_CREATE gives null when no matching PendingIntent exists, so an id never set, or
        // already cancelled, returns false.
        val pending = PendingIntent.getBroadcast(context, id, intent(context, id), PendingIntent.FLAG_NO_CREATE or IMMUTABLE) ?: return false
        alarmManager(context).cancel(pending)
        // Cancelling the PendingIntent as well makes a second cancel of the same id find nothing
        // and return false.
        pending.cancel()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
        return true
    }

    /**
     * Set and cancel match on the request code and this intent. Extras play no part in that match,
     * so only the target class and id matter.
     */
    private fun intent(context: Context, id: Int) = Intent(context, LocalPushNotificationReceiver::class.java).putExtra(EXTRA_ID, id)

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
}
