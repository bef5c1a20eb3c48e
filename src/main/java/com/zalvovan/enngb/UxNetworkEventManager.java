/*
 * Reports connectivity and airplane-mode changes to native code. Init, called with an Activity,
 * creates and registers one nested receiver on the UI thread. That receiver listens for both
 * actions. For each broadcast it calls OnAirplaneChanged with 0 or 1, or OnNetworkChanged with a
 * network type or -1.
 */
package com.zalvovan.enngb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class UxNetworkEventManager {
    // external
    public static native void OnNetworkChanged(int a_type);
    /**
     * Receives 0 when airplane mode is off and 1 when it is on.
     */
    public static native void OnAirplaneChanged(int a_mode);

    //----------------------------------------------------------------------------------------------
    public static class UxNetworkEventListener extends BroadcastReceiver {
        private Context m_context;

        //------------------------------------------------------------------------------------------
        public UxNetworkEventListener(Context a_context) {
            m_context = a_context;
        }

        //------------------------------------------------------------------------------------------
        public void Register() {
            IntentFilter t_filter = new IntentFilter();
            t_filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Both actions share this one receiver, so onReceive tells them apart by the intent's
            // action.
            t_filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            m_context.registerReceiver(this, t_filter);
        }

        public void Unregister() {
            m_context.unregisterReceiver(this);
        }

        //------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context a_context, Intent a_intent) {
            // 비행기 모드 파악
            if ( a_intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED) == true ) {
                // Airplane mode is read from system settings, with 0 (off) when the setting is
                // absent.
                int t_state = Settings.System.getInt(a_context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
                // Any nonzero setting is reported as 1, so native code only ever sees 0 or 1.
                if ( t_state == 0 ) {
                    OnAirplaneChanged(0);
                } else {
                    OnAirplaneChanged(1);
                }
            }

            // 네트워크 상태 파악
            if ( a_intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) == true ) {
                // A missing extra counts as "connected", so the active network is still checked.
                boolean t_no_connection = a_intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if ( t_no_connection == false ) {
                    // Uses the context given at construction, not the one passed to onReceive.
                    ConnectivityManager t_service = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo t_info = t_service.getActiveNetworkInfo();
                    // -1 means no usable network, whether none is active or the active one is
                    // unavailable.
                    if ( t_info == null || !t_info.isAvailable() ) {
                        OnNetworkChanged(-1);
                    } else {
                        // Passes the NetworkInfo type constant, such as
                        // ConnectivityManager.TYPE_WIFI.
                        OnNetworkChanged(t_info.getType());
                    }
                } else {
                    // When the broadcast itself says there is no connectivity, -1 is sent without
                    // querying the service.
                    OnNetworkChanged(-1);
                }
            }
        }
    }

    /**
     * Holds the receiver created by Init; each call to Init replaces it.
     */
    private static UxNetworkEventListener ms_listener;

    //----------------------------------------------------------------------------------------------
    public static void Init(final Context a_context) {
        // The context must be an Activity, or this cast throws; registration runs on its UI
        // thread.
        Activity t_activity = (Activity) a_context;
        t_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ms_listener = new UxNetworkEventListener(a_context);
                ms_listener.Register();
            }
        });
    }
}
