package com.facebook;

import android.util.Log;

/**
 * Stand-in for the Facebook SDK's switches (a sign-in service, not part of this project). It
 * keeps what the app turns on; logins and Graph requests (LoginManager, GraphRequest) answer once
 * fullyInitialize has run, as the app's channel checks.
 */
public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";
    private static boolean autoInitEnabled;
    private static boolean autoLogAppEventsEnabled;
    private static boolean advertiserIDCollectionEnabled;
    private static boolean fullyInitialized;

    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        // A fixed text, unlike the SDK, which gives its version number.
        return "stand-in";
    }

    public static boolean isFullyInitialized() {
        return fullyInitialized;
    }

    public static void setAutoInitEnabled(boolean flag) {
        autoInitEnabled = flag;
    }

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEventsEnabled = flag;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
        advertiserIDCollectionEnabled = flag;
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
        Log.i(TAG, "Facebook SDK fully initialized: auto init " + autoInitEnabled + ", app events " + autoLogAppEventsEnabled
                + ", advertiser id collection " + advertiserIDCollectionEnabled);
    }
}
