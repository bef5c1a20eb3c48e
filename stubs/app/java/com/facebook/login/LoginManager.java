package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's login (a sign-in service, not part of this project). A login
 * starts the device's Facebook login screen for a result (action com.facebook.LOGIN, with the app
 * id and the permissions asked for). The device's answer, which the app hands to its
 * CallbackManager, is RESULT_CANCELED (cancelled), an Intent with an "error" message, or one with
 * the user's "id" and, when given, the token's "expires_in" seconds (else 60 days). The token (see
 * AccessToken) is for the app id of the manifest's com.facebook.sdk.ApplicationId and becomes the
 * current one.
 */
public final class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** The login's request code, the SDK's first callback code. */
    public static final int REQUEST_CODE = 0xface;
    private static final LoginManager instance = new LoginManager();

    private String applicationId;
    private Set<String> permissions = new LinkedHashSet<>();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return answer(resultCode, data, callback);
            }
        });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        ((CallbackManagerImpl) callbackManager).unregisterCallback(REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = new LinkedHashSet<>(permissions);
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            applicationId = metaData == null ? null : metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
        Intent login = new Intent(ACTION_LOGIN).putExtra("app_id", applicationId).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(login, REQUEST_CODE);
    }

    public void logOut() {
        // Only the token is cleared here, while the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean answer(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            callback.onCancel();
        } else if (data.hasExtra("error")) {
            callback.onError(new FacebookException(data.getStringExtra("error")));
        } else {
            long expires = System.currentTimeMillis() / 1000 + data.getLongExtra("expires_in", AccessToken.LIFETIME_SECONDS);
            AccessToken token = new AccessToken(applicationId, data.getStringExtra("id"), expires);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token, permissions));
        }
        return true;
    }
}
