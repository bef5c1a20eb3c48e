package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Google Sign-In (a sign-in service, not part of this project). The device's answer
 * to the sign-in intent is an Intent with the chosen account's id in the extra "id", or with a
 * failure's status code in "statusCode" (12501: the user cancelled). The account gets an id token
 * for the client id of the options: an unsigned JWT whose "sub" is the account id and "aud" the
 * client id. The last account signed in is kept until signOut.
 */
public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static GoogleSignInAccount signedIn;
    private static String clientId;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        clientId = options.idTokenClientId;
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        int statusCode = data.getIntExtra("statusCode", 0);
        String id = data.getStringExtra("id");
        if (statusCode != 0) {
            return new Task<>(null, new ApiException(statusCode));
        }
        if (id != null) {
            signedIn = new GoogleSignInAccount(id, idToken(id));
        }
        return new Task<>(id == null ? null : signedIn, null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Held only in memory, so null after a process restart, unlike Play services, which keeps
        // the account.
        return signedIn;
    }

    private static String idToken(String id) {
        try {
            String claims = new JSONObject().put("iss", "accounts.google.com").put("sub", id).put("aud", clientId).toString();
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                    + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
