package com.zalvovan.enngb;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    @Before
    public void startEngine() {
        EngineNatives.clear();
        Robolectric.buildActivity(GameActivity.class).setup();
    }

    @Test
    public void isAboveMarshmallowAnswersTrue() {
        Permission.IsAboveMarshmallow();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("OnIsAboveMarshmallow(true)"), EngineNatives.calls());
    }

    @Test
    public void buildSdkVersionIsTheDevices() {
        assertEquals(35, Permission.GetBuildSdkVersion());
    }
}
