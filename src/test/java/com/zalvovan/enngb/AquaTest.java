/*
 * Checks that Aqua.RunOnUiThread, given an activity and the number 42, leads to exactly one engine
 * callback, OnRun(42), once the main looper has run. EngineNatives is cleared first so earlier
 * calls don't count.
 */
package com.zalvovan.enngb;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AquaTest {
    @Test
    public void runOnUiThreadCallsBackOnTheMainThread() {
        EngineNatives.clear();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Aqua.RunOnUiThread(activity, 42);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("OnRun(42)"), EngineNatives.calls());
    }
}
