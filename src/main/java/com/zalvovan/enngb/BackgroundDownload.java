/*
 * Drives a file download run by a bound DownloadService and reports its progress either to native
 * code or through a system notification, depending on whether the activity has focus. Create must
 * be called first to store the Activity. The static StartDownload stores the base URL and sandbox
 * path, builds the single instance and binds the service on the UI thread. Once connected, the
 * service gets the callback, URL and path, starts downloading, and NotificationCancelService is
 * started. Callbacks throttle progress reports; on finish a result notification is posted if in
 * background, the service is unbound and native callbacks run on the UI thread.
 */
package com.zalvovan.enngb;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.enngb.DownloadFileStatus.Status;

public class BackgroundDownload {
    static String TAG = "NEO-BackgroundDownload";
    /**
     * The current download, set by StartDownload and cleared when the download finishes or the
     * service disconnects; OnResume and OnPause refresh it only while it is non-null.
     */
    static BackgroundDownload instance;
    /**
     * manager, builder and style are lazily built caches shared by every notification method,
     * reset to null at the start and end of each download so the next one rebuilds them.
     */
    static NotificationManagerCompat manager;
    static NotificationCompat.Builder builder;
    static NotificationCompat.BigTextStyle style;
    static int PushID = 10000;
    /**
     * A separate id from PushID, so FakeNotification never replaces or cancels the progress
     * notification.
     */
    static int FakeNotiID = PushID + 1;
    
    static Activity ms_context;
    static String ms_baseUrl;
    static String ms_sandboxPath;
    /**
     * True sends progress to the native onProgressUpdate; false sends it to the notification
     * instead.
     */
    static boolean hasActivityFocus = true;
    static String downloadCompleteMsg = "Download Complete.";
    static String downloadFailMsg = "Download Failed.";
    static String downloadNetworkErrorMsg = "Download Failed. Network Changed";
    /**
     * "[Value]" is replaced by the formatted percentage in ProgressUpdate, so text passed to
     * SetMessages needs that token to show the number.
     */
    static String downloadProgressMsg = "[Value] Download in progress.";

    long lastDownloadedSize = 0;
    long lastTotalSize = 0;
    long lastTimeNotified = 0;
    /**
     * Minimum gap in milliseconds between two progress reports from the service callback.
     */
    static int NotifyInterval = 100; // 0.1 sec
    
    public native static void onProgressUpdate(long lastDownloadedSize);
    public native static void onDownloadFinished();
    
    public static void Create(Context context)
    {
        Log.i(TAG, "Create");
        // The cast throws ClassCastException unless context is an Activity; every other method
        // depends on this stored activity.
        BackgroundDownload.ms_context = (Activity)context;
    }
    
    private static void _RunOnUiThread(Runnable runnable)
    {
        if(ms_context == null) {
            return;
        }
        ms_context.runOnUiThread(runnable);
    }

    static NotificationManagerCompat GetNotificationManager()
    {
        if(ms_context == null) {
            return null;
        }
        if(manager == null) {
            manager = NotificationManagerCompat.from(ms_context);
        }
        return manager;
    }

    static NotificationCompat.Builder GetNotificationBuilder()
    {
        if(ms_context == null) {
            return null;
        }
        NotificationManager notificationManager = (NotificationManager)ms_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Built once per download: creates the channel, icon, title and a tap intent that opens
        // the game activity.
        if(builder == null) {
            String appName = ms_context.getApplicationInfo().loadLabel(ms_context.getPackageManager()).toString();
            String nameOfChannel = appName+"_DownloadNotifyChannel";

            // Channels only exist from Android O; the channel id is the app label plus a suffix.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel chan = new NotificationChannel(nameOfChannel, appName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(chan);
            }
            
            builder = new NotificationCompat.Builder(ms_context, nameOfChannel);
            builder.setSmallIcon(R.drawable.push_icon);
            builder.setContentTitle(appName);
            
            Intent resultIntent = new Intent(ms_context, com.evrivel.ue4.GameActivity.class);
            
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                    ms_context,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );
            builder.setContentIntent(resultPendingIntent);
        }        
        return builder;
    }

    static NotificationCompat.BigTextStyle GetNotificationStyle()
    {
        if(style == null) {
            style = new NotificationCompat.BigTextStyle();
        }
        return style;
    }
    
    public static void FakeNotification()
    {
        NotificationCompat.Builder builder = GetNotificationBuilder();
        NotificationManagerCompat manager = GetNotificationManager();
        if(builder == null || manager == null) {
            return;
        }
        // The cached builder keeps this minimal priority and non-ongoing flag until another call
        // sets them again.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setOngoing(false);
        manager.notify(FakeNotiID, builder.build());
        manager.cancel(FakeNotiID);
    }
    
    private void ProgressUpdate(final long lastDownloadedSize, final long lastTotalSize)
    {
        // Nothing is reported until the service has given a nonzero total size.
        if(lastTotalSize == 0) {
            return;
        }
        if(hasActivityFocus == true) {
            _RunOnUiThread(new Runnable() {
                public void run() {
                    // Reads the field when the runnable runs, so it reports the newest size stored
                    // by then.
                    onProgressUpdate(BackgroundDownload.this.lastDownloadedSize);
                }
            });
            return;
        }
        NotificationCompat.Builder builder = GetNotificationBuilder();
        NotificationManagerCompat manager = GetNotificationManager();
        if(builder == null || manager == null) {
            return;
        }           

            // Sizes are divided by 1000 so they fit the int progress range, e.g. 2,500,000,000
            // bytes becomes 2,500,000.
            int kbTotal = (int) (lastTotalSize / 1000);
            int kbReceived = (int) (lastDownloadedSize / 1000);
            builder.setProgress(kbTotal, kbReceived, false);
            
            // Example: 450 of 1000 kb gives 0.45, plus 0.01 is 0.46, shown as "46.00%"; a total
            // under 1000 bytes makes kbTotal 0 and shows 100.00% after the clamp.
            float value = (kbTotal == 0) ? 1.0f : ((float) kbReceived / kbTotal);
            value += 0.01f;
            if(value > 1) value = 1;
            float percent = (value * 100.0f);
            
    		String msg = String.format("%3.2f%%", percent);
            msg = downloadProgressMsg.replace("[Value]", msg);
            
            // show on notification.
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            
            builder.setContentText(msg);
            builder.setStyle(GetNotificationStyle().bigText(msg));
            // Only the first update alerts, and ongoing keeps the progress notification from being
            // swiped away while it runs.
            builder.setOnlyAlertOnce(true);
            
            builder.setOngoing(true);
            manager.notify(PushID, builder.build());	            
    }
    
    public void StartDownload()
    {
        // Clears counters and cached notification objects so a new download starts with a fresh
        // builder.
        lastDownloadedSize = 0;
        lastTotalSize = 0;
        lastTimeNotified = 0;
        manager = null;
        builder = null;
        style = null;
                    
        // Binding runs on the UI thread; if Create was never called, _RunOnUiThread drops the
        // runnable and nothing starts.
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Log.i(TAG, "AOS Foreground Download StartDownload Sandbox Path : " + ms_sandboxPath);
            	Log.i(TAG, "AOS Foreground Download StartDownload base url : " + ms_baseUrl);
            	
                Intent intent = new Intent(ms_context, DownloadService.class);
                ms_context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        });
    }
    
    
    DownloadService mService;
    boolean mBound;
    /**
     * The service must be a local one whose binder is a DownloadService.LocalBinder, or the cast
     * in onServiceConnected throws.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Bound to DownloadService; take the service instance from the binder
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            mService = binder.getService();
            // The callback, URL and path are all given to the service before startDownload is
            // called.
            mService.registerCallback(mCallback);
            mService.SetDownloadBaseUrl(ms_baseUrl);
            mService.SetLocalPath(ms_sandboxPath);
            mService.startDownload();
            mBound = true;
 
            NotificationCancelService.runByApplication = true;
            
            Intent intent = new Intent(ms_context, NotificationCancelService.class);
            mService.startService(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A disconnect is routed through the normal finish path as an unknown error.
            if(mCallback != null) {
                mCallback.onDownloadFinished(Status.ErrorUnknown);
            }
            mBound = false;
            instance = null;
        }
    };
    
    private DownloadService.ICallback mCallback = new DownloadService.ICallback() {
        public void onProgressUpdate(long lastDownloadedSize, long lastTotalSize) {
            BackgroundDownload.this.lastDownloadedSize = lastDownloadedSize;
            BackgroundDownload.this.lastTotalSize = lastTotalSize;

            long now = System.currentTimeMillis();
            // A clock that moved backwards would leave lastTimeNotified in the future; zeroing it
            // lets the next check pass at once.
            if(BackgroundDownload.this.lastTimeNotified > now) {
                // lastTimeNotified is ahead of the clock; reset it
                BackgroundDownload.this.lastTimeNotified = 0;
            }              

            // Sizes are stored even when skipped, so Refresh shows the latest values. With
            // interval 100, events at 1000, 1050 and 1101 ms report at 1000 and 1101 only.
            if(now - BackgroundDownload.this.lastTimeNotified > NotifyInterval){
                BackgroundDownload.this.lastTimeNotified = now;
                ProgressUpdate(lastDownloadedSize, lastTotalSize);
            }
        };
        
        public void onDownloadFinished(Status lastError) {
            Log.i(TAG, "onDownloadFinished lastError: "+lastError);
            try
            {
                // In background the progress notification is replaced by a result message:
                // Complete gives the complete text, ErrorNetworkError the network text, and any
                // other status, DownloadComplete included, the failure text.
                if(!hasActivityFocus)
                {
                    CancelNotification();

                    String msg = downloadFailMsg;
                    if (lastError == Status.Complete) {
                        msg = downloadCompleteMsg;
                    } else if (lastError == Status.ErrorNetworkError) {
                        msg = downloadNetworkErrorMsg;
                    }

                    NotificationCompat.Builder builder = GetNotificationBuilder();
                    NotificationManagerCompat manager = GetNotificationManager();

                    if (builder != null && manager != null) {
                        // The final notification may alert again, drops the progress bar and can
                        // be dismissed by the user.
                        builder.setOnlyAlertOnce(false);
                        builder.setOngoing(false);
                        builder.setProgress(0, 0, false);
                        builder.setContentText(msg);
                        builder.setStyle(GetNotificationStyle().bigText(msg));

                        manager.notify(PushID, builder.build());
                    }
                }
                mService.stopService(new Intent(ms_context, NotificationCancelService.class));
                ms_context.unbindService(mConnection);
                mBound = false;

                // Caches are cleared after posting; the already built notification stays visible.
                manager = null;
                builder = null;
                style = null;

                // invoke callback in main thread
                _RunOnUiThread(new Runnable() {
                    public void run() {
                        // The last stored size is reported before the finish call, both on the UI
                        // thread in that order.
                        BackgroundDownload.onProgressUpdate(lastDownloadedSize);
                        BackgroundDownload.onDownloadFinished();
                    }
                });
            } catch (final Exception ex)
            {
                // Errors are only logged; finally clears instance in every case so OnResume and
                // OnPause stop refreshing it.
                Log.e(TAG, "onDownloadFinished throws exception : " + ex.getMessage());
            } finally
            {
                instance = null;
            }

        }        
    };
    
    /**
     * Argument order is complete, fail, progress, network error; the new texts are read at the
     * next progress or finish report.
     */
    public static void SetMessages(String completeMsg, String faileMsg, String progressMsg, String networkErrorMsg) {
        downloadCompleteMsg = completeMsg;
        downloadFailMsg = faileMsg;
        downloadProgressMsg = progressMsg;
        downloadNetworkErrorMsg = networkErrorMsg;
    }
    
    public static void StartDownload(String baseUrl, String sandboxPath)
    {
         Log.i(TAG, "AOS Foreground Download StartDownload Start");
            
        ms_sandboxPath = sandboxPath;
        ms_baseUrl = baseUrl;
        // Each call creates a new instance and overwrites the previous reference.
        instance = new BackgroundDownload();
        instance.StartDownload();            
        Log.i(TAG, "AOS Foreground Download StartDownload End");
    }
    
    public void Refresh()
    {
        // Reports only between service connection and finish, when mBound is true.
        if(!mBound)
        {
            return;
        }
        
        ProgressUpdate(lastDownloadedSize, lastTotalSize);
    }
    
    public static void OnResume() 
    {
        Log.i(TAG, "BackgroundDownload OnResume");
            hasActivityFocus = true;  
            // Back in foreground, progress goes to native code, so the progress notification is
            // removed.
            CancelNotification();
        if(instance != null) 
        {
            instance.Refresh();
        }
    }
    
    public static void OnPause() 
    {
        Log.i(TAG, "BackgroundDownload onPause");
            hasActivityFocus = false;
        if(instance != null) 
        {
            // Refreshing right away posts the notification with the current numbers instead of
            // waiting for the next service event.
            instance.Refresh();
        }
    }
    
    public static void CancelNotification()
    {
        NotificationManagerCompat manager = GetNotificationManager();
        if(manager != null) 
        {
            manager.cancel(PushID);
        }
    }

    public static void ActionIgnoreBatteryOptimizationSettings()
    {
        // The battery optimization setting exists from Android M; on older versions this does
        // nothing and IsIgnoringBatteryOptimizations reports true.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if(ms_context == null) {
            return;
        }

        Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        ms_context.startActivity(i);
    }

    public static boolean IsIgnoringBatteryOptimizations()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Without a stored activity this reports false.
        if(ms_context == null) {
            return false;
        }

        PowerManager powerManager = (PowerManager)ms_context.getSystemService(Activity.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(ms_context.getPackageName());
    }
}
