package com.zalvovan.tas;

import android.content.pm.InstrumentationInfo;

import com.evrivel.ue4.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TasTest.NoInstrumentation.class)
public class TasTest {
    /** Android lists no instrumentation where none is installed; Robolectric answers null. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class NoInstrumentation extends ShadowApplicationPackageManager {
        @Implementation
        protected List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
            return new ArrayList<>();
        }
    }

    @Test
    public void initializeFailsWithoutTheTestAutomationApp() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertFalse(Tas.initialize(activity, new OnMessageListener() {
        }));
    }
}
