package com.facebook;

/** Stand-in for the Facebook SDK's answer to a login (see LoginManager). */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
