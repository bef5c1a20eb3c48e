package com.zalvovan.cache;

/** Extra values sent with the SDK's requests and page addresses (e.g. NMCharacterID). */
public class NetworkExtensionCache extends ExtensionCache {
    /**
     * One process-wide instance, apart from the log cache; a change here fires no update event.
     */
    private static final NetworkExtensionCache instance = new NetworkExtensionCache();

    public static NetworkExtensionCache getInstance() {
        return instance;
    }
}
