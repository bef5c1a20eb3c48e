package com.zalvovan.cache;

import com.zalvovan.log.impl.CommonLogManager;

/** Extra values added to every log (e.g. I_NMCharacterID); a change is an update of the common log. */
public class LogExtensionCache extends ExtensionCache {
    /**
     * One shared instance per process.
     */
    private static final LogExtensionCache instance = new LogExtensionCache();

    public static LogExtensionCache getInstance() {
        return instance;
    }

    @Override
    public void put(String key, String value) {
        super.put(key, value);
        // The update event fires even when the value is unchanged. The event runs after super.put,
        // so it sees the new value.
        CommonLogManager.getInstance().responseUpdateEventOnMainThread();
    }

    @Override
    public void remove(String key) {
        super.remove(key);
        CommonLogManager.getInstance().responseUpdateEventOnMainThread();
    }
}
