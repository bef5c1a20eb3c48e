/*
 * When the alarm's broadcast arrives, builds a notification titled with the app's label, showing
 * the message extra, and posts it on a channel named after the app. The id extra names both the
 * posted notification and its tap PendingIntent, so cancelLocalNotification's
 * NotificationManager.cancel(id) reaches the same one. Touching it opens the launch activity with
 * all of the broadcast's extras copied in.
 */
package com.zalvovan.pushnotification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zalvovan.enngb.R

/**
 * Posts a local notification when its alarm goes off (declared in the manifest). Touching it opens
 * the game with the payload's values as extras.
 */
class LocalPushNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the id extra reads as 0.
        val id = intent.getIntExtra(LocalPushNotification.EXTRA_ID, 0)
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        // The channel id comes from the label; a label "Game" gives "Game_LocalPushChannel".
        val channel = appName + "_LocalPushChannel"
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(channel, appName, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.push_icon)
            .setContentTitle(appName)
            .setContentText(intent.getStringExtra(LocalPushNotification.EXTRA_MESSAGE))
            .setAutoCancel(true)
        // With no launch intent, the notification is posted with no tap action.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // The id as request code keeps each notification's PendingIntent apart, so
            // FLAG_UPDATE_CURRENT does not overwrite another one's extras.
            builder.setContentIntent(PendingIntent.getActivity(context, id, it.putExtras(intent), PendingIntent.FLAG_UPDATE_CURRENT or LocalPushNotification.IMMUTABLE))
        }
        manager.notify(id, builder.build())
    }
}
