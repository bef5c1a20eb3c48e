/*
 * Implements a singleton email channel plug-in that keeps an access token, user key and expiry in
 * an EmailAuthAPI object and mirrors them into persistent storage through ChannelDataManager and
 * EmailAuthDataManager. checkConfiguration reads clientId, onCreatedSession builds the API with
 * that id and reloads the stored values, and signIn, autoSignIn, signOut and execute then use it;
 * until onCreatedSession has run with a context, they report "not initialized". Whenever a session
 * is found invalid, or a refresh fails with certain codes, both the in-memory token and the stored
 * copies are cleared together so a later reload cannot bring back a stale token. Outcomes reach
 * callers through listener callbacks, and autoSignIn also sends every outcome code through
 * EmailAuthLog.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.EmailAuth;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class EmailAuthImpl implements IChannel, IRequest {
    private static final String TAG = EmailAuthImpl.class.getName();
    /**
     * Compared with the version stored by EmailAuthDataManager so the new-version log is sent once
     * per version change.
     */
    private static final String VERSION = "4.9.0.1.4";

    /**
     * Manifest meta-data key that checkConfiguration reads to get the client id.
     */
    private static final String EMAIL_AUTH_CLIENT_ID = "com.zalvovan.emailauth.ClientId";

    /**
     * Assigned only in checkConfiguration, so it is still null if onCreatedSession runs before
     * that.
     */
    private String clientId;
    /**
     * Stays null until onCreatedSession runs with a non-null application context; every public
     * operation checks it before use.
     */
    private EmailAuthAPI emailAuthAPI;

    /**
     * Runs once, when the holder class is first loaded, so the version line is logged only once
     * per process.
     */
    private EmailAuthImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] EmailAuth : " + VERSION);
    }

    /**
     * Stores the current VERSION whenever it differs from the saved one, so a second call returns
     * false. For example, if the saved value is "4.9.0.1.3", the first call writes "4.9.0.1.4" and
     * returns true, and the next call returns false.
     */
    private boolean isNewVersion(Context context) {
        String sdkVersion = EmailAuthDataManager.getVersion(context);
        if (!sdkVersion.equals(VERSION)) {
            EmailAuthDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    /**
     * Holder idiom: the JVM creates the instance lazily and only once, on the first getInstance
     * call.
     */
    private static class EmailAuthImplHolder {
        static final EmailAuthImpl instance = new EmailAuthImpl();
    }

    public static EmailAuthImpl getInstance() {
        return EmailAuthImplHolder.instance;
    }

    @Override
    public void initialize() {

    }

    @Override
    public String getName() {
        return "EmailAuth";
    }

    @Override
    public String getCode() {
        // Parsed with Integer.parseInt in setChannel, so it must stay a numeric string.
        return "20";
    }

    @Override
    public String getIdKey() {
        return "mailUserKey";
    }

    /**
     * Never fails: a missing client id only logs a warning. If the context is null, clientId keeps
     * whatever value it had before.
     */
    @Override
    public boolean checkConfiguration() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            clientId = Utils.getMetaDataString(context, EMAIL_AUTH_CLIENT_ID);
        }

        if (TextUtils.isEmpty(clientId)) {
            Log.w(TAG, EMAIL_AUTH_CLIENT_ID + "is null or empty");
        }

        return true;
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    /**
     * Runs three guards in order, and each one reports its own result and returns: API not built,
     * no game token, token no longer valid. Only when all pass are the token values persisted and
     * the lookup of the player by mail user key handed to ChannelManager, which receives the
     * listener and delivers the final result.
     */
    @Override
    public void signIn(Session.ConnectToChannelListener connectToChannelListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Sends the new-version log at most once per version change, because isNewVersion records
        // the version as it checks.
        if (context != null && isNewVersion(ActivityManager.getInstance().getApplicationContext()) == true) {
            EmailAuthLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        if (emailAuthAPI == null) {
            if (connectToChannelListener != null) {
                connectToChannelListener.onConnect(new Result(65538,
                        -2002001,
                        "EmailAuth is not initialized"), new ArrayList<>());
            }
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            if (connectToChannelListener != null) {
                connectToChannelListener.onConnect(new Result(196609,
                        -2002002,
                        "not authenticated"), new ArrayList<>());
            }
            return;
        }

        // Clears the stored copies as well as the fields, so the next onCreatedSession does not
        // reload the expired token.
        if (emailAuthAPI.getToken().isSessionValid() == false) {
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";

            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");
            EmailAuthDataManager.setExpiresIn(context, 0);

            if (connectToChannelListener != null) {
                connectToChannelListener.onConnect(new Result(196609,
                        -2002104,
                        "not authenticated EmailAuth"), new ArrayList<>());
            }
            return;
        }

        // Persists the current token before the player lookup, so the stored channel ID matches
        // the key being queried.
        String accessToken = emailAuthAPI.getToken().accessToken;
        long expiresIn = emailAuthAPI.getToken().expiresIn;
        String mailUserKey = emailAuthAPI.getToken().userKey;

        ChannelDataManager.setChannelToken(context, getName(), accessToken);
        ChannelDataManager.setConnectedChannelID(context, getName(), mailUserKey);
        EmailAuthDataManager.setExpiresIn(context, expiresIn);

        ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), mailUserKey, connectToChannelListener);
    }

    /**
     * Uses the same guards as signIn but with its own -2003xxx codes, and logs each code through
     * EmailAuthLog.autoSignIn. After the guards pass, it sends a REFRESH_ACCESS_TOKEN request
     * through Executor, and the callback below handles the answer asynchronously.
     */
    @Override
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null && isNewVersion(ActivityManager.getInstance().getApplicationContext()) == true) {
            EmailAuthLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        if (emailAuthAPI == null) {
            if (channelSignInListener != null) {
                channelSignInListener.onChannelSignIn(new Result(65538,
                        -2003001,
                        "EmailAuth is not initialized"), getName());
            }
            int errorCode = -2003001;
            EmailAuthLog.autoSignIn(errorCode);
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            if (channelSignInListener != null) {
                channelSignInListener.onChannelSignIn(new Result(196609,
                        -2003002,
                        "not authenticated"), getName());
            }
            int errorCode = -2003002;
            EmailAuthLog.autoSignIn(errorCode);
            return;
        }

        if (emailAuthAPI.getToken().isSessionValid() == false) {
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";

            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");
            EmailAuthDataManager.setExpiresIn(context, 0);

            if (channelSignInListener != null) {
                channelSignInListener.onChannelSignIn(new Result(196609,
                        -2003104,
                        "not authenticated EmailAuth"), getName());
            }

            int errorCode = -2003104;
            EmailAuthLog.autoSignIn(errorCode);
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessToken",emailAuthAPI.getToken().accessToken);
        Request request = new Request();
        request.action = EmailAuth.REFRESH_ACCESS_TOKEN;
        request.params = params;
        // On resultCode 0, the token values are read back from emailAuthAPI rather than from the
        // response and are then persisted and reported as success. Any non-zero code is reported
        // as a failure that carries the server code and message.
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response == null) {
                    if (channelSignInListener != null) {
                        channelSignInListener.onChannelSignIn(new Result(65537,
                                -2003102,
                                "response is null"), EmailAuthImpl.this.getName());
                    }
                    int errorCode = -2003102;
                    EmailAuthLog.autoSignIn(errorCode);
                    return;
                }

                if (response.resultCode == 0) {
                    String accessToken = emailAuthAPI.getToken().accessToken;
                    long expiresIn = emailAuthAPI.getToken().expiresIn;
                    String mailUserKey = emailAuthAPI.getToken().userKey;

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    ChannelDataManager.setChannelToken(context, EmailAuthImpl.this.getName(), accessToken);
                    ChannelDataManager.setConnectedChannelID(context, EmailAuthImpl.this.getName(), mailUserKey);
                    EmailAuthDataManager.setExpiresIn(context, expiresIn);

                    if (channelSignInListener != null) {
                        channelSignInListener.onChannelSignIn(new Result(0,
                                "Success"), EmailAuthImpl.this.getName());
                    }

                    EmailAuthLog.autoSignIn(response.resultCode);
                } else {
                    // Only the codes listed in these two branches clear the token. Any other
                    // non-zero code leaves the stored token in place, so a later attempt can still
                    // use it.
                    if (response.resultCode == 20000 ||
                            response.resultCode == 20007 ||
                            response.resultCode == 30000) {
                        emailAuthAPI.getToken().accessToken = "";
                        emailAuthAPI.getToken().expiresIn = 0;
                        emailAuthAPI.getToken().userKey = "";

                        // Uses the context captured from the enclosing method, not the one re-read
                        // in the success branch.
                        ChannelDataManager.setChannelToken(context, EmailAuthImpl.this.getName(), "");
                        ChannelDataManager.setConnectedChannelID(context, EmailAuthImpl.this.getName(), "");
                        EmailAuthDataManager.setExpiresIn(context, 0);
                    } else if (response.resultCode == -2016104 ||
                            response.resultCode == -2016111) {
                        emailAuthAPI.getToken().accessToken = "";
                        emailAuthAPI.getToken().expiresIn = 0;
                        emailAuthAPI.getToken().userKey = "";

                        ChannelDataManager.setChannelToken(context, EmailAuthImpl.this.getName(), "");
                        ChannelDataManager.setConnectedChannelID(context, EmailAuthImpl.this.getName(), "");
                        EmailAuthDataManager.setExpiresIn(context, 0);
                    }

                    if (channelSignInListener != null) {
                        channelSignInListener.onChannelSignIn(new Result("NETMARBLES_DOMAIN",
                                65538, response.resultCode,
                                response.resultMessage), EmailAuthImpl.this.getName());
                    }

                    EmailAuthLog.autoSignIn(response.resultCode);
                }
            }
        };

        // 1 means the request was dispatched; other values are local failures
        int result = new Executor(request, emailAuthAPI).execute();

        // Turns local dispatch failures into listener results: -1 becomes "not initialized", -2
        // becomes "request is null", and any other value becomes -2003005. For example, a result
        // of 0 yields "execute failure: 0".
        if (result != 1) {
            if (result == -1) {
                if (channelSignInListener != null) {
                    channelSignInListener.onChannelSignIn(new Result(65538,
                            -2003001,
                            "EmailAuth is not initialized"), getName());
                }
                int errorCode = -2003001;
                EmailAuthLog.autoSignIn(errorCode);
            } else if (result == -2) {
                if (channelSignInListener != null) {
                    channelSignInListener.onChannelSignIn(new Result(196610,
                            -2003103,
                            "request is null"), getName());
                }
                int errorCode = -2003103;
                EmailAuthLog.autoSignIn(errorCode);
            } else {
                if (channelSignInListener != null) {
                    channelSignInListener.onChannelSignIn(new Result(65537,
                            -2003005,
                            "execute failure: " + result), getName());
                }
                int errorCode = -2003005;
                EmailAuthLog.autoSignIn(errorCode);
            }
        }
    }

    /**
     * Once the API exists, this always reports success. It resets the in-memory fields and writes
     * null for the stored channel token and ID, and 0 for the expiry.
     */
    @Override
    public void signOut(Session.DisconnectFromChannelListener disconnectFromChannelListener) {
        if (emailAuthAPI == null) {
            if (disconnectFromChannelListener != null) {
                disconnectFromChannelListener.onDisconnect(new Result(65538,
                        -2004001,
                        "EmailAuth is not initialized"));
            }
            return;
        }

        emailAuthAPI.getToken().accessToken = "";
        emailAuthAPI.getToken().expiresIn = 0;
        emailAuthAPI.getToken().userKey = "";

        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setChannelToken(context, getName(), null);
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        EmailAuthDataManager.setExpiresIn(context, 0);

        if (disconnectFromChannelListener != null) {
            disconnectFromChannelListener.onDisconnect(new Result(0, 0, "Success"));
        }
    }

    @Override
    public void print() {

    }

    /**
     * Builds a new EmailAuthAPI on every call, replacing the previous one. Stored values override
     * the token defaults only when present: a null token or ID is skipped, and so is an expiry of
     * 0 or less. For example, after signOut has saved an expiry of 0, the default expiry is kept.
     */
    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            emailAuthAPI = new EmailAuthAPI(context, clientId);

            String channelToken = ChannelDataManager.getChannelToken(context, getName());
            String linkedMailUserKey = ChannelDataManager.getConnectedChannelID(context, getName());
            long expiresIn = EmailAuthDataManager.getExpiresIn(context);

            EmailAuthToken token = emailAuthAPI.getToken();
            if (channelToken != null) {
                token.accessToken = channelToken;
            }

            if (linkedMailUserKey != null) {
                token.userKey = linkedMailUserKey;
            }

            if (expiresIn > 0) {
                token.expiresIn = expiresIn;
            }
        } else {
            Log.w(TAG, "EmailAuth initialize failure: applicationContext is null");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onUpdatedSession(int flag) {
    }

    @Override
    public void onSignedSession() {

    }

    /**
     * Returns -1 when the API has not been built, the same value autoSignIn maps to "not
     * initialized".
     */
    public int execute(Request request) {
        if (emailAuthAPI != null) {
            return emailAuthAPI.execute(request);
        } else {
            Log.e(TAG,"execute: EmailAuth is not initialized");
            return -1;
        }
    }

    /**
     * Without an API, this returns a fresh token that is not stored anywhere, so changes to it are
     * lost.
     */
    public EmailAuthToken getToken() {
        if (emailAuthAPI != null) {
            return emailAuthAPI.getToken();
        } else {
            Log.e(TAG,"execute: EmailAuth is not initialized");
            return new EmailAuthToken();
        }
    }

    /**
     * Returns an empty map when the API has not been built.
     */
    public Map<String, Object> getValues(Set<String> keys) {
        if (emailAuthAPI != null) {
            return emailAuthAPI.getValues(keys);
        } else {
            Log.e(TAG,"getValues: EmailAuth is not initialized");
            return new HashMap<String, Object>();
        }
    }

    /**
     * Sends the stored channel token as channelAccessToken, together with the player and device
     * identifiers, to the gateway URL. The network reply is converted to a string and passed
     * through the listener below, which reports exactly once.
     */
    @Override
    public void setChannel(String playerID, String channelPlayerID, String gameToken, final Session.ConnectToChannelListener connectToChannelListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String channelToken = ChannelDataManager.getChannelToken(context, getName());

        Map<String, String> params = new HashMap<String, String>();
        params.put("channelAccessToken", channelToken);
        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                // If the transport result is not a success, it is forwarded unchanged and the body
                // is not parsed.
                if (result.isSuccess()) {
                    try {
                        JSONObject response = new JSONObject(data);

                        // getInt and getString throw when a key is missing, so a body that lacks
                        // errorCode is reported as a JSON failure even when resultCode is 200.
                        int resultCode = response.getInt("resultCode");
                        String resultMessage = response.getString("resultMessage");
                        int errorCode = response.getInt("errorCode");
                        if (resultCode == 200) {
                            result = new Result(0,
                                    "Success");
                        } else {
                            result = new Result(65538,
                                    "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613,
                                e.getMessage());
                    }
                }

                if (connectToChannelListener != null) {
                    connectToChannelListener.onConnect(result, new ArrayList<>());
                }
            }
        };

        String url = SessionImpl.getInstance().getUrl("authUrl");
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String androidId = Utils.getAndroidID(context);
        // The Kotlin callback must return Unit.INSTANCE. The code string from getCode is parsed to
        // an int here.
        ChannelNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getGatewayUrlAuth(), gameCode, playerID, deviceKey, gameToken, Integer.parseInt(getCode()), channelPlayerID, androidId, params,
                (result, json) -> { listener.onReceive(result, json.toString()); return kotlin.Unit.INSTANCE; });
    }
}
