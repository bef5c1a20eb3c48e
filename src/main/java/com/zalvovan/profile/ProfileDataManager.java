/*
 * Keeps a single version string in a private SharedPreferences file, which is opened lazily and
 * cached in a static field that both accessors share. setVersion stores or clears the value, and
 * getVersion reads it back, falling back to "1.0.0".
 */
package com.zalvovan.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ProfileDataManager {

    public static final String SETTING_FILENAME = "ZalvovanS.Profile";
    public static final String KEY_VERSION = "ZalvovanS.ProfileVersion";

    private static SharedPreferences preferences;

    /**
     * Only the first call opens the file; later calls reuse the cached handle and ignore the
     * context they are given.
     */
    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (context == null) return;

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        // A null or empty version removes the key, so a later getVersion returns "1.0.0" again.
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.apply();
    }

    public static String getVersion(Context context) {
        if (context == null) return null;

        createPreference(context);

        return preferences.getString(KEY_VERSION, "1.0.0");
    }
}
