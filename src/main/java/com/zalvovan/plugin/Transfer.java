package com.zalvovan.plugin;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands messages from one kit to another by kit name. */
public class Transfer {
    /**
     * One kit per name. The concurrent map lets kits register and send from different threads.
     */
    private static final Map<String, ITransfer> kits = new ConcurrentHashMap<>();

    public static class TransferMessage {
        public String action;
        public Bundle requestParams;

        public TransferMessage(String action, Bundle requestParams) {
            this.action = action;
            this.requestParams = requestParams;
        }
    }

    public static void register(ITransfer kit) {
        // Replaces any kit already registered under the same name. A null name throws, since
        // ConcurrentHashMap takes no null keys.
        kits.put(kit.getKitName(), kit);
    }

    /** @return false when no kit of that name is registered */
    public static boolean send(String kitName, TransferMessage message) {
        // A null kitName throws here rather than returning false.
        ITransfer kit = kits.get(kitName);
        if (kit == null) {
            return false;
        }
        // Delivered at once, on the caller's thread, with the same message object the caller
        // passed.
        kit.onReceived(message);
        return true;
    }
}
