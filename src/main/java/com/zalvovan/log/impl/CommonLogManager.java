/*
 * Holds one shared instance that builds the common log values, keeps two random context keys and
 * notifies the game's listener. getCommonLogJSONCopy reads the session, the configuration and the
 * application context again on each call, so each copy has the values of that moment. The context
 * keys and the listener are guarded by this object's lock, since different threads can reach them.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Util;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.CommonLog;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

/**
 * The common log: the session's and the device's values that go with every origin log, the
 * context keys of diet logs, and the game's listener for changes of those values.
 */
public class CommonLogManager {
    private static final String TAG = "CommonLogManager";
    /**
     * Created when the class loads, so getInstance needs no lock and never returns null.
     */
    private static final CommonLogManager instance = new CommonLogManager();

    private CommonLog.CommonLogEventListener commonLogEventListener;
    /**
     * Each instance starts with fresh keys, so the first logs already carry one.
     */
    private String gameLogContextKey = newContextKey();
    private String platformLogContextKey = newContextKey();

    public static CommonLogManager getInstance() {
        return instance;
    }

    /** A new object with the current common values and the LogExtensionCache values. */
    public JSONObject getCommonLogJSONCopy() {
        SessionImpl session = SessionImpl.getInstance();
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String language = configuration.getLanguage();
        // A new object on each call, so callers such as de-identification can change it without
        // touching anyone else's copy.
        JSONObject commonLog = new JSONObject();
        try {
            // With org.json a null value removes the key, so a session value that is not known yet
            // is left out rather than written as null.
            commonLog.put("I_PID", session.getPlayerID());
            commonLog.put("I_UDID", Util.getNMDeviceKey());
            commonLog.put("I_CountryCD", session.getCountryCode());
            commonLog.put("I_JoinedCountryCode", session.getJoinedCountryCode());
            commonLog.put("I_Region", session.getRegion());
            commonLog.put("I_City", session.getCity());
            commonLog.put("I_ConnectIP", session.getIPAddress());
            // An unset world is written as an empty string, so this key is always present.
            commonLog.put("I_World", session.getWorld() == null ? "" : session.getWorld());
            // An empty configured language falls back to the device locale, for example "en_US".
            commonLog.put("I_LanguageCD", TextUtils.isEmpty(language) ? Locale.getDefault().toString() : language);
            commonLog.put("I_OS", "1");
            commonLog.put("I_DeviceModel", Build.MODEL);
            commonLog.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
            commonLog.put("I_TimeZone", Util.getTimeZone());
            commonLog.put("I_SDKVersion", Configuration.getSDKVersion());
            // Without an application context the game version is written as empty.
            commonLog.put("I_GameVersion", context == null ? "" : Utils.getAppVersion(context));
            commonLog.put("I_Market", configuration.getMarket());
            LogExtensionCache extensions = LogExtensionCache.getInstance();
            // Extensions are added last, so an extension with the same name as a common key
            // replaces that key's value.
            for (String key : extensions.keySet()) {
                commonLog.put(key, extensions.get(key));
            }
        } catch (JSONException e) {
            // A failure is logged, and the values put so far are still returned.
            Log.w(TAG, "common log: " + e);
        }
        return commonLog;
    }

    public synchronized String getGameLogContextKey() {
        return gameLogContextKey;
    }

    public synchronized String getPlatformLogContextKey() {
        return platformLogContextKey;
    }

    /** New context keys, for the diet logs that follow a change of the common values. */
    public synchronized void updateLogContext() {
        // Both keys are replaced under the lock, so no getter runs between the two writes.
        gameLogContextKey = newContextKey();
        platformLogContextKey = newContextKey();
    }

    public synchronized void setCommonLogEventListener(CommonLog.CommonLogEventListener listener) {
        commonLogEventListener = listener;
    }

    /** Tells the game's listener, on the main thread, that the common values have changed. */
    public void responseUpdateEventOnMainThread() {
        // Can be called from any thread; the post makes the listener run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CommonLog.CommonLogEventListener listener;
                // The listener is read when the task runs, not when it is posted, so a listener
                // set or cleared in between is the one used. It is called outside the lock, so its
                // code cannot hold up other callers.
                synchronized (CommonLogManager.this) {
                    listener = commonLogEventListener;
                }
                if (listener != null) {
                    listener.onUpdated();
                }
            }
        });
    }

    private static String newContextKey() {
        // A random UUID without its dashes, which leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
