/*
 * Checks that each ZalvovanSSecurity call reaches the anti-cheat object from NmssSa.getInstObj, by
 * reading back the fields that object records after the calls.
 */
package com.zalvovan.enngb;

import com.evrivel.ue4.GameActivity;

import nmss.app.NmssSa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZalvovanSSecurityTest {
    @Test
    public void callsReachTheAntiCheat() {
        // The game activity is set up before the anti-cheat object is fetched and called.
        Robolectric.buildActivity(GameActivity.class).setup();
        NmssSa nmss = NmssSa.getInstObj();
        ZalvovanSSecurity.Run("com.evrivel.ue4.GameActivity");
        ZalvovanSSecurity.DetectApkIntgError(true, false);
        ZalvovanSSecurity.SendPoint(1.5f, 2.5f);
        String cert = ZalvovanSSecurity.GetCertValue("cert1");

        assertEquals("com.evrivel.ue4.GameActivity", nmss.runClassName);
        // DetectApkIntgError(true, false) must register the check with force close on and verbose
        // off.
        assertTrue(nmss.detectApkIntgErrorAsked && nmss.useForceClose && !nmss.verbose);
        assertArrayEquals(new float[] {1.5f, 2.5f}, nmss.point, 0f);
        assertEquals(nmss.certValues.get("cert1"), cert);
        // A second lookup of the same key returns the same value.
        assertEquals(cert, ZalvovanSSecurity.GetCertValue("cert1"));
    }
}
