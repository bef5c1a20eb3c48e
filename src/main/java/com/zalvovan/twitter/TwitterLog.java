package com.zalvovan.twitter;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends this plug-in's platform logs: its version, once per new version.
 */
public class TwitterLog {
    public static final int SDK_VERSION = 6;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> desc = new HashMap<>();
        desc.put("kitName", kitName);
        desc.put("version", version);
        desc.put("gameCode", gameCode);
        // Sends whatever it is given. This method itself does not check whether this version was
        // already sent.
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, desc);
    }
}
