package com.zalvovan.enngb;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

/**
 * Runs beside a BackgroundDownload download and cancels its notifications when the game's task
 * goes away, so that no progress notification outlives the download. BackgroundDownload sets
 * runByApplication before it starts this service and stops it when the download ends.
 */
public class NotificationCancelService extends Service {
    static String TAG = "NEO-NotificationCancelService";
    /**
     * Static, so it is false again in a new process. That is how a restart by the system is told
     * apart from a start by BackgroundDownload.
     */
    public static boolean runByApplication = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand runByApplication: " + runByApplication);
        // Restarted by the system after the game's process died: the download is gone with it.
        if (!runByApplication) {
            CancelNotifications();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Sticky, so the system restarts the service if it is killed. That restart lands in the
        // branch above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved");
        // Cancel first, because the game's process and its download may end with the task.
        CancelNotifications();
        runByApplication = false;
        stopSelf();
    }

    void CancelNotifications() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.cancel(BackgroundDownload.PushID);
        manager.cancel(BackgroundDownload.FakeNotiID);
    }
}
