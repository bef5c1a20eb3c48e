/*
 * Persists Twitter plug-in state in one private SharedPreferences file: a stored plug-in version
 * string and the session values (token, token secret, user id) that sign-in produces. Every method
 * with a non-null context first binds the shared static preferences through createPreference, and
 * returns early with null or false when the context is null. Session keys are lower-cased on both
 * write and read, so callers may use any case. Writes go through apply, so reads see the new
 * values in memory while the file is saved asynchronously.
 */
package com.zalvovan.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

public class TwitterDataManager {

    final static String TAG = TwitterDataManager.class.getSimpleName();

    public static final String SETTING_FILENAME = "ZalvovanS.Twitter";
    public static final String KEY_VERSION = "ZalvovanS.TwitterVersion";

    /**
     * Bound once from whichever context first reaches createPreference; later contexts reuse this
     * instance.
     */
    private static SharedPreferences preferences;

    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // An empty or null version removes the key, so getVersion falls back to its "1.0.0"
        // default afterwards.
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }

        editor.apply();
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        // With nothing stored, "1.0.0" is returned, so TwitterImpl.isNewVersion treats a first run
        // as a new version.
        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    public static void setSessionValues(Context context, Map<String, String> values) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // The raw OAuth response names map to the same keys setSessionValue uses, e.g. both
        // "oauth_token" and "authToken" end up stored as "authtoken"; any other key is stored
        // lower-cased as given.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            if (key.equalsIgnoreCase("oauth_token")) {
                editor.putString("authToken".toLowerCase(), entry.getValue());
            } else if (key.equalsIgnoreCase("oauth_token_secret")) {
                editor.putString("authTokenSecret".toLowerCase(), entry.getValue());
            } else if (key.equalsIgnoreCase("user_id")) {
                editor.putString("userId".toLowerCase(), entry.getValue());
            } else {
                editor.putString(key.toLowerCase(), entry.getValue());
            }
        }
        editor.apply();
    }

    public static void setSessionValue(Context context, String key, String value) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        if (key.equalsIgnoreCase("oauth_token")) {
            editor.putString("authToken".toLowerCase(), value);
        } else if (key.equalsIgnoreCase("oauth_token_secret")) {
            editor.putString("authTokenSecret".toLowerCase(), value);
        } else if (key.equalsIgnoreCase("user_id")) {
            editor.putString("userId".toLowerCase(), value);
        } else {
            editor.putString(key.toLowerCase(), value);
        }

        editor.apply();
    }

    public static String getSessionValue(Context context, String key) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        // Missing keys read as an empty string rather than null, which callers' TextUtils.isEmpty
        // checks treat as absent.
        return preferences.getString(key.toLowerCase(), "");
    }


    public static boolean clearSessionValue(Context context) {
        if (context == null) {
            return false;
        }

        createPreference(context);

        // The version is read before clear and written back after it, so clearing a session does
        // not reset it to "1.0.0" and trigger another new-version report on the next sign-in.
        String version = getVersion(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();

        setVersion(context, version);
        return true;
    }
}
