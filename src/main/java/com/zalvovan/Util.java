package com.zalvovan;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.Utils;

import java.util.TimeZone;

/** Device values that the game reads. */
public class Util {
    /** The platform's key for this device: the Android id, as the kits send it. */
    public static String getNMDeviceKey() {
        // Uses the context set by ActivityManager.setActivity, which is null before any activity
        // has been set.
        return Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext());
    }

    public static String getTimeZone() {
        // A zone id such as "Europe/Paris", not an offset.
        return TimeZone.getDefault().getID();
    }
}
