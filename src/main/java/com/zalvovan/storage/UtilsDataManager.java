/*
 * Stores the limit-ad-tracking flag as a boolean in its own private shared-preferences file.
 */
package com.zalvovan.storage;

import android.content.Context;

/** The advertising settings that the session learns on the device. */
public class UtilsDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.Utils";

    public static boolean getIsLimitAdTrackingEnabled(Context context) {
        // Reads false when the flag was never set.
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).getBoolean("IsLimitAdTrackingEnabled", false);
    }

    public static void setIsLimitAdTrackingEnabled(Context context, boolean enabled) {
        // apply saves to disk later; reads see the value at once.
        context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).edit().putBoolean("IsLimitAdTrackingEnabled", enabled).apply();
    }
}
