/*
 * Each console method checks Configuration.isUseLog() at call time, prefixes the tag with
 * "ZalvovanS." and passes the message through String.valueOf, so a null message prints as "null".
 * The API helpers add a bracketed marker and go through i under tag API, so they too print only
 * while the switch is on.
 */
package com.zalvovan;

import com.zalvovan.log.impl.LogManager;

import java.util.HashMap;

/**
 * The SDK's console log (on only with Configuration.setUseLog(true)) and its game-log entry.
 */
public class Log {
    private static final String PREFIX = "ZalvovanS.";

    public static void d(String tag, String msg) {
        if (Configuration.isUseLog()) android.util.Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (Configuration.isUseLog()) android.util.Log.e(PREFIX + tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (Configuration.isUseLog()) android.util.Log.w(PREFIX + tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        if (Configuration.isUseLog()) android.util.Log.v(PREFIX + tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (Configuration.isUseLog()) android.util.Log.i(PREFIX + tag, String.valueOf(msg));
    }

    public static void APICalled(String api, String params) {
        // A null params drops the trailing part: APICalled("X", null) logs "[Called] X" under the
        // tag ZalvovanS.API.
        i("API", "[Called] " + api + (params == null ? "" : " " + params));
    }

    public static void APICallback(String api, String result) {
        i("API", "[Callback] " + api + " " + result);
    }

    public static void APIReturn(String api, String value) {
        i("API", "[Return] " + api + " " + value);
    }

    /** Sends a game log to the log server: its id, detail id, title (as I_PCSeq) and fields. */
    @SuppressWarnings("unchecked")
    public static void sendGameLog(int logType, int categoryIdx, String title, HashMap map) {
        APICalled("Log.sendGameLog", logType + ", " + categoryIdx + ", " + title + ", " + map);
        // Only the console line above depends on the log switch; the game log is handed to
        // LogManager either way.
        LogManager.getInstance().enqueueGameLog(logType, categoryIdx, title, map);
    }
}
