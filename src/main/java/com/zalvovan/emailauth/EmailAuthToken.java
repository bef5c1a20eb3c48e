package com.zalvovan.emailauth;

import android.text.TextUtils;

import com.zalvovan.util.Utils;

/** The e-mail account's token: its access token, the account's key, and when it expires (epoch seconds). */
public class EmailAuthToken {
    public String accessToken = "";
    public long expiresIn = 0;
    public String userKey = "";

    /** Whether it holds an account's token that has not expired. */
    public boolean isSessionValid() {
        // expiresIn is in epoch seconds, so the millisecond clock is divided by 1000. An expiry
        // equal to the current second already counts as expired.
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(userKey) && expiresIn > Utils.getCurrentTimeMillis() / 1000;
    }
}
