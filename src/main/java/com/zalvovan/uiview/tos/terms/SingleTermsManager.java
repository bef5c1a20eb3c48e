/*
 * Checks the terms code before handing it to TermsOfServiceManager.show; an empty or null code
 * fails at once through the listener, without asking the server.
 */
package com.zalvovan.uiview.tos.terms;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.uiview.TermsListener;

import kotlin.Pair;

/** The terms screen for one terms of the game (TermsOfService.show(termsCode, listener)). */
public class SingleTermsManager {
    private static final String TAG = "SingleTermsManager";

    public static void show(String termsCode, TermsListener listener) {
        if (TextUtils.isEmpty(termsCode)) {
            Log.w(TAG, "termsCode is empty");
            // Code and message come from TermsListener's predefined pair; with a null listener the
            // failure goes unreported.
            Pair<Integer, String> failure = TermsListener.Companion.getRESULT_FAILED_TERMS_CODE_EMPTY();
            if (listener != null) listener.onFailed(failure.getFirst(), failure.getSecond(), null);
            return;
        }
        TermsOfServiceManager.Companion.show(termsCode, listener);
    }
}
