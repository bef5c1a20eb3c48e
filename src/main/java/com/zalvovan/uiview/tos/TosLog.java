package com.zalvovan.uiview.tos;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the terms kit's platform logs: its version once per new version (category 6, event 1, as
 * the other kits), and under its own category the screens' events (1) and the errors that
 * CrashReporter reports (2).
 */
public class TosLog {
    public static final int SDK_VERSION = 6;
    public static final int TERMS_OF_SERVICE = 103;

    public static void sendPlatformLog(String category, String event) {
        Map<String, Object> desc = new HashMap<>();
        desc.put("GameCode", Configuration.getGameCode());
        desc.put("Category", category);
        desc.put("Event", event);
        // Event 1 under the terms category; CrashReporter's errors use event 2 of this same
        // category.
        LogImpl.getInstance().sendPlatformLog(TERMS_OF_SERVICE, 1, desc);
    }

    public static void sendNewVersionLog(String kitName, String version, String gameCode) {
        Map<String, Object> desc = new HashMap<>();
        // Lower-case keys here, unlike the GameCode, Category and Event keys of the terms
        // category's logs.
        desc.put("kitName", kitName);
        desc.put("version", version);
        desc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, desc);
    }
}
