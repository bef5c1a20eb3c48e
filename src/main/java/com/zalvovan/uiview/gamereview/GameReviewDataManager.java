/*
 * Stores per-pin review status and review counts, plus a version string, in one private
 * SharedPreferences file that is opened once and cached in a static field. Status and count keys
 * take the form prefix.zone.pin, with .version appended unless the version is 0. As a result, the
 * two-argument status methods and any call with version 0 share the same entry. Every method
 * returns early, with nothing, 0 or null, when the context is null, and otherwise calls
 * createPreference first so the cache is ready.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Configuration;

public class GameReviewDataManager
{
    public static final String KEY_VERSION = "ZalvovanS.CustomerSupportVersion";
    public static final String SETTING_FILENAME = "customerSupport";
    public static final String REVIEW_STATUS = "reviewStatus";
    public static final String REVIEW_COUNT = "reviewCount";

    /**
     * The file is opened from the first non-null context passed in and reused by every later call.
     */
    private static SharedPreferences preferences = null;

    public static void createPreference(Context context)
    {
        if( preferences == null )
        {
            preferences = context.getSharedPreferences( SETTING_FILENAME, Context.MODE_PRIVATE );
        }
    }

    public static void saveReviewStatus(Context context, String pin_id, int currentReviewStatus)
    {
        if (context == null)
            return;

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        // A null pin_id is concatenated as the text null, so all such calls share one key.
        editor.putInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pin_id, currentReviewStatus);
        editor.apply();
    }

    public static void saveReviewStatus(Context context, String pin_id, long version, int currentReviewStatus)
    {
        if (context == null)
            return;

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        // For example, pin p1 with version 5 writes reviewStatus.<zone>.p1.5, while version 0
        // writes reviewStatus.<zone>.p1.
        if (0 == version)
        {
            editor.putInt(REVIEW_STATUS + "." + Configuration.getZone()  + "." + pin_id, currentReviewStatus);
        } else {
            editor.putInt(REVIEW_STATUS + "." + Configuration.getZone()  + "." + pin_id + "." + version, currentReviewStatus);
        }

        // apply updates the in-memory values at once and writes the file in the background, so a
        // load right after this already sees the new value.
        editor.apply();
    }

    public static int loadReviewStatus(Context context, String pin_id)
    {
        if( context == null )
            return 0;

        createPreference(context);

        // Returns 0 when no status has been saved for this key yet.
        return preferences.getInt( REVIEW_STATUS + "." + Configuration.getZone() + "." + pin_id, 0 );
    }

    public static int loadReviewStatus(Context context, String pin_id, long version)
    {
        if( context == null )
            return 0;

        createPreference(context);

        if (0 == version)
        {
            return preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pin_id, 0);
        } else {
            return preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pin_id + "." + version, 0);
        }
    }

    public static void saveReviewCount(Context context, String pinId, long version, int reviewCount)
    {
        if (context == null)
            return;

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        // Count keys follow the same version-0 rule as status keys, under the reviewCount prefix.
        if (0 == version)
        {
            editor.putInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId, reviewCount);
        } else {
            editor.putInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId + "." + version, reviewCount);
        }

        editor.apply();
    }

    public static int loadReviewCount(Context context, String pinId, long version)
    {
        if( context == null )
            return 0;

        createPreference(context);

        if (0 == version)
        {
            return preferences.getInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId, 0);
        } else {
            return preferences.getInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId + "." + version, 0);
        }
    }

    public static void setVersion(Context context, String version)
    {
        if( context == null )
            return;

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // An empty or null version removes the stored key, so getVersion falls back to its
        // built-in default.
        if (TextUtils.isEmpty(version))
        {
            editor.remove(KEY_VERSION);
        }
        else
        {
            editor.putString(KEY_VERSION, version);
        }


        editor.apply();
    }

    public static String getVersion(Context context)
    {
        if( context == null )
            return null;

        createPreference(context);

        // The built-in default string is returned when no version has been stored.
        String version = preferences.getString(KEY_VERSION, "1.0.0.4000");

        return version;
    }

    public static String getCommonWebViewVersion(Context context)
    {
        if (context == null)
            return null;

        // This reads a separate preferences file that is opened on every call rather than cached.
        // An absent value gives an empty string.
        SharedPreferences commonWebViewPreferences = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
        String commonWebViewVersion = commonWebViewPreferences.getString("ZalvovanS.CommonWebViewVersion", "");
        return commonWebViewVersion;
    }
}
