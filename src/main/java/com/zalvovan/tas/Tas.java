/*
 * Static facade that forwards every call to the TasManager singleton. Until initialize has
 * succeeded, the two message calls reach no expansion, and TasManager only logs the resulting
 * exception.
 */
package com.zalvovan.tas;

import android.content.Context;

import com.zalvovan.tas.core.TasManager;

public class Tas {

    public static String getVersion() {
        return TasManager.getInstance().getVersion();
    }

    public static boolean initialize(Context context, OnMessageListener listener) {
        return TasManager.getInstance().initialize(context, listener);
    }

    public static void sendAsyncMessage(String message) {
        TasManager.getInstance().sendAsyncMessage(message);
    }

    public static void sendMessage(int type, String message) {
        TasManager.getInstance().sendMessage(type, message);
    }
}
