/*
 * Twitter facade with a profile request that always fails and a key lookup. For each requested
 * key, getValues reads the consumer key or secret from TwitterImpl, or else a stored session value
 * from TwitterDataManager. It writes "NotFound" whenever the answer is null or empty.
 * TwitterProfile is a plain value holder used as the profile callback's payload.
 */
package com.zalvovan;

import android.app.Activity;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.twitter.TwitterDataManager;
import com.zalvovan.twitter.TwitterImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Twitter {
    public static final String CHANNEL_NAME = "Twitter";
    private static final String TAG = "Twitter";

    /**
     * Always reports failure synchronously on the calling thread: a Result with 196611 and -1 plus
     * an empty TwitterProfile whose fields are all null. No Activity or TwitterImpl call is made.
     */
    @Deprecated
    public static void requestMyProfile(final RequestMyProfileListener listener) {
        String param = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void " + TAG + ".requestMyProfile()", param);
        Log.d(TAG, param);

        Log.w(TAG, "requestMyProfile is not supported.");
        Result result = new Result(196611, -1, "requestMyProfile is not supported.");
        TwitterProfile profile = new TwitterProfile();

        String callbackValues = result + "\nprofile: " + profile;
        Log.d(TAG, "requestMyProfile_callback " + callbackValues);
        Log.APICallback("void " + TAG + ".requestMyProfile()", callbackValues);

        if (listener != null) {
            listener.onReceived(result, profile);
        }
    }

    /**
     * Every key gets one entry, so the map has as many entries as there are keys; a null keys set
     * throws NullPointerException at the loop. The Activity may be null and is passed on
     * unchecked.
     */
    public static Map<String, Object> getValues(Set<String> keys) {
        Map<String, Object> result = new HashMap<>();

        Activity activity = ActivityManager.getInstance().getActivity();
        for (final String it : keys) {
            // Matching ignores case, but the entry is stored under the caller's spelling: for keys
            // {"ConsumerKey", "token"}, "ConsumerKey" is filled by getConsumerKey and "token" by
            // getSessionValue.
            if (it.equalsIgnoreCase("consumerKey")) {
                String consumerKey = TwitterImpl.getInstance().getConsumerKey(activity);
                // TextUtils.isEmpty is true for both null and "", so callers cannot tell a missing
                // value from an empty one.
                if (TextUtils.isEmpty(consumerKey))
                    result.put(it, "NotFound");
                else
                    result.put(it, consumerKey);
            } else if (it.equalsIgnoreCase("consumerSecret")) {
                String consumerSecret = TwitterImpl.getInstance().getConsumerSecret(activity);
                if (TextUtils.isEmpty(consumerSecret))
                    result.put(it, "NotFound");
                else
                    result.put(it, consumerSecret);
            } else {
                // Any other key name, even an unexpected one, is treated as a session-value key.
                String sessionValue = TwitterDataManager.getSessionValue(activity, it);
                if (TextUtils.isEmpty(sessionValue))
                    result.put(it, "NotFound");
                else
                    result.put(it, sessionValue);
            }
        }

        return result;
    }

    public static interface RequestMyProfileListener {
        void onReceived(Result result, Twitter.TwitterProfile profile);
    }

    public static class TwitterProfile {
        private String playerID;
        private String twitterID;
        private String nickname;
        private String profileImageURL;
        private String formattedScreenName;

        public TwitterProfile() {
        }

        /**
         * Parameter names differ from the fields: userID fills twitterID, userName fills nickname,
         * userProfileImageUrl fills profileImageURL and userScreenName fills formattedScreenName.
         */
        public TwitterProfile(String playerID, String userID, String userName, String userProfileImageUrl, String userScreenName) {
            this.playerID = playerID;
            this.twitterID = userID;
            this.nickname = userName;
            this.profileImageURL = userProfileImageUrl;
            this.formattedScreenName = userScreenName;
        }

        public String getPlayerID() {
            return this.playerID;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public String getTwitterID() {
            return this.twitterID;
        }

        public void setTwitterID(String twitterID) {
            this.twitterID = twitterID;
        }

        public String getNickname() {
            return this.nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getProfileImageURL() {
            return this.profileImageURL;
        }

        public void setProfileImageURL(String profileImageURL) {
            this.profileImageURL = profileImageURL;
        }

        public String getFormattedScreenName() {
            return this.formattedScreenName;
        }

        public void setFormattedScreenName(String formattedScreenName) {
            this.formattedScreenName = formattedScreenName;
        }

        /**
         * Used in the callback log line of requestMyProfile; null fields print as "null".
         */
        public String toString() {
            return "TwitterProfile{playerID=" + this.playerID
                    + ",twitterID=" + this.twitterID
                    + ",nickname=" + this.nickname
                    + ",profileImageURL=" + this.profileImageURL
                    + ",formattedScreenName=" + this.formattedScreenName
                    + "}";
        }
    }
}
