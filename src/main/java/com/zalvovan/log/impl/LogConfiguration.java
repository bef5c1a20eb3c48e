package com.zalvovan.log.impl;

import com.zalvovan.base.PlatformDetails;

/** Where logs go and which are sent in diet form. */
public class LogConfiguration {
    /** The log server: the platform's constant logUrl; null before the constants are loaded. */
    public static String getLogUrl() {
        // Read on every call, so the URL is available as soon as the constants load. Before that,
        // callers get null.
        return PlatformDetails.get("logUrl");
    }

    /** No game log is sent in diet form: nothing names one. */
    public static boolean isDietGameLog(int logId, int logDetailId) {
        return false;
    }

    /** No platform log is sent in diet form: nothing names one. */
    public static boolean isDietPlatformLog(int logId, int logDetailId) {
        return false;
    }
}
