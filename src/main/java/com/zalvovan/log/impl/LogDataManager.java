package com.zalvovan.log.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** How many game and platform logs were sent since the counts were last cleared, kept on the device. */
public class LogDataManager {
    /**
     * Renaming the file or the keys loses the counts already kept on devices.
     */
    private static final String SETTING_FILENAME = "ZalvovanS.Log";
    private static final String GAME_LOG_COUNT = "gameLogCount";
    private static final String PLATFORM_LOG_COUNT = "platformLogCount";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    /** @return the counts under "gameLogCount" and "platformLogCount", which start again from 0 */
    public static synchronized Map<String, Integer> clearLogCount(Context context) {
        Map<String, Integer> counts = new HashMap<>();
        counts.put(GAME_LOG_COUNT, prefs(context).getInt(GAME_LOG_COUNT, 0));
        counts.put(PLATFORM_LOG_COUNT, prefs(context).getInt(PLATFORM_LOG_COUNT, 0));
        // apply() updates the in-memory values at once and writes to disk later, so the next count
        // in this process starts from 0.
        prefs(context).edit().putInt(GAME_LOG_COUNT, 0).putInt(PLATFORM_LOG_COUNT, 0).apply();
        return counts;
    }

    public static synchronized void addGameLogCount(Context context) {
        // The read and the write share the class lock, so two counts at once do not lose one.
        prefs(context).edit().putInt(GAME_LOG_COUNT, prefs(context).getInt(GAME_LOG_COUNT, 0) + 1).apply();
    }

    public static synchronized void addPlatformLogCount(Context context) {
        prefs(context).edit().putInt(PLATFORM_LOG_COUNT, prefs(context).getInt(PLATFORM_LOG_COUNT, 0) + 1).apply();
    }
}
