/*
 * Persists email-auth state (version, token expiry, email address, refresh and access tokens, user
 * key and per-user recovery-email flags and times) in one private SharedPreferences file. Every
 * accessor returns early, or returns a default, when the context is null; otherwise it calls
 * createPreference first so the shared static handle exists. Writes go through an Editor and
 * apply, so later reads in the same process see the new value while the disk write finishes in the
 * background. One method instead reads a version from a separate preferences file.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class EmailAuthDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Auth";
    public static final String KEY_VERSION = "EmailAuth.VERSION";
    public static final String KEY_EXPIRES_IN = "EmailAuth.EXPIRES_IN";
    public static final String KEY_EMAIL_ADDRESS = "EmailAuth.EMAIL_ADDRESS";
    public static final String KEY_RECOVERY_EMAIL = "EmailAuth.RECOVERY_EMAIL";
    public static final String KEY_RECOVERY_EMAIL_TIME = "EmailAuth.RECOVERY_EMAIL_TIME";
    public static final String KEY_REFRESH_TOKEN = "EmailAuth.REFRESH_TOKEN";
    public static final String KEY_ACCESS_TOKEN = "EmailAuth.ACCESS_TOKEN";
    public static final String KEY_USER_KEY = "EmailAuth.USER_KEY";

    /**
     * Cached for the process after the first non-null context opens it; later contexts passed in
     * do not replace it.
     */
    private static SharedPreferences preferences;

    /**
     * Callers must pass a non-null context here; the public accessors guarantee this by checking
     * for null first.
     */
    public static void createPreference(Context context) {
        if( preferences == null)
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    public static void setVersion(Context context, String version) {
        if( context == null ) return;
        createPreference(context);

        Editor editor = preferences.edit();
        // An empty or null version removes the key, so getVersion then returns its default instead
        // of an empty string.
        if(TextUtils.isEmpty(version))
            editor.remove(KEY_VERSION);
        else
            editor.putString(KEY_VERSION, version);
        editor.apply();
    }

    public static String getVersion(Context context) {
        if( context == null ) return null;
        createPreference(context);

        // "0.0.0.0000" is returned when no version has been saved.
        return preferences.getString(KEY_VERSION,"0.0.0.0000");
    }

    public static void setExpiresIn(Context context, long expiresIn) {
        if( context == null ) return;
        createPreference(context);

        Editor editor = preferences.edit();

        // Zero removes the key, which matches getExpiresIn's default of 0, so saving 0 and never
        // saving read back the same.
        if(expiresIn == 0)
            editor.remove(KEY_EXPIRES_IN);
        else
            editor.putLong(KEY_EXPIRES_IN, expiresIn);

        editor.apply();
    }

    public static long getExpiresIn(Context context) {
        if( context == null ) return 0;
        createPreference(context);
        return preferences.getLong(KEY_EXPIRES_IN, 0);
    }

    public static void setEmailAddress(Context context, String emailAddress) {
        if( context == null ) return;
        createPreference(context);

        Editor editor = preferences.edit();
        if(TextUtils.isEmpty(emailAddress))
            editor.remove(KEY_EMAIL_ADDRESS);
        else
            editor.putString(KEY_EMAIL_ADDRESS, emailAddress);
        editor.apply();
    }

    public static String getEmailAddress(Context context) {
        if( context == null ) return null;
        createPreference(context);

        return preferences.getString(KEY_EMAIL_ADDRESS, null);
    }

    public static void setRefreshToken(Context context, String refreshToken) {
        if( context == null ) return;
        createPreference(context);

        Editor editor = preferences.edit();
        if(TextUtils.isEmpty(refreshToken))
            editor.remove(KEY_REFRESH_TOKEN);
        else
            editor.putString(KEY_REFRESH_TOKEN, refreshToken);
        editor.apply();
    }

    public static String getRefreshToken(Context context) {
        if( context == null ) return null;
        createPreference(context);

        return preferences.getString(KEY_REFRESH_TOKEN, null);
    }

    public static void setRecoveryEmailStatus(Context context, String userId, boolean isSavedRecoveryEmail) {
        if( context == null ) return;
        createPreference(context);

        Editor editor = preferences.edit();
        // The key is built per user, e.g. userId "42" gives "EmailAuth.RECOVERY_EMAIL_42", so each
        // account keeps its own flag; unset users read false.
        editor.putBoolean(KEY_RECOVERY_EMAIL+"_"+userId, isSavedRecoveryEmail);
        editor.apply();
    }

    public static boolean getRecoveryEmailStatus(Context context, String userId) {
        if( context == null ) return false;
        createPreference(context);
        return preferences.getBoolean(KEY_RECOVERY_EMAIL+"_"+userId, false);
    }

    public static void setLastShownRecoveryEmail(Context context, String userId, long timeMillis) {
        if( context == null ) return;
        createPreference(context);

        Editor editor = preferences.edit();
        // Stored under "EmailAuth.RECOVERY_EMAIL_TIME_" plus the user id;
        // getLastShownRecoveryEmail returns 0 when nothing was stored for that user.
        editor.putLong(KEY_RECOVERY_EMAIL_TIME+"_"+userId, timeMillis);
        editor.apply();
    }

    public static long getLastShownRecoveryEmail(Context context, String userId) {
        if( context == null ) return 0;
        createPreference(context);
        return preferences.getLong(KEY_RECOVERY_EMAIL_TIME+"_"+userId, 0);
    }

    /**
     * Reads a different preferences file from the cached one, opening it on each call, and falls
     * back to the empty DESCRIPTION constant when no version is stored.
     */
    public static String getCommonWebViewVersion(Context context)
    {
        if(context == null)
            return null;

        final String SETTING_FILENAME1 = "ZalvovanS.CommonWebView";

        final String KEY_VERSION1 = "ZalvovanS.CommonWebViewVersion";
        final String DESCRIPTION = "";
        SharedPreferences sharedPref = context.getSharedPreferences(SETTING_FILENAME1,Context.MODE_PRIVATE);
        return sharedPref.getString(KEY_VERSION1,DESCRIPTION);
    }

    public static void setAccessToken(Context context, String accessToken) {
        if( context == null ) return;
        createPreference(context);

        Editor editor = preferences.edit();
        // Unlike the other string setters, an empty or null value is written as given rather than
        // removing the key.
        editor.putString(KEY_ACCESS_TOKEN, accessToken);
        editor.apply();
    }

    public static String getAccessToken(Context context) {
        if( context == null ) return null;
        createPreference(context);

        // Returns "" rather than null when unset (setUserKey and getUserKey follow the same
        // pattern), so callers check emptiness, not null.
        return preferences.getString(KEY_ACCESS_TOKEN, "");
    }

    public static void setUserKey(Context context, String userKey) {
        if( context == null ) return;
        createPreference(context);

        Editor editor = preferences.edit();
        editor.putString(KEY_USER_KEY, userKey);
        editor.apply();
    }

    public static String getUserKey(Context context) {
        if( context == null ) return null;
        createPreference(context);

        return preferences.getString(KEY_USER_KEY, "");
    }
}
