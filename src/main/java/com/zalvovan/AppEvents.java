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

    /**
     * One listener of each kind per process. A set replaces the previous one; null clears it.
     */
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
        // With no listener set, the reward is dropped, not kept for later.
        if (rewardListener != null) {
            rewardListener.onRewarded();
        }
    }

    /**
     * A link with the game's scheme that no plugin takes. The host app.event.manager is the app's
     * event manager: /purchase?resultCode=0 is a reward given by a kit's page.
     */
    public static void onDeepLink(Uri uri) {
        // Every event-manager link stops here. A path other than /purchase, or a resultCode other
        // than "0", is dropped, not passed to the listener.
        if ("app.event.manager".equals(uri.getHost())) {
            if ("/purchase".equals(uri.getPath()) && "0".equals(uri.getQueryParameter("resultCode"))) {
                onRewarded();
            }
        } else if (deepLinkListener != null) {
            deepLinkListener.onDeepLink(uri);
        }
    }
}
