package com.evrivel.ue4;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NkPlatformBaseTest {
    @Test
    public void shareImageOpensTheChooserWithoutTheHiddenTargets() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addDataType("image/*");
        // Both targets accept image sends, yet the last assertion expects only this first one in
        // the chooser's exclude list.
        ComponentName photos = new ComponentName("com.google.android.apps.photos", "photos.Share");
        ComponentName chat = new ComponentName("org.example.chat", "chat.Share");
        for (ComponentName target : new ComponentName[]{photos, chat}) {
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, share);
        }
        // a screenshot the engine wrote under the app's files
        File shot = new File(activity.getFilesDir(), "Screenshots/shot.png");
        shot.getParentFile().mkdirs();
        // An empty file is enough: only the path, turned into a content URI, is checked, not the
        // bytes.
        new FileOutputStream(shot).close();

        // Initialize comes before the action, giving the bridge the activity whose started intents
        // are inspected below.
        NkPlatformBase.Initialize(activity);
        NkPlatformBase.ShareImage(shot.getPath());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        // The expected URI uses the provider authority with a files segment standing for the app's
        // files directory, followed by the same relative path Screenshots/shot.png.
        assertEquals(Uri.parse("content://com.zalvovan.enngb.fileprovider/files/Screenshots/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Arrays.asList(photos), Arrays.asList(chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)));
    }

    @Test
    public void openUrlViewsTheAddressOnceInitialized() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        NkPlatformBase.Initialize(activity);
        NkPlatformBase.OpenUrl("https://example.org/news");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/news"), view.getData());
    }
}
