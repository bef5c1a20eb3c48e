/*
 * Plugs an email-based sign-in channel into the host session framework as a lazily created
 * singleton that answers its channel, request and deep-link callbacks. checkConfiguration reads
 * the client id from manifest metadata. onCreatedSession then builds the EmailAuthAPI with that id
 * and seeds its token from locally stored values, and onSignedSession passes the game token to the
 * API. signIn and autoSignIn need the API to exist and a non-empty game token; each sends a
 * Request through an Executor and turns both the immediate return code and the later Response into
 * a Result for the caller's listener. Successful sign-ins copy the token and user key into
 * ChannelDataManager; sign-out and some auto-sign-in failures clear the in-memory token and both
 * local stores.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvovan.EmailAuth;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Util;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAuthV2Impl implements IChannel, IRequest, IDeepLink {
    /**
     * Manifest metadata key that checkConfiguration reads; its value becomes clientId and is later
     * handed to EmailAuthAPI.
     */
    private static final String EMAIL_AUTH_CLIENT_ID = "com.zalvovan.emailauth.ClientId";
    private static final String TAG = EmailAuthV2Impl.class.getName();
    /**
     * isNewVersion compares this string with the stored version, so changing it makes the next
     * sign-in or auto sign-in report a new version exactly once.
     */
    public static final String VERSION = "4.9.0.1.4";

    /**
     * Stays null until onCreatedSession runs with an application context. signIn, autoSignIn,
     * signOut, onSignedSession, execute, getToken and getValues all test it and take their "not
     * initialized" branch while it is null.
     */
    private EmailAuthAPI emailAuthAPI;
    /**
     * Set by checkConfiguration and read only in onCreatedSession, so checkConfiguration must run
     * first or the API is built with a null id.
     */
    private String clientId;
    /**
     * Set from outside through setEmailAuthViewListener and used by onDeepLink's "/callback" path.
     * Nothing here clears it, so a later "/callback" link reaches the same listener again.
     */
    private Executor.EmailAuthViewListener savedListener;

    /**
     * Private so that the holder class is the only creator; the version is logged once, when the
     * singleton is built.
     */
    private EmailAuthV2Impl() {
        android.util.Log.i(TAG, "[Plug-in Version] EmailAuth : " + VERSION);
    }

    public static EmailAuthV2Impl getInstance() {
        return EmailAuthV2Impl.EmailAuthv2ImplHolder.instance;
    }

    /**
     * Initialization-on-demand holder: the JVM creates the instance on the first getInstance call,
     * and class initialization makes that creation happen once even across threads.
     */
    private static class EmailAuthv2ImplHolder {
        static final EmailAuthV2Impl instance = new EmailAuthV2Impl();
    }

    @Override
    public void print() {

    }

    @Override
    public String getName() {
        return "EmailAuth";
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public String getCode() {
        // setChannel parses this with Integer.parseInt, so it must stay a plain decimal integer.
        return "20";
    }

    @Override
    public String getIdKey() {
        return "mailUserKey";
    }

    /**
     * Always returns true, even when the client id is missing; a null or empty id only logs a
     * warning. With a null context, clientId keeps whatever value it had before.
     */
    @Override
    public boolean checkConfiguration() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context != null) {
            clientId = Utils.getMetaDataString(context, EMAIL_AUTH_CLIENT_ID);
        }

        if (TextUtils.isEmpty(clientId))
            Log.w(TAG, EMAIL_AUTH_CLIENT_ID + "is null or empty");
        return true;

    }

    @Override
    public void initialize() {
        
    }

    /**
     * Needs clientId from checkConfiguration. Restores persisted values onto the API's token: a
     * stored null access token or user key, or an expiry of zero or less, leaves the token's own
     * value in place. Without a context, emailAuthAPI stays null and later calls report "not
     * initialized".
     */
    @Override
    public void onCreatedSession() {
        final Context context = ActivityManager.getInstance().getApplicationContext();

        if (context != null) {
            emailAuthAPI = new EmailAuthAPI(context, clientId);

            String accessToken = EmailAuthDataManager.getAccessToken(context);
            String userKey = EmailAuthDataManager.getUserKey(context);
            long expiresIn = EmailAuthDataManager.getExpiresIn(context);

            // The fields are written directly onto the object returned by getToken, so no setter
            // is involved.
            EmailAuthToken token = emailAuthAPI.getToken();
            if (accessToken != null) token.accessToken = accessToken;
            if (userKey != null) token.userKey = userKey;
            if (expiresIn > 0) token.expiresIn = expiresIn;
        } else {
            Log.w(TAG, "EmailAuth initialize failure: applicationContext is null");
        }
    }

    @Override
    public void onInitializedSession() {

    }

    /**
     * Sends the current game token to the API under "gameToken". When the token is empty, the map
     * is still sent, just without that key.
     */
    @Override
    public void onSignedSession() {
        if (emailAuthAPI == null) {
            Log.e(TAG, "onSignedSession: EmailAuth is not initialized");
            return;
        }
        Map<String, Object> emailAuthValues = new HashMap<String, Object>();
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (!TextUtils.isEmpty(gameToken)) {
            emailAuthValues.put("gameToken", gameToken);
        }
        emailAuthAPI.setValues(emailAuthValues);
    }

    @Override
    public void onUpdatedSession(int state) {

    }

    /**
     * Steps run in order: version report, initialization check, game-token check, then an
     * AUTHENTICATE request. Each early failure answers the listener with an empty list and
     * returns. On resultCode 0 the callback saves token and user key, then hands the listener to
     * requestPlayerInfoByChannelID, which answers it instead of this method.
     */
    @Override
    public void signIn(final Session.ConnectToChannelListener listener) {
        if (ActivityManager.getInstance().getApplicationContext()!=null) {
            // isNewVersion also stores VERSION, so the report goes out only on the first sign-in
            // after the stored version changes.
            if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
                EmailAuthLog.sendNewVersion(getName() , VERSION ,  ConfigurationImpl.getInstance().getGameCode());
            }
        }

        if (emailAuthAPI == null) {
            final Result result = new Result(65538, -2002001,
                    "EmailAuth is not initialized");
            if (listener != null)
                listener.onConnect(result, new ArrayList<>());

            return;
        }

        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            final Result result = new Result(196609, -2002002,
                    "not authenticated");
            if (listener != null)
                listener.onConnect(result, new ArrayList<>());
            return;
        }

        Request request = new Request();
        request.action = EmailAuth.AUTHENTICATE;
        request.callback = new Callback() {
            public void onReceived(Response response) {
                if (response == null) {
                    if (listener != null) {
                        Result result = new Result(65537, -2002102,
                                "response is null");
                        listener.onConnect(result, new ArrayList<>());
                    }
                } else {
                    if (response.resultCode == 0) {
                        // The Response carries only a code and a message; the token and user key
                        // are read back from the API's token after the request succeeded.
                        final String accessToken = emailAuthAPI.getToken().accessToken;
                        final String userKey = emailAuthAPI.getToken().userKey;
                        final Context context = ActivityManager.getInstance().getApplicationContext();
                        ChannelDataManager.setChannelToken(context, getName(), accessToken);
                        ChannelDataManager.setConnectedChannelID(context, getName(), userKey);

                        ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), userKey, listener);
                    } else if( response.resultCode == -2021004 ){
                        if (listener != null) {
                            Result result = new Result("NETMARBLES_DOMAIN", 131073, response.resultCode,
                                    response.resultMessage);
                            listener.onConnect(result, new ArrayList<>());
                        }
                    } else {
                        if (listener != null) {
                            Result result = new Result("NETMARBLES_DOMAIN", 65538, response.resultCode,
                                    response.resultMessage);
                            listener.onConnect(result, new ArrayList<>());
                        }
                    }
                }
            }
        };

        // Only a return of 1 leaves the listener to the callback. For -1, -2 and any other value
        // the listener is answered here; for example, a return of 0 yields "execute failure: 0".
        int execute = new Executor(request, emailAuthAPI).execute();
        if (execute == 1) {
            // Waiting Callback
        } else if (execute == -1) {
            if (listener != null) {
                Result result = new Result(65538, -2002001,
                        "EmailAuth is not initialized");
                listener.onConnect(result, new ArrayList<>());
            }
        } else if (execute == -2) {
            if (listener != null) {
                Result result = new Result(196610, -2002103,
                        "request is null");
                listener.onConnect(result, new ArrayList<>());
            }
        } else {
            if (listener != null) {
                Result result = new Result(65537, -2002005,
                        "execute failure: " + execute);
                listener.onConnect(result, new ArrayList<>());
            }
        }
    }

    /**
     * Uses the same guards as signIn but with -2003xxx detail codes. Every path that finishes here
     * or in the callback also sends its detail code to EmailAuthLog.autoSignIn; a return of 1 from
     * execute defers that to the callback.
     */
    @Override
    public void autoSignIn(final Session.ChannelSignInListener listener) {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        if (context!=null) {
            if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
                EmailAuthLog.sendNewVersion(getName() , VERSION ,  ConfigurationImpl.getInstance().getGameCode());
            }
        }

        if (emailAuthAPI == null) {
            final Result result = new Result(65538, -2003001,
                    "EmailAuth is not initialized");
            EmailAuthLog.autoSignIn(result.getDetailCode());
            if (listener != null)
                listener.onChannelSignIn(result, getName());
            return;
        }

        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            final Result result = new Result(196609, -2003002,
                    "not authenticated");
            if (listener != null)
                listener.onChannelSignIn(result, getName());

            EmailAuthLog.autoSignIn(result.getDetailCode());
            return;
        }

        // If the stored token is not valid, no request is sent. The user sees a toast built from
        // the stored email, the in-memory token and both stores are cleared, and the listener gets
        // -2003104.
        boolean isSessionValid = emailAuthAPI.getToken().isSessionValid();
        // 세션이 유효하지 않으면 에러메세지 출력으로 처리하고 리턴한다.
        // 이 경우는 자동로그인을 시도해도 로그인이 되지 않았고, 현재 스태이트를 초기화한다.
        if (!isSessionValid) {
            if (context != null) {
                String email = EmailAuthDataManager.getEmailAddress(context);
                String message = ActivityManager.getInstance()
                        .getActivity()
                        .getString(Utils.getStringId(context, "nm_email_auth_auto_signin_fail_message"));
                // The stored email is put on its own line above the localized failure text.
                message = email + "\n" + message;
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0L;
            emailAuthAPI.getToken().userKey = "";

            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");

            EmailAuthDataManager.setUserKey(context, "");
            EmailAuthDataManager.setAccessToken(context, "");
            EmailAuthDataManager.setExpiresIn(context, 0);
            EmailAuthDataManager.setEmailAddress(context, "");
            EmailAuthDataManager.setRefreshToken(context, "");
            if (listener != null) {
                final Result result = new Result(196609, -2003104,
                        "not authenticated EmailAuth");
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003104);
            return;
        }

        // Auto sign-in uses Executor's REFRESH_TOKEN action, not EmailAuth.AUTHENTICATE as signIn
        // does.
        Request request = new Request();
        request.action = Executor.REFRESH_TOKEN;
        request.callback = new Callback() {
            public void onReceived(Response response) {
                if (response == null) {
                    if (listener != null) {
                        Result result = new Result(65537, -2003102,
                                "response is null");
                        listener.onChannelSignIn(result, getName());
                    }
                    EmailAuthLog.autoSignIn(-2003102);
                } else {
                    if (response.resultCode == 0) {
                        final String accessToken = emailAuthAPI.getToken().accessToken;
                        final String userKey = emailAuthAPI.getToken().userKey;
                        final Context context = ActivityManager.getInstance().getApplicationContext();
                        ChannelDataManager.setChannelToken(context, getName(), accessToken);
                        ChannelDataManager.setConnectedChannelID(context, getName(), userKey);
                        // Unlike signIn, success is reported straight to the listener here, with
                        // no player-info lookup.
                        if (listener != null) {
                            Result result = new Result(0, "Success");
                            listener.onChannelSignIn(result, getName());
                        }
                        EmailAuthLog.autoSignIn(response.resultCode);
                    } else {

                        // This refers to the context captured at the start of autoSignIn, not the
                        // one declared in the success branch. The toast is shown for any non-zero
                        // result, but only the four codes below wipe the saved session; for other
                        // codes the stored token stays and a later auto sign-in can try it again.
                        if (context!=null) {
                            String email = EmailAuthDataManager.getEmailAddress(context);

                            String message = ActivityManager.getInstance()
                                    .getActivity()
                                    .getString(Utils.getStringId(context, "nm_email_auth_auto_signin_fail_message"));
                            message = email + "\n" + message;
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                        //자동로그인이 실패하면 에러코드를 리턴하고, 아래 에러코드인 경우 현재 스태이트를 초기화한다.
                        if (
                            response.resultCode == 4001 ||
                            response.resultCode == 4002 ||
                            response.resultCode == 4003 ||
                            response.resultCode == 3005){
                            Log.e("####","##response.resultCode: " + response.resultCode);
                            emailAuthAPI.getToken().accessToken = "";
                            emailAuthAPI.getToken().expiresIn = 0L;
                            emailAuthAPI.getToken().userKey = "";

                            ChannelDataManager.setChannelToken(context, getName(), "");
                            ChannelDataManager.setConnectedChannelID(context, getName(), "");

                            //로컬에 저장된 데이터를 초기화한다.
                            EmailAuthDataManager.setUserKey(context, "");
                            EmailAuthDataManager.setAccessToken(context, "");
                            EmailAuthDataManager.setExpiresIn(context, 0);
                            EmailAuthDataManager.setEmailAddress(context, "");
                            EmailAuthDataManager.setRefreshToken(context, "");
                        }

                        if (listener != null) {
                            Result result = new Result("NETMARBLES_DOMAIN", 65538, response.resultCode,
                                    response.resultMessage);
                            listener.onChannelSignIn(result, getName());
                        }
                        EmailAuthLog.autoSignIn(response.resultCode);
                    }
                }
            }
        };

        int execute = new Executor(request, emailAuthAPI).execute();
        if (execute == 1) {
            // Waiting Callback
        } else if (execute == -1) {
            if (listener != null) {
                Result result = new Result(65538, -2003001,
                        "EmailAuth is not initialized");
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003001);
        } else if (execute == -2) {
            if (listener != null) {
                Result result = new Result(196610, -2003103,
                        "request is null");
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003103);
        } else {
            if (listener != null) {
                Result result = new Result(65537, -2003005,
                        "execute failure: " + execute);
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003005);
        }
    }

    /**
     * Signs out locally, with no server call, and reports success; the only failure is a null
     * emailAuthAPI. The channel token, connected id, email and refresh token are written as null,
     * while user key and access token become "" and expiry becomes 0.
     */
    @Override
    public void signOut(Session.DisconnectFromChannelListener listener) {
        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(65538, -2004001,
                        "EmailAuth is not initialized");
                listener.onDisconnect(result);
            }
            return;
        }

        emailAuthAPI.getToken().accessToken = "";
        emailAuthAPI.getToken().expiresIn = 0L;
        emailAuthAPI.getToken().userKey = "";

        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setChannelToken(context, getName(), null);
        ChannelDataManager.setConnectedChannelID(context, getName(), null);

        EmailAuthDataManager.setUserKey(context, "");
        EmailAuthDataManager.setAccessToken(context, "");
        EmailAuthDataManager.setExpiresIn(context, 0);
        EmailAuthDataManager.setEmailAddress(context, null);
        EmailAuthDataManager.setRefreshToken(context, null);

        if (listener != null) {
            final Result result = new Result(0, 0, "Success");
            listener.onDisconnect(result);
        }
    }


    /**
     * Dispatch depends only on the URI path. "/callback" completes the saved view listener with
     * code -1 and "user cancel", "/close" forwards closeId to WebViewBroadcast.requestClose, and
     * any other path is only logged.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);
        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            return;
        }


        String action = uri.getPath();
        if (TextUtils.isEmpty(action)) {
            Log.w(TAG, "path is null or empty.");
            return;
        }

        switch (action) {
            case "/callback":{
                if(savedListener != null){
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";

                    savedListener.onResult(response);
                }
                break;
            }
            case "/close": {
                // Uri.getQueryParameter returns null when closeId is absent, and that null is
                // passed on as is.
                String closeId = uri.getQueryParameter("closeId");
                WebViewBroadcast.requestClose(null, closeId);
                break;
            }
            default: {
                Log.w(TAG, "undefined path.");
                break;
            }
        }
    }

    /**
     * Replaces any earlier listener; it is the only target of the "/callback" deep link.
     */
    public void setEmailAuthViewListener(Executor.EmailAuthViewListener savedListener){
        this.savedListener =  savedListener;
    }

    /**
     * Delegates to the API. The -1 returned when it is missing is the same code signIn and
     * autoSignIn map to "not initialized".
     */
    public int execute(Request request) {
        if (emailAuthAPI != null) {
            return emailAuthAPI.execute(request);
        } else {
            Log.e(TAG, "execute: EmailAuth is not initialized");
            return -1;
        }
    }

    /**
     * Never returns null. Before initialization each call gets a fresh empty token, so writes made
     * to it are lost.
     */
    public EmailAuthToken getToken() {
        if (emailAuthAPI != null) {
            return emailAuthAPI.getToken();
        } else {
            Log.e(TAG, "execute: EmailAuth is not initialized");
        }

        return new EmailAuthToken();
    }

    /**
     * Returns an empty map before initialization instead of null.
     */
    public Map<String, Object> getValues(Set<String> keySet) {
        if (emailAuthAPI != null) {
            return emailAuthAPI.getValues(keySet);
        } else {
            Log.e(TAG, "getValues: EmailAuth is not initialized");
            return new HashMap<>();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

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

    /**
     * Links the player to this channel on the server, sending the token that signIn or autoSignIn
     * stored in ChannelDataManager as "channelAccessToken" and the parsed channel code (20). The
     * callback turns the network Result and JSON body into one Result for the listener.
     */
    @Override
    public void setChannel(String playerID, String targetPlayerID, String gameToken, final Session.ConnectToChannelListener connectToChannelListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String accessToken = ChannelDataManager.getChannelToken(context, getName());

        Map<String, String> map = new HashMap<>();
        map.put("channelAccessToken", accessToken);

        ChannelNetwork.INSTANCE.setChannel(
                PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                ConfigurationImpl.getInstance().getGameCode(),
                playerID,
                SessionImpl.getInstance().getDeviceKey(),
                gameToken,
                Integer.parseInt(getCode()),
                targetPlayerID,
                Util.getNMDeviceKey(),
                map,
                new Function2<Result, JSONObject, Unit>() {
                    @Override
                    public Unit invoke(Result result, JSONObject jsonObject) {
                        Result resultToReturn;
                        // On success the body's errorCode decides: 0 gives Success, and any other
                        // value gives code 65538 with the server code and message. For example,
                        // {"errorCode":5,"errorMessage":"x"} yields Result(65538, 5, "...
                        // errorCode : 5, errorMessage : x ..."). getInt and getString throw if a
                        // key is missing, which leads to the catch.
                        if (result.isSuccess()) {
                            try {
                                int errorCode = jsonObject.getInt("errorCode");
                                if (errorCode != 0) {
                                    String errorMessage = jsonObject.getString("errorMessage");
                                    String message = "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})";
                                    resultToReturn = new Result(65538, errorCode, message);
                                } else {
                                    resultToReturn = new Result(0, "Success");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A missing or mistyped field in a successful body becomes detail
                                // code -3103201, with the JSON parser's message plus the endpoint
                                // path.
                                resultToReturn = new Result(196613, -3103201, e.getMessage() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                            }
                        } else {
                            // For failures with code 65538, optInt returns 0 when errorCode is
                            // absent, so the original detail code plus HTTP status is used instead
                            // of server fields.
                            if (result.getCode() == 65538) {
                                int errorCode = jsonObject.optInt("errorCode");
                                if (errorCode != 0) {
                                    String errorMessage = jsonObject.optString("errorMessage");
                                    String message = "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})";
                                    resultToReturn = new Result(65538, errorCode, message);
                                } else {
                                    String message = result.getMessage() + " : " + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})";
                                    resultToReturn = new Result(65538, result.getDetailCode(), message);
                                }
                            } else {
                                // Other failure codes keep their own code and detail code; only
                                // the message gains the HTTP status and endpoint path.
                                String message = result.getMessage() + " : " + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})";
                                resultToReturn = new Result(result.getCode(), result.getDetailCode(), message);
                            }
                        }

                        if (connectToChannelListener != null) {
                            connectToChannelListener.onConnect(resultToReturn, new ArrayList<>());
                        }

                        return null;
                    }
                }
        );

    }


    /**
     * Returns true at most once per version change, because it stores VERSION as soon as it sees a
     * difference; later calls then match and return false.
     */
    private boolean isNewVersion(Context context){
        String localVersion = EmailAuthDataManager.getVersion(context);

        if (!localVersion.equals(VERSION)) {
            EmailAuthDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }
}
