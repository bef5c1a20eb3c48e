/*
 * Public entry point for Facebook profile lookups, and holder of the permission list.
 * requestProfiles first checks for a current Activity. If there is one, it gives FacebookImpl a
 * wrapper listener that logs the result and re-posts it to the caller on the UI thread. Without an
 * Activity it answers at once on the calling thread with an error Result and an empty map.
 */
package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.facebook.FacebookImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Facebook {
    public static final String CHANNEL_NAME = "Facebook";
    private static final String TAG = Facebook.class.getName();

    /**
     * Shared mutable static, null until addPermissions runs.
     */
    public static List<String> facebookPermissions;

    public static void requestProfiles(List<String> channelIDList, final RequestProfilesListener listener) {
        String param = "Parameters"
                + "\nchannelIDList : " + channelIDList
                + "\nlistener : " + listener;
        Log.APICalled("void Facebook.requestProfiles()", param);
        Log.d(TAG, param);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            // Fails synchronously with error code 196610 and an empty map, so the listener never
            // gets a null map on this path.
            Result result = new Result(196610, "Activity is null");
            Map<String, String> profilesMap = new HashMap<String, String>();
            String callbackValues = result.toString();
            Log.d(TAG, "postPhoto_callback " + callbackValues);
            Log.APICallback("void Facebook.requestProfiles()", callbackValues);

            if (listener != null) {
                listener.onReceived(result, profilesMap);
            }
            return;
        }

        // The wrapper captures the final Activity so the later callback reaches the caller on the
        // UI thread; the result is logged even when no listener was given.
        RequestProfilesListener requestProfilesListener = new RequestProfilesListener() {
            public void onReceived(final Result result, final Map<String, String> profilesMap) {
                String param = result
                        + "\nprofilesMap : " + profilesMap;
                Log.d(TAG, "requestProfiles_callback " + param);
                Log.APICallback("void Facebook.requestProfiles()", param);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onReceived(result, profilesMap);
                        }
                    });
                }
            }
        };

        FacebookImpl.getInstance().requestProfiles(channelIDList, requestProfilesListener);
    }

    public interface RequestProfilesListener {
        void onReceived(Result result, Map<String, String> profilesMap);
    }

    /**
     * @brief Stores the Facebook permissions.
     */
    public static void addPermissions(List<String> permissions) {
        // Keeps the caller's list reference, not a copy, and each call replaces the earlier list
        // rather than adding to it.
        facebookPermissions = permissions;
    }
}
