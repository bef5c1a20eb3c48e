/*
 * Checks Tas.initialize under two package-manager shadows: one lists no instrumentation, the other
 * lists one that targets com.zalvovan.tasmanager. In the installed case a background thread plays
 * the test-automation app and answers the game's first broadcast with the bytes {1, 2, 3}. The
 * test expects those bytes to be written to tas/expansion.jar under the files directory, even
 * though initialize returns false.
 */
package com.zalvovan.tas;

import android.content.Intent;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TasTest {
    /** Android lists no instrumentation where none is installed; Robolectric answers null. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class NoInstrumentation extends ShadowApplicationPackageManager {
        /**
         * Answers with an empty list rather than null, as a device with no instrumentation would.
         */
        @Implementation
        protected List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
            return new ArrayList<>();
        }
    }

    /** The test-automation app is installed: an instrumentation of com.zalvovan.tasmanager. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class TasManagerInstalled extends ShadowApplicationPackageManager {
        @Implementation
        protected List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
            // A single entry whose targetPackage names the test-automation app; it is wrapped in
            // an ArrayList so the caller gets a mutable list.
            InstrumentationInfo info = new InstrumentationInfo();
            info.targetPackage = "com.zalvovan.tasmanager";
            return new ArrayList<>(Collections.singletonList(info));
        }
    }

    @Test
    @Config(shadows = TasManagerInstalled.class)
    public void initializeReceivesTheContentOfTheTestAutomationApp() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        byte[] content = {1, 2, 3};
        // the test-automation app answers the content request with the expansion's bytes
        Thread app = new Thread(() -> {
            while (shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty()) Thread.yield();
            // The reply carries the data Uri of the first broadcast the game sent, so it answers
            // that request; the loop above yields until such a broadcast exists.
            Intent request = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
            activity.sendBroadcast(new Intent("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT", request.getData())
                    .putExtra(Intent.EXTRA_STREAM, content));
        });
        // Daemon, so a thread still spinning because no broadcast came does not keep the test JVM
        // alive.
        app.setDaemon(true);
        app.start();

        // the bytes are no dex that this machine loads, so the expansion does not start
        assertFalse(Tas.initialize(activity, new OnMessageListener() {
        }));
        // Read after initialize has returned, so the bytes must have been stored by then.
        assertArrayEquals(content, Files.readAllBytes(new File(activity.getFilesDir(), "tas/expansion.jar").toPath()));
    }

    @Test
    @Config(shadows = NoInstrumentation.class)
    public void initializeFailsWithoutTheTestAutomationApp() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // With an empty instrumentation list, initialize is expected to return false.
        assertFalse(Tas.initialize(activity, new OnMessageListener() {
        }));
    }
}
