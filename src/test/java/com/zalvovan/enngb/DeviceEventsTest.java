/*
 * Builds GameActivity under Robolectric, starts the network and airplane listener or the battery
 * listener, then sends system broadcasts and checks the exact list of engine calls they produce.
 * Each test idles the main looper after Init and after its broadcasts, because delivery to
 * receivers happens on that looper. EngineNatives is cleared before the activity is built, so the
 * list holds no calls left over from an earlier test.
 */
package com.zalvovan.enngb;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The system's network, airplane-mode and battery broadcasts, as the engine receives them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
    private GameActivity activity;

    @Before
    public void startEngine() {
        EngineNatives.clear();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void networkAndAirplaneChangesReachTheEngine() {
        UxNetworkEventManager.Init(activity);
        // Runs whatever Init posted to the main looper before the first broadcast is sent.
        ShadowLooper.idleMainLooper();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Wi-Fi connected, so this first broadcast should reach the engine as OnNetworkChanged(1).
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // airplane mode goes on: the setting, its broadcast, then the lost connection
        // (Android keeps this setting in Settings.Global and reads System's name from there; Robolectric keeps the two apart)
        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        // These three broadcasts are queued and delivered in send order by the one idle below, and
        // the assertion depends on that order: network 1, airplane 1, then -1 for no connectivity.
        activity.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("OnNetworkChanged(1)", "OnAirplaneChanged(1)", "OnNetworkChanged(-1)"), EngineNatives.calls());
    }

    @Test
    public void batteryChangesReachTheEngine() {
        UxBatteryEventListener.Init(activity);
        ShadowLooper.idleMainLooper();
        // Sent sticky, so a receiver registered for it also gets it. Status charging is
        // BatteryManager's value 2. With scale 100, the raw level and a percentage would agree, so
        // either reading gives 57.0.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("OnBatteryChanged(2, 57.0)"), EngineNatives.calls());
    }
}
