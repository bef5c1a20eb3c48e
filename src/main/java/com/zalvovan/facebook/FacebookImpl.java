/*
 * Connects the app's session layer to Facebook login as one channel plugin, reached through a
 * lazily created singleton. signIn reuses a current access token after refreshing it. With no
 * token, it registers facebookCallback and starts an interactive login. On login success,
 * requestIDsForBusiness resolves the channel ID, stores it and the token through
 * ChannelDataManager, and hands the ID to ChannelManager for the player lookup. The waiting
 * ConnectToChannelListener sits in a field between signIn and these callbacks and is cleared once
 * answered. setChannel and requestProfiles call the auth gateway through ChannelNetwork, and
 * fetchDeferredAppLinkData copies ad-campaign values from a deferred app link into static fields
 * that sendLog reports.
 */
package com.zalvovan.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalvovan.Configuration;
import com.zalvovan.Facebook;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.UtilsDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists: the constructor is private, and the instance is created through
 * FacebookImplHolder.
 */
public class FacebookImpl implements IChannel {

    private static final String TAG = FacebookImpl.class.getName();
    /**
     * This class name is passed to Utils.containsClass to test whether the Facebook SDK is
     * present; signIn, autoSignIn, signOut, print and onActivityResult check it before touching
     * the SDK.
     */
    private static final String PACKAGE_NAME = "com.facebook.AccessToken";

    /**
     * Plugin version. It is logged at construction, and isNewVersion compares it with the stored
     * value so that a change is reported once.
     */
    private static final String VERSION = "4.9.0.1.1";
    /**
     * These four values are written by the deferred app-link callback and read by sendLog. Because
     * they are static, each fetch overwrites the previous one, and a query parameter missing from
     * the link leaves null.
     */
    private static String deepLink;
    private static String campaignName;
    private static String adSetName;
    private static String adName;

    /**
     * Created once in the constructor. onActivityResult forwards activity results to it, which is
     * how the outcome of login() reaches facebookCallback.
     */
    private CallbackManager callbackManager;
    /**
     * Holds the listener of the sign-in that is waiting for the login flow. Each finishing path
     * calls it at most once and then sets it to null, so a later event cannot report a second
     * time.
     */
    private Session.ConnectToChannelListener connectToChannelListener;
    /**
     * Registered with LoginManager only for an interactive login. onSuccess does not answer the
     * listener itself; it leaves the field set for requestIDsForBusiness, which finishes the
     * sign-in.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult result) {
            Log.v(TAG, "onSuccess : " + result);

            requestIDsForBusiness();
        }

        @Override
        public void onCancel() {
            Log.v(TAG, "onCancel");

            // A null listener means no sign-in is waiting, so only the callback registration is
            // removed.
            if (connectToChannelListener != null) {
                Result result = new Result(131073, "onCancel");
                connectToChannelListener.onConnect(result, new ArrayList<>());
                connectToChannelListener = null;
            }

            removeFacebookCallback();
        }

        @Override
        public void onError(FacebookException error) {
            Log.w(TAG, "onError : " + error);

            // The SDK's exception message goes both to the listener and to FacebookLogger as a
            // login error, under the FACEBOOK_DOMAIN domain.
            Result result = new Result("FACEBOOK_DOMAIN", 65538, error.getMessage());
            FacebookLogger.e("[signIn] - " + result.toString(), "FACEBOOK_LOGIN_ERROR", null);
            if (connectToChannelListener != null) {
                connectToChannelListener.onConnect(result, new ArrayList<>());
                connectToChannelListener = null;
            }

            removeFacebookCallback();
        }

    };

    /**
     * Runs once, when FacebookImplHolder is first loaded. The CallbackManager therefore exists
     * before any signIn registers facebookCallback against it.
     */
    private FacebookImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] " + getName() + " : " + VERSION);

        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Stops LoginManager results from reaching facebookCallback after a flow ends; signIn
     * registers the callback again before each new login.
     */
    private void removeFacebookCallback() {
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    @Override
    public String getName() {
        return "Facebook";
    }

    /**
     * Channel code as text. setChannel parses it with Integer.parseInt and requestProfiles sends
     * it as is, so it must stay numeric.
     */
    @Override
    public String getCode() {
        return "1";
    }

    /**
     * JSON key under which each player entry in the profiles response carries this channel's ID;
     * requestProfiles reads it through getIdKey.
     */
    @Override
    public String getIdKey() {
        return "facebookKey";
    }

    @Override
    public boolean checkConfiguration() {
        return true;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void print() {
        // Without the SDK classes, FacebookSdk cannot be queried, so only the "not found" line is
        // logged.
        if (!Utils.containsClass(PACKAGE_NAME)) {
            Log.i(TAG, "Not found " + getName() + " SDK");

            return;
        }

        android.util.Log.i(TAG, getName() + " SDK version " + FacebookSdk.getSdkVersion());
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

    /**
     * A copy of the caller's permission list, when present, gets public_profile added. With no
     * list, the request uses email plus public_profile.
     */
    private void login() {
        Activity activity = ActivityManager.getInstance().getActivity();

        // Copying leaves the shared Facebook.facebookPermissions list unchanged while
        // public_profile is appended. For example, ["email"] is sent as ["email",
        // "public_profile"].
        List<String> facebookPermissions = Facebook.facebookPermissions == null ? null : new ArrayList<>(Facebook.facebookPermissions);
        if (facebookPermissions != null) {
            if (!facebookPermissions.contains("public_profile")) {
                facebookPermissions.add("public_profile");
            } else {
                Log.v(TAG, "public_profile already included");
            }
        } else {
            Log.v(TAG, "facebookPermissions is null");

            facebookPermissions = new ArrayList<>();
            facebookPermissions.add("email");
            facebookPermissions.add("public_profile");
        }

        // Starts the SDK login UI. The result comes back through onActivityResult and
        // callbackManager to facebookCallback, so the caller must have registered the callback and
        // stored the listener before calling this.
        LoginManager
            .getInstance()
            .logInWithReadPermissions(activity, facebookPermissions);
    }

    @Override
    public void signIn(final Session.ConnectToChannelListener connectToChannelListener) {
        // Version reporting needs a live activity and runs before the SDK checks, so it happens
        // even when this sign-in then fails.
        if (ActivityManager.getInstance().getActivity() != null) {
            if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
                FacebookLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
            }
        }

        // connectToChannelListener must be non-null: it is called here and on the other early
        // returns without a check, unlike the listener in autoSignIn.
        if (!Utils.containsClass(PACKAGE_NAME)) {
            Log.e(TAG, getName() + " SDK not found");

            Result result = new Result(196611, getName() + " SDK not found");
            connectToChannelListener.onConnect(result, new ArrayList<>());

            return;
        }

        if (!FacebookSdk.isFullyInitialized()) {
            Log.e(TAG, getName() + " SDK is NOT initialized");

            Result result = new Result(196610, getName() + " SDK is NOT initialized");
            connectToChannelListener.onConnect(result, new ArrayList<>());

            return;
        }

        // With no current token, the callback is registered and the listener stored before
        // login(), so the login result can find both.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

            this.connectToChannelListener = connectToChannelListener;

            login();

            return;
        }

        // With an existing token, the token is refreshed instead of showing the login UI. On
        // success, the token's user ID is used directly, without the ids_for_business lookup. On
        // failure, the code falls back to an interactive login with the same listener.
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                String facebookChannelID = accessToken.getUserId();
                String token = accessToken.getToken();

                Log.v(TAG, "facebookChannelID : " + facebookChannelID);

                Context context = ActivityManager.getInstance().getApplicationContext();
                // The ID and token are stored before the player lookup, so that setChannel can
                // later read the token back as channelAccessToken.
                ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                ChannelDataManager.setChannelToken(context, getName(), token);

                ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), facebookChannelID, connectToChannelListener);
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException e) {
                FacebookLogger.w("[signIn-refreshCurrentAccessTokenAsync] - " + e.getMessage(), "FACEBOOK_TOKEN_REFRESH_WARNING", null);

                LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

                // FacebookImpl.this is needed because, inside the anonymous callback, "this"
                // refers to the callback object rather than the plugin.
                FacebookImpl.this.connectToChannelListener = connectToChannelListener;

                login();
            }
        });
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            Log.e(TAG, getName() + " SDK not found");

            if (channelSignInListener != null) {
                Result result = new Result(196611, getName() + " SDK not found");
                channelSignInListener.onChannelSignIn(result, getName());
            }

            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            if (channelSignInListener != null) {
                Result result = new Result(196609, "AccessToken is null");
                channelSignInListener.onChannelSignIn(result, getName());
            }

            return;
        }

        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                String facebookChannelID = accessToken.getUserId();
                String token = accessToken.getToken();

                Log.v(TAG, "facebookChannelID : " + facebookChannelID);

                Context context = ActivityManager.getInstance().getApplicationContext();
                // The same storage as in signIn, so a later setChannel call finds the refreshed
                // token.
                ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                ChannelDataManager.setChannelToken(context, getName(), token);

                if (channelSignInListener != null) {
                    Result result = new Result(0, "Success");
                    channelSignInListener.onChannelSignIn(result, getName());
                }
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException e) {
                Log.w(TAG, "OnTokenRefreshFailed : " + e);
                FacebookLogger.w("[autoSignIn-refreshCurrentAccessTokenAsync] - " + e.getMessage(), "FACEBOOK_TOKEN_REFRESH_WARNING", null);

                if (channelSignInListener != null) {
                    Result result = new Result("FACEBOOK_DOMAIN", 65537, e == null ? "" : e.getMessage());
                    channelSignInListener.onChannelSignIn(result, getName());
                }
            }
        });
    }

    @Override
    public void signOut(Session.DisconnectFromChannelListener disconnectFromChannelListener) {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            if (disconnectFromChannelListener != null) {
                Result result = new Result(196611, getName() + " SDK not found");
                disconnectFromChannelListener.onDisconnect(result);
            }

            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);

        LoginManager.getInstance().logOut();

        if (disconnectFromChannelListener != null) {
            Result result = new Result(0, "Success");
            disconnectFromChannelListener.onDisconnect(result);
        }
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
    public void setChannel(String playerID, String memberKey, String gameAccessToken, final Session.ConnectToChannelListener connectToChannelListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Reads the token saved by signIn, autoSignIn or requestIDsForBusiness; it is sent in
        // optionalItems as channelAccessToken.
        final String channelToken = ChannelDataManager.getChannelToken(context, getName());

        Map<String, String> optionalItems = new HashMap<>();
        optionalItems.put("channelAccessToken", channelToken);

        final Function2<Result, JSONObject, Unit> setChannelCallback = new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject jsonObject) {
                // Remaps the transport result using the server's JSON errorCode. For example,
                // result 0 with {"errorCode":5,"errorMessage":"x"} becomes 65538 with "Zalvovan
                // Auth Server errorCode : 5, resultCode : 0, resultMessage : x", and errorCode 0
                // becomes Success. Under code 0 the fields are required, so a body missing them
                // becomes a parsing failure.
                switch (result.getCode()) {
                    case 0: {
                        try {
                            int errorCode = jsonObject.getInt("errorCode");
                            if (errorCode != 0) {
                                String errorMessage = jsonObject.getString("errorMessage");
                                result = new Result(
                                        65538,
                                        "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : "
                                                + result.getCode() + ", resultMessage : " + errorMessage);
                            } else {
                                result = new Result(0, "Success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = new Result(196613, e.getMessage());
                            FacebookLogger.w("[setChannel] - " + result.toString(), "FACEBOOK_JSON_PARSING_WARNING", null);
                        }
                        break;
                    }

                    // optInt and optString return 0 and "" when a field is missing, so an error
                    // body without errorCode keeps the original result. Codes matching neither
                    // case reach the listener unchanged.
                    case 65538: {
                        int errorCode = jsonObject.optInt("errorCode");
                        if (errorCode != 0) {
                            String errorMessage = jsonObject.optString("errorMessage");
                            result = new Result(
                                    65538,
                                    "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + result.getCode() + ", resultMessage : " + errorMessage);
                        }
                    }
                }

                connectToChannelListener.onConnect(result, new ArrayList<>());

                // Returns null for the Kotlin Unit type; the outcome has already been delivered to
                // the listener.
                return null;
            }
        };

        // The channel code from getCode is parsed to an int here, along with the device key,
        // Android ID and game code from the session and configuration.
        ChannelNetwork.INSTANCE.setChannel(
                PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                Configuration.getGameCode(),
                playerID,
                SessionImpl.getInstance().getDeviceKey(),
                gameAccessToken,
                Integer.parseInt(getCode()),
                memberKey,
                Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext()),
                optionalItems,
                setChannelCallback
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!Utils.containsClass(PACKAGE_NAME)) {

            return;
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // do nothing
    }

    /**
     * Returns true only when the stored version differs from VERSION, and stores VERSION at the
     * same time. With an older stored value, the first call writes and returns true, and every
     * later call returns false until VERSION changes.
     */
    boolean isNewVersion(Context context) {
        String preVersion = FacebookDataManager.getVersion(context);

        if (!preVersion.equals(VERSION)) {
            FacebookDataManager.setVersion(context, VERSION);

            return true;
        }

        return false;
    }

    /*
     * Looks up this app's app-scoped user ID via /me/ids_for_business;
     * falls back to the access token's user ID when it is not listed.
     */
    private void requestIDsForBusiness() {
        // A one-request batch is used so that the timeout can be set. Configuration gives seconds,
        // so 30 becomes 30000 milliseconds.
        GraphRequestBatch requestBatch = new GraphRequestBatch();
        requestBatch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
        // This is the token set by the login that just succeeded. It is final so that the response
        // callback can read its app ID, user ID and token.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            if (connectToChannelListener != null) {
                Result result = new Result(196609, "AccessToken is null");
                connectToChannelListener.onConnect(result, new ArrayList<>());
                connectToChannelListener = null;
            }

            removeFacebookCallback();

            return;
        }

        GraphRequest request = new GraphRequest(
                accessToken,
                "/me/ids_for_business",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG, "/me/ids_for_business callback " + response);

                        // An empty response fails the sign-in without falling back to the token's
                        // user ID.
                        if (response == null || response.getJSONObject() == null) {
                            Result result = new Result(65538, "Facebook /me/ids_for_business's result is null");
                            FacebookLogger.e("[requestIDsForBusiness] - " + result.toString(), "FACEBOOK_GRAPH_RESPONSE_ERROR", null);
                            if (connectToChannelListener != null) {
                                connectToChannelListener.onConnect(result, new ArrayList<>());
                                connectToChannelListener = null;
                            }

                            removeFacebookCallback();

                            return;
                        }

                        JSONObject jsonObject = response.getJSONObject();
                        // Entries in data are matched by their app.id against the app ID of the
                        // token's own app.
                        String currentAppID = accessToken.getApplicationId();
                        try {
                            if (jsonObject.has("data")) {
                                JSONArray data = jsonObject.getJSONArray("data");
                                for (int i = 0; i < data.length(); ++i) {
                                    JSONObject object = data.getJSONObject(i);
                                    // The matching entry's own id, not the token's user ID,
                                    // becomes the stored channel ID.
                                    if (currentAppID.equals(object.getJSONObject("app").getString("id"))) {
                                        String facebookChannelID = object.getString("id");
                                        String token = accessToken.getToken();

                                        Context context = ActivityManager.getInstance().getApplicationContext();
                                        ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                                        ChannelDataManager.setChannelToken(context, getName(), token);

                                        Log.d(TAG, getName() + '\n' + "channelID : " + facebookChannelID);

                                        // The listener is handed to ChannelManager, which answers
                                        // it; the field is cleared so that no other path reports
                                        // again.
                                        if (connectToChannelListener != null) {
                                            ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), facebookChannelID, connectToChannelListener);
                                            connectToChannelListener = null;
                                        }

                                        removeFacebookCallback();

                                        return;
                                    }
                                }

                                // This banner goes only to the log. The sign-in still continues
                                // and reports no error to the listener.
                                Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");
                                Log.e(TAG, "//                                  ERROR                                   //");
                                Log.e(TAG, "// Your application is not set 'Business API'.                              //");
                                Log.e(TAG, "// Go to the Facebook developer center, check 'App-Scoped User ID Sharing'. //");
                                Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");

                                String facebookChannelID = accessToken.getUserId();
                                String token = accessToken.getToken();

                                Context context = ActivityManager.getInstance().getApplicationContext();
                                ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                                ChannelDataManager.setChannelToken(context, getName(), token);

                                if (connectToChannelListener != null) {
                                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), facebookChannelID, connectToChannelListener);
                                    connectToChannelListener = null;
                                }

                                removeFacebookCallback();

                                return;
                            }

                            // Reached only when the response has no data key. It is reported as a
                            // failure with no fallback ID.
                            Result result = new Result(65538, "Facebook error \"data\" is empty");
                            FacebookLogger.e("[requestIDsForBusiness] - " + result.toString(), "FACEBOOK_GRAPH_RESPONSE_ERROR", null);
                            if (connectToChannelListener != null) {
                                connectToChannelListener.onConnect(result, new ArrayList<>());
                                connectToChannelListener = null;
                            }

                            removeFacebookCallback();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FacebookLogger.w("[requestIDsForBusiness] - " + e.getMessage(), "FACEBOOK_JSON_PARSING_WARNING", null);

                            if (connectToChannelListener != null) {
                                Result result = new Result(196613, "Fail to JSONException");
                                connectToChannelListener.onConnect(result, new ArrayList<>());
                                connectToChannelListener = null;
                            }

                            removeFacebookCallback();
                        }
                    }
                }
        );
        requestBatch.add(request);
        // executeAsync returns at once; the waiting listener is answered later from onCompleted.
        requestBatch.executeAsync();
    }

    /**
     * Maps channel IDs to game player IDs through the auth gateway. A game token and a non-empty
     * ID list are required; otherwise the listener, which may be null, receives an error and an
     * empty map without a network call.
     */
    public void requestProfiles(List<String> channelIDList, final Facebook.RequestProfilesListener requestProfilesListener) {
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            if (requestProfilesListener != null)
                requestProfilesListener.onReceived(new Result(196609, "gameToken is null or empty"), new HashMap<String, String>());

            return;
        }

        if (channelIDList == null || channelIDList.size() <= 0) {
            if (requestProfilesListener != null)
                requestProfilesListener.onReceived(new Result(196610, "channelIDList is null or empty"), new HashMap<String, String>());

            return;
        }

        String playerID = SessionImpl.getInstance().getPlayerID();
        String code = getCode();
        String gameCode = Configuration.getGameCode();

        final Function2<Result, JSONObject, Unit> requestProfilesCallback = new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject data) {
                // Transport success still needs resultCode 200 in the body and a
                // resultData.players array; anything else returns an error with an empty map.
                if (result.isSuccess()) {
                    int resultCode;
                    JSONArray profilesJSONArray;

                    try {
                        resultCode = data.getInt("resultCode");
                        if (200 != resultCode) {
                            if (requestProfilesListener != null) {
                                Result result_ = new Result(65538, "Result code : " + resultCode);
                                requestProfilesListener.onReceived(result_, new HashMap<String, String>());
                            }
                            return null;
                        }

                        JSONObject resultData = data.getJSONObject("resultData");
                        profilesJSONArray = resultData.getJSONArray("players");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        FacebookLogger.w("[requestProfiles] - " + e.getMessage(), "FACEBOOK_JSON_PARSING_WARNING", null);

                        if (requestProfilesListener != null) {
                            Result result_ = new Result(196613, "No players data");
                            requestProfilesListener.onReceived(result_, new HashMap<String, String>());
                        }

                        return null;
                    }

                    Map<String, String> profileList = new HashMap<>();

                    // The result maps channel ID to player ID. Non-object entries and entries
                    // missing either field are skipped, and a repeated channel ID keeps the last
                    // player. For example, [{playerId:"p1", facebookKey:"c1"}, {playerId:"p2"}]
                    // gives {c1: p1}.
                    for (int i = 0; i < profilesJSONArray.length(); ++i) {
                        JSONObject singleData = profilesJSONArray.optJSONObject(i);
                        if (singleData == null)
                            continue;

                        // A null fallback lets TextUtils.isEmpty reject missing keys as well as
                        // empty values.
                        String playerID = singleData.optString("playerId", null);
                        String channelID = singleData.optString(getIdKey(), null);
                        if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(channelID))
                            continue;

                        profileList.put(channelID, playerID);
                    }

                    Result result_ = new Result(0, "Success");
                    if (requestProfilesListener != null)
                        requestProfilesListener.onReceived(result_, profileList);
                } else {
                    if (requestProfilesListener != null)
                        requestProfilesListener.onReceived(result, new HashMap<String, String>());
                }

                return null;
            }
        };

        ChannelNetwork.INSTANCE.profiles(
                PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                playerID,
                code,
                gameCode,
                channelIDList,
                gameToken,
                requestProfilesCallback
        );
    }

    /**
     * Asks the SDK for a deferred app link. When one arrives with a target URI, the URI and its
     * campaign query values are stored in the static fields and sent through sendLog; no link or
     * no URI ends without a log.
     */
    public void fetchDeferredAppLinkData() {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null) {
            Log.e(TAG,"context is null");
            return;
        }

        AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                if(appLinkData == null)
                    return;

                Uri uri = appLinkData.getTargetUri();
                if(uri == null)
                    return;

                deepLink = uri.toString();

                try {
                    campaignName = uri.getQueryParameter("campaignName");
                    adSetName = uri.getQueryParameter("adSetName");
                    adName = uri.getQueryParameter("adName");
                } catch(UnsupportedOperationException e) {
                    e.printStackTrace();
                }

                sendLog(context);
            }
        });
    }

    /**
     * Builds the deep-link log from the static fields plus the app version and package name.
     * google_ad_tracking is 1 when UtilsDataManager reports limit-ad-tracking enabled, otherwise
     * 0.
     */
    private static void sendLog(Context context) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("Campaign_Name", campaignName);
        logDesc.put("ADSet_Name", adSetName);
        logDesc.put("AD_Name", adName);
        logDesc.put("match_type", "DeepLink");
        logDesc.put("app_version", Utils.getAppVersion(context));
        logDesc.put("app_name", context.getPackageName());
        logDesc.put("DeepLink", deepLink);
        logDesc.put("src_sdk", "Facebook");
        if(UtilsDataManager.getIsLimitAdTrackingEnabled(context))
            logDesc.put("google_ad_tracking", 1);
        else
            logDesc.put("google_ad_tracking", 0);

        FacebookLog.sendFacebookDeepLinkLog(logDesc);
    }

    /**
     * Holder idiom: the instance is created on the first call, and JVM class initialization yields
     * a single instance even if the first calls happen concurrently.
     */
    public static FacebookImpl getInstance() {
        return FacebookImplHolder.instance;
    }

    private static class FacebookImplHolder {
        static final FacebookImpl instance = new FacebookImpl();
    }
}
