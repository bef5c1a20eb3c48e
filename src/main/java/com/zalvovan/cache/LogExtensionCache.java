package com.zalvovan.cache;

/** Extra values added to every log (e.g. I_NMCharacterID). */
public class LogExtensionCache extends ExtensionCache {
    private static final LogExtensionCache instance = new LogExtensionCache();

    public static LogExtensionCache getInstance() {
        return instance;
    }
}
