package com.zalvovan.uiview.tos.terms;

import android.content.res.Configuration;

import com.zalvovan.Log;
import com.zalvovan.uiview.TermsListener;

/**
 * The terms screen for every terms of the game that the player has not agreed to
 * (TermsOfService.show(listener)), and the open terms screen's part in the activity's life.
 */
public class MultipleTermsManager {
    private static final String TAG = "MultipleTermsManager";

    public static void show(TermsListener listener) {
        // A null termsCode asks for every terms of the game.
        TermsOfServiceManager.Companion.show(null, listener);
    }

    /** The terms screen, hidden while the activity was stopped, comes back. */
    public static void onResume() {
        TermsOfServiceManager.Companion.setScreenVisible(true);
    }

    public static void onStop() {
        // Hidden while stopped and shown again by onResume; with no screen open, both do nothing.
        TermsOfServiceManager.Companion.setScreenVisible(false);
    }

    /** The screen is a full-screen window whose page lays itself out again; nothing is kept by orientation. */
    public static void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged : " + newConfig.orientation);
    }
}
