/*
 * Sends Facebook plugin events through LogImpl's platform log: a version report with kit name,
 * version and game code, and the deep-link attribution map. Each event is tagged with a type
 * constant and a second value of 1.
 */
package com.zalvovan.facebook;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class FacebookLog {
    public static final int COMMUNITY = 101;
    public static final int FACEBOOK_DEEP_LINK = 7777;
    public static final int SDK_VERSION = 6;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> desc = new HashMap<>();
        desc.put("kitName", kitName);
        desc.put("version", version);
        desc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, desc);
    }

    public static void sendFacebookDeepLinkLog(Map<String, Object> logDesc) {
        LogImpl.getInstance().sendPlatformLog(FACEBOOK_DEEP_LINK, 1,logDesc);
    }
}
