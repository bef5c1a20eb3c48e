/*
 * Stores each linked channel's id and token as strings in one private shared-preferences file,
 * under the channel name plus ".ID" or ".Token". All four public methods go through get and set,
 * which use the application context from ActivityManager when given a null context.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;

/** The id and token of each linked channel, by channel name. */
public class ChannelDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.Channel";

    private static String get(Context context, String key) {
        // With no context at all, reading gives null rather than throwing.
        Context ctx = context != null ? context : ActivityManager.getInstance().getApplicationContext();
        return ctx == null ? null : ctx.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).getString(key, null);
    }

    /** Null or empty value removes the key. */
    private static void set(Context context, String key, String value) {
        Context ctx = context != null ? context : ActivityManager.getInstance().getApplicationContext();
        // With no context at all, the write is dropped without notice.
        if (ctx == null) {
            return;
        }
        android.content.SharedPreferences.Editor editor = ctx.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).edit();
        // Removing the key means a cleared value reads back as null, the same as one never stored.
        if (TextUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply writes to disk later, but get sees the new value at once.
        editor.apply();
    }

    public static String getChannelToken(Context context, String channelName) {
        // A channel "A" keeps its token under "A.Token".
        return get(context, channelName + ".Token");
    }

    public static void setChannelToken(Context context, String channelName, String token) {
        set(context, channelName + ".Token", token);
    }

    public static String getConnectedChannelID(Context context, String channelName) {
        // A channel "A" keeps its id under "A.ID".
        return get(context, channelName + ".ID");
    }

    public static void setConnectedChannelID(Context context, String channelName, String id) {
        set(context, channelName + ".ID", id);
    }
}
