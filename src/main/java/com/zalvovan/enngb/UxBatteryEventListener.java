/*
 * Reports battery changes to native code: Init, called with an Activity, creates and registers one
 * listener on the UI thread. Each battery-changed broadcast then updates the shared static status
 * and percentage and passes both to OnBatteryChanged.
 */
package com.zalvovan.enngb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class UxBatteryEventListener extends BroadcastReceiver {
    // external
    public static native void OnBatteryChanged(int a_status, float a_ratio);

    /**
     * Last reported status and percentage, overwritten on every broadcast; they hold these
     * starting values until the first broadcast arrives.
     */
    public static int ms_status = 1;
    public static float ms_ratio = 0;

    /**
     * Holds the listener created by Init; each call to Init replaces it.
     */
    private static UxBatteryEventListener ms_listener;

    private Context m_context;

    //----------------------------------------------------------------------------------------------
    public UxBatteryEventListener(Context a_context) {
        m_context = a_context;
    }

    //----------------------------------------------------------------------------------------------
    public void Register() {
        IntentFilter t_filter = new IntentFilter();
        t_filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        m_context.registerReceiver(this, t_filter);
    }

    public void Unregister() {
        m_context.unregisterReceiver(this);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context a_context, Intent a_intent) {
        // Only battery-changed broadcasts are handled, because that is the only action the filter
        // in Register adds.
        if ( a_intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED) == true ) {
            int t_level = a_intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int t_scale = a_intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            ms_status = a_intent.getIntExtra(BatteryManager.EXTRA_STATUS, 100);
            // The percentage is computed in integer arithmetic before widening to float, so it is
            // truncated: level 3 on scale 7 gives 300 / 7 = 42, stored as 42.0.
            ms_ratio = (t_level * 100) / t_scale;
            OnBatteryChanged(ms_status, ms_ratio);
        }
    }

    //----------------------------------------------------------------------------------------------
    public static void Init(final Context a_context) {
        // The context must be an Activity, or this cast throws; registration is posted to its UI
        // thread.
        Activity t_activity = (Activity) a_context;
        t_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ms_listener = new UxBatteryEventListener(a_context);
                ms_listener.Register();
            }
        });
    }
}
