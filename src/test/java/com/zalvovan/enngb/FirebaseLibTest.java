/*
 * Checks that FirebaseLib passes events to analytics with their parameters and the custom user id.
 * Work that FirebaseLib posts to the main looper runs only when the test idles the looper, so the
 * recorded events are read only after that.
 */
package com.zalvovan.enngb;

import android.app.Activity;

import com.evrivel.ue4.GameActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FirebaseLibTest {
    @Test
    public void eventsAreLoggedWithTheirParametersAndUserId() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // the engine's thread initializes; an event sent on the UI thread before the posted setup
        // has run is dropped
        Thread game = new Thread(() -> FirebaseLib.Initialize(activity));
        game.start();
        game.join();
        // This event goes out after the game thread's Initialize has returned but before the main
        // looper has run the setup it posted.
        FirebaseLib.SendEventWithOneParam("u1", "early", "stage", "1");
        // This Initialize runs on the UI thread, and idling the looper next runs whatever setup
        // either call posted.
        FirebaseLib.Initialize(activity);
        ShadowLooper.idleMainLooper();
        // Clearing here means the count below covers only the events sent after setup.
        FirebaseAnalytics.getInstance(activity).events.clear();
        FirebaseLib.SetCustomUserId("u1");
        FirebaseLib.SendEvent("u1", "login");
        FirebaseLib.SendEventWithOneParam("u1", "stage_clear", "stage", "3");
        ShadowLooper.idleMainLooper();

        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(activity).events;
        // login carries the user id in its parameters, while stage_clear shows it in the event's
        // userId field, which SetCustomUserId set.
        assertEquals(2, events.size());
        assertEquals("login", events.get(0).name);
        assertEquals("u1", events.get(0).params.getString("user_id"));
        assertEquals("stage_clear", events.get(1).name);
        assertEquals("3", events.get(1).params.getString("stage"));
        assertEquals("u1", events.get(1).userId);
    }
}
