package com.zalvovan;

import android.net.Uri;

/** The game's listeners for rewards given by the SDK's pages and for the game's own links. */
public class AppEvents {
    public interface RewardListener {
        void onRewarded();
    }

    public interface DeepLinkListener {
        void onDeepLink(Uri uri);
    }

    private static RewardListener rewardListener;
    private static DeepLinkListener deepLinkListener;

    public static void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    public static void setDeepLinkListener(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /** A page of the SDK gave the player a reward. */
    public static void onRewarded() {
        if (rewardListener != null) {
            rewardListener.onRewarded();
        }
    }

    /** A link with the game's scheme that no plugin takes. */
    public static void onDeepLink(Uri uri) {
        if (deepLinkListener != null) {
            deepLinkListener.onDeepLink(uri);
        }
    }
}
