package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Facebook SDK's access token (a sign-in service, not part of this project). The
 * login (LoginManager) issues it for the app id of the manifest's com.facebook.sdk.ApplicationId
 * and the user that the device's login answers with. Its string is unsigned: base64url of
 * {"app_id", "user_id", "expires" (seconds)}, which the platform server stand-in reads; once it
 * has expired, neither that server nor the Graph stand-in (GraphRequest) answers for it. The
 * current token is kept in memory until LoginManager.logOut.
 */
public final class AccessToken {
    /** A refreshed token's lifetime, as a login's: 60 days. */
    public static final long LIFETIME_SECONDS = 60L * 24 * 3600;
    /**
     * Held only in memory, so gone after a process restart, unlike the SDK, which caches the
     * current token in its preferences.
     */
    private static AccessToken current;

    private final String applicationId;
    private final String userId;
    private final long expires;

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    public AccessToken(String applicationId, String userId, long expires) {
        this.applicationId = applicationId;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** Extends the current token by a lifetime, unless it has expired; answers on the main thread. */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        final AccessToken token = current;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.isExpired()) {
                    callback.OnTokenRefreshFailed(new FacebookException("Error validating access token: Session has expired"));
                    return;
                }
                current = new AccessToken(token.applicationId, token.userId, System.currentTimeMillis() / 1000 + LIFETIME_SECONDS);
                callback.OnTokenRefreshed(current);
            }
        });
    }

    public boolean isExpired() {
        return System.currentTimeMillis() / 1000 >= expires;
    }

    public String getToken() {
        try {
            String claims = new JSONObject().put("app_id", applicationId).put("user_id", userId).put("expires", expires).toString();
            return Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String toString() {
        return "{AccessToken user_id:" + userId + " app_id:" + applicationId + " expires:" + expires + "}";
    }
}
