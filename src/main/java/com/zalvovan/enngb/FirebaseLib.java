/*
 * Forwards analytics events to Firebase Analytics. Initialize stores the context and obtains the
 * analytics instance on the UI thread. Until that runnable has run, every send method returns
 * without sending. Each event carries a user_id parameter, and logEvent is also posted to the UI
 * thread. The stored context must be an Activity.
 */
package com.zalvovan.enngb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseLib {
    private static String TAG = "FIREBASELIB";
    private static Context ms_context;
    private static FirebaseAnalytics mFirebaseAnalytics;

    private static void _RunOnUiThread(Runnable runnable)
    {
        // Without an initialized context the runnable is dropped.
        if(ms_context == null) {
            return;
        }
        ((Activity)ms_context).runOnUiThread(runnable);
    }

    public static void Initialize(Context context){
        if(context == null) {
            Log.e(TAG, "Singular Initialize falied. Context as param is null.");
            return;
        }

        ms_context = context;
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created asynchronously, so an event sent from another thread right after
                // Initialize may be skipped.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance((Activity) ms_context);
            }
        });

        Log.i(TAG, "Initialization's done.");
    }

    public static void SetCustomUserId(String userId)
    {
        if(mFirebaseAnalytics == null) {
            return;
        }
        // Sets the id on the analytics instance itself, separate from the user_id parameter added
        // to each event.
        mFirebaseAnalytics.setUserId(userId);
    }

    public static void SendEvent(String userId, String eventName)
    {
        if(mFirebaseAnalytics == null) {
            return;
        }

        SendEventWithParams(eventName, CommonParams(userId));
    }

    public static void SendEventWithOneParam(String userId, String eventName, String paramKey, String paramValue)
    {
        if(mFirebaseAnalytics == null) {
            return;
        }

        Bundle bundle = CommonParams(userId);
        // A paramKey of "user_id" overwrites the common value, since a Bundle keeps one value per
        // key.
        bundle.putString(paramKey, paramValue);
        SendEventWithParams(eventName, bundle);
    }

    static void SendEventWithParams(final String eventName, final Bundle params)
    {
        Log.i(TAG, "### Firebase Analytics Send Event : " + eventName);
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFirebaseAnalytics.logEvent(eventName, params);
            }
        });
    }

    static Bundle CommonParams(String userId)
    {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        return bundle;
    }
}
