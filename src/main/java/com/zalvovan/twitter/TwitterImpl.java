/*
 * Implements the Twitter channel plug-in as a lazily created singleton: browser-based OAuth
 * sign-in, a local auto sign-in check, sign-out, and linking the Twitter account to a player on
 * the auth server. Public signIn shows a loading overlay and runs the private chain: request token
 * through TwitterNetwork, user login in a WebView showing TwitterContents, then access-token
 * exchange. The token, secret and user id are saved through TwitterDataManager, and the user id
 * and token are also recorded in ChannelDataManager. autoSignIn, setChannel and signOut later read
 * or clear those stored values, so they depend on an earlier successful signIn. Both sign-in entry
 * points first report a plug-in version change through TwitterLog.
 */
package com.zalvovan.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.ProgressBar;

import com.zalvovan.Configuration;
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
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterImpl implements IChannel {
    private static final String TAG = TwitterImpl.class.getName();

    /**
     * Compared with the stored version in isNewVersion; changing this string makes the next
     * sign-in report a new version once.
     */
    public static final String VERSION = "4.9.0.2.1";
    /**
     * Keys under which getConsumerKey and getConsumerSecret look up the consumer credentials
     * through Utils.getMetaDataString.
     */
    private static final String TWITTER_CONSUMER_KEY = "twitter.consumer.key";
    private static final String TWITTER_CONSUMER_SECRET = "twitter.consumer.secret";

    /**
     * These names serve both as entries in the server-supplied parameter list and as keys of the
     * map that setChannel sends.
     */
    private static final String PARAM_TOKEN = "channelAccessToken";
    private static final String PARAM_TOKEN_SECRET = "channelAccessTokenSecret";
    private static final String PARAM_USER_ID = "twitterUserId";

    /**
     * Private so that only the holder creates the instance; the version line is therefore logged
     * once.
     */
    private TwitterImpl() { Log.i(TAG, "[Plug-in Version] Twitter : " + VERSION); }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialization runs only once.
     */
    private static class TwitterImplHolder {
        static final TwitterImpl instance = new TwitterImpl();
    }

    public static TwitterImpl getInstance() {
        return TwitterImplHolder.instance;
    }

    @Override
    public String getName() {
        return "Twitter";
    }

    @Override
    public String getCode() {
        // Parsed to the integer 12 in setChannel and sent as the channel code.
        return "12";
    }

    @Override
    public String getIdKey() {
        return "twitterKey";
    }

    @Override
    public void initialize() {
    }

    @Override
    public void signIn(final Session.ConnectToChannelListener connectToChannelListener) {
        // isNewVersion also stores VERSION, so the report goes out only on the first sign-in after
        // a version change.
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            TwitterLog.sendNewVersion("Twitter", TwitterImpl.VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        // The overlay is removed in the callback below on every outcome, including the immediate
        // failure when no activity exists.
        showLoading();

        final Activity activity = ActivityManager.getInstance().getActivity();
        signIn(activity,  new SignInCallback() {
            @Override
            public void onSignIn(Result result, String userID, String authToken) {
                hideLoading();

                if (result.isSuccess()) {
                    // These stored values are what setChannel later sends; the caller's listener
                    // is then answered by requestPlayerInfoByChannelID, not here.
                    ChannelDataManager.setConnectedChannelID(activity, getName(), userID);
                    ChannelDataManager.setChannelToken(activity, getName(), authToken);

                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), userID, connectToChannelListener);
                } else {
                    // Failures reach the caller with an empty player list.
                    connectToChannelListener.onConnect(result, new ArrayList<>());
                }
            }
        });
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            TwitterLog.sendNewVersion("Twitter", TwitterImpl.VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        Activity activity = ActivityManager.getInstance().getActivity();
        // No network request is made; the private autoSignIn only checks the stored session
        // values.
        autoSignIn(activity, new AutoSignInCallback() {
            @Override
            public void onSignIn(Result result) {
                if (result.isSuccess()) {
                    com.zalvovan.Log.d(TAG, "Twitter, autoSignIn is succeed.");
                } else {
                    com.zalvovan.Log.d(TAG, "Twitter, auto signIn is failed.");
                }
                // The listener receives the result on both branches; success or failure is only
                // logged.
                channelSignInListener.onChannelSignIn(result, getName());
            }
        });
    }

    @Override
    public void signOut(final Session.DisconnectFromChannelListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();

        // Channel-level records are cleared first, then the private signOut clears the plug-in
        // session.
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);

        signOut(new SignOutListener() {
            @Override
            public void onSignOut(Result result) {
                if (listener != null) {
                    listener.onDisconnect(result);
                }
            }
        });
    }

    @Override
    public boolean checkConfiguration() {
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

    @Override
    public void setChannel(String playerID,
                           String targetPlayerID,
                           String gameToken,
                           final Session.ConnectToChannelListener connectToChannelListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // The token comes from ChannelDataManager (set by signIn) and the secret from
        // TwitterDataManager; getSessionValue lower-cases the key, matching the "authtokensecret"
        // entry written during sign-in.
        String accessToken = ChannelDataManager.getChannelToken(context, getName());
        String secret = TwitterDataManager.getSessionValue(context, "authTokenSecret");
        String twitterUserID = ChannelDataManager.getConnectedChannelID(context, getName());

        // The server may choose which values to send as a comma-separated list; without one, token
        // and user id are sent.
        String setChannelParamList = SessionImpl.getInstance().getUrl("twitterSetChannelParamList");
        if (TextUtils.isEmpty(setChannelParamList)) {
            setChannelParamList = PARAM_TOKEN + "," + PARAM_USER_ID;
        }

        // Names are compared exactly, without trimming; e.g.
        // "channelAccessToken,channelAccessTokenSecret" sends token and secret but no user id,
        // while "foo" only logs a warning.
        String[] splitSetChannelParamList = setChannelParamList.split(",");

        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < splitSetChannelParamList.length; i++) {
            switch (splitSetChannelParamList[i]) {
                case PARAM_TOKEN:
                    params.put(PARAM_TOKEN, accessToken);
                    break;

                case PARAM_TOKEN_SECRET:
                    params.put(PARAM_TOKEN_SECRET, secret);
                    break;

                case PARAM_USER_ID:
                    params.put(PARAM_USER_ID, twitterUserID);
                    break;

                default:
                    com.zalvovan.Log.w(TAG, "unknown param : " + splitSetChannelParamList[i]);
                    break;
            }
        }

        // If no name was recognized, fall back to the same token and user-id pair as the default
        // list.
        if (params.isEmpty()) {
            com.zalvovan.Log.w(TAG, "twitterSetChannelParamList is invalid : " + setChannelParamList);

            params.put(PARAM_TOKEN, accessToken);
            params.put(PARAM_USER_ID, twitterUserID);
        }


        // Translates the auth server's reply into one Result and always answers
        // connectToChannelListener with an empty player list.
        Function2<Result, JSONObject, Unit> callback = new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject mappedData) {
                // Error code 1010 is checked before the transport result code and ends the flow
                // with fixed codes and the server's errorCause text.
                if (mappedData.optInt("errorCode") == 1010) {
                    String errorCause = mappedData.optString("errorCause");
                    connectToChannelListener.onConnect(new Result(65538, -901117, errorCause), new ArrayList<>());
                    return null;
                }

                // Result codes other than 0 and 65538 pass through unchanged.
                switch (result.getCode()) {
                    case 0:
                        try {
                            // getInt throws when errorCode is absent, which becomes result 196613
                            // carrying the exception message.
                            int errorCode = mappedData.getInt("errorCode");
                            if (errorCode != 0) {
                                String errorMessage = mappedData.getString("errorMessage");
                                // Example: errorCode 5 with message "x" yields code 65538 and text
                                // "Zalvovan Auth Server errorCode : 5, resultCode : 0,
                                // resultMessage : x".
                                result = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + result.getCode() + ", resultMessage : " + errorMessage);
                            } else {
                                result = new Result(0, "Success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = new Result(196613, e.getMessage());
                        }
                        break;

                    case 65538: {
                        // optInt treats a missing errorCode as 0, which keeps the original 65538
                        // result untouched.
                        int errorCode = mappedData.optInt("errorCode");
                        if (errorCode != 0) {
                            String errorMessage = mappedData.optString("errorMessage");
                            result = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + result.getCode() + ", resultMessage : " + errorMessage);
                        }

                    } break;
                }

                connectToChannelListener.onConnect(result, new ArrayList<>());

                return null;
            }
        };

        int channelCode = Integer.parseInt(getCode());
        String appKey = Configuration.getGameCode();
        String sdkGUID = SessionImpl.getInstance().getDeviceKey();
        String deviceID = Utils.getAndroidID(context);
        // Sends game code, player ids, device key, game token, channel code, Android id and the
        // chosen parameters to the auth gateway; the callback above handles the reply.
        ChannelNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getGatewayUrlAuth(), appKey, playerID, sdkGUID, gameToken, channelCode, targetPlayerID, deviceID, params, callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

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
    public void print() {

    }

    /**
     * Stores VERSION whenever it differs from the saved value, so a second call returns false; the
     * "1.0.0" default makes a fresh install count as new.
     */
    boolean isNewVersion(Context context) {
        String version = TwitterDataManager.getVersion(context);

        if (!version.equals(VERSION)) {
            TwitterDataManager.setVersion(context, VERSION);
            return true;
        }

        return false;
    }

    public interface AutoSignInCallback {
        void onSignIn(Result result);
    }
    /**
     * Succeeds only if userId, authToken and authTokenSecret are all non-empty in the stored
     * session; otherwise it fails with 65538 and -902103.
     */
    private void autoSignIn(Activity activity, AutoSignInCallback listener) {
        com.zalvovan.Log.v(TAG, "autoSignIn");

        if (activity == null) {
            com.zalvovan.Log.e(TAG, "Check your parameter on 'activity'");

            if (listener != null) {
                listener.onSignIn(new Result(196610, "Check your parameter on 'activity'"));
            }
            return;
        }

        String userID = TwitterDataManager.getSessionValue(activity, "userId");
        String authToken = TwitterDataManager.getSessionValue(activity, "authToken");
        String authTokenSecret = TwitterDataManager.getSessionValue(activity, "authTokenSecret");

        // After signOut all three read back as "", so this check fails until the next full signIn.
        if (TextUtils.isEmpty(userID) == false && TextUtils.isEmpty(authToken) == false && TextUtils.isEmpty(authTokenSecret) == false) {
            listener.onSignIn(new Result(0, "Success"));
        } else {
            listener.onSignIn(new Result(65538, -902103, "userID or authToken or authTokenSecret is null or empty."));
        }
    }

    public interface SignInCallback {
        void onSignIn(Result result, String userID, String authToken);
    }
    /**
     * Runs three stages: request token, WebView login, access token. Each failure path calls
     * signinCallback once with null user id and token; only full success passes the user id and
     * access token.
     */
    private void signIn(final Activity activity, final SignInCallback signinCallback) {
        if (activity == null) {
            com.zalvovan.Log.e(TAG, "Check your parameter on 'activity'");

            if (signinCallback != null) {
                signinCallback.onSignIn(new Result(196610, -901003, "Check your parameter on 'activity'"), null, null);
            }
            return;
        }

        // The request-token stage is signed with the consumer key and secret only; no user token
        // exists yet.
        TwitterNetwork twitterNetwork = new TwitterNetwork(getConsumerKey(activity), getConsumerSecret(activity), null, null);
        twitterNetwork.requestToken(new TwitterNetwork.TwitterNetworkCallback() {
            @Override
            public void onReceived(Result result, String responseData) {
                if (!result.isSuccess()) {
                    // Only code 65539 gets the detail code -901101; other failures are passed on
                    // as received.
                    if (result.getCode() == 65539) {
                        result = new Result(65539, -901101, result.getMessage());
                    }

                    TwitterLogger.e("[signIn-requestToken] - " + result, "TWITTER_REQUEST_TOKEN_ERROR", null);
                    signinCallback.onSignIn(result, null, null);
                    return;
                }

                // Reused as the first-validation-failure marker; it stays null when the response
                // passes all checks.
                result = null;

                Map<String, String> data = parseResult(responseData);
                // Example: "oauth_token=abc&oauth_callback_confirmed=false" passes the first two
                // checks and fails the third with -901103.
                if (TextUtils.isEmpty(data.get("oauth_token"))) {
                    result = new Result(65537, -901102, "oauth_token is empty. " + responseData);
                } else if (TextUtils.isEmpty(data.get("oauth_callback_confirmed"))) {
                    result = new Result(65537, -901112, "oauth_callback_confirmed is empty. " + responseData);
                } else if (!data.get("oauth_callback_confirmed").equalsIgnoreCase("true")) {
                    // The message carries the expected callback URL, built from the game code, so
                    // it can be registered in the Twitter console.
                    String callbackURL = "nm" + ConfigurationImpl.getInstance().getGameCode() + "://nmwebview/twittercallback";

                    result = new Result(65537, -901103,
                            "callback confirm failed. add callback URL in twitter console " + callbackURL);
                }

                if (result != null) {
                    TwitterLogger.w("[signIn-requestToken] - " + result, "TWITTER_REQUEST_TOKEN_WARNING", null);
                    signinCallback.onSignIn(result, null, null);
                    return;
                }

                final String requestToken = data.get("oauth_token");
                // Kept for the access-token request made after the WebView closes.
                final String requestTokenSecret = data.get("oauth_token_secret");
                WebView.contents(new TwitterContents(requestToken))
                        .listener(new OnWebViewEventListener() {
                            @Override
                            public void onEvent(WebViewState state, WebViewResult webViewResult) {
                                // Only FAILED and CLOSED end the flow; every other state is
                                // ignored.
                                if (state == WebViewState.FAILED) {
                                    signinCallback.onSignIn(new Result(webViewResult.getResultCode(), webViewResult.getMessage()), null, null);
                                    return;
                                }

                                if (state != WebViewState.CLOSED) {
                                    return;
                                }

                                com.zalvovan.Log.d(TAG, "result : " + webViewResult.getResultCode() + ", " + webViewResult.getMessage());
                                com.zalvovan.Log.d(TAG, "resultString : " + webViewResult.getData());

                                Object data = webViewResult.getData();
                                // The WebView data is either an Integer detail code used by the
                                // default branch or a String query string parsed by the sign-in
                                // branch; any other value yields 0 and "".
                                int resultCode = data instanceof Integer ? (int)data : 0;
                                String resultString = data instanceof String ? data.toString() : "";

                                switch (webViewResult.getResultCode()) {
                                    case TwitterContents.RESULT_TWITTER_SIGN_IN: { // signed in on the web page
                                        Map<String, String> loginData = parseResult(resultString);
                                        // The token echoed back by the login page must equal the
                                        // request token, ignoring case.
                                        if (!requestToken.equalsIgnoreCase(loginData.get("oauth_token"))) {
                                            Result result = new Result(65537, -901107, "requestToken and verifierToken are different.");
                                            TwitterLogger.w("[signIn-requestToken-login] - " + result, "TWITTER_WEBVIEW_RESPONSE_WARNING", null);
                                            signinCallback.onSignIn(result, null, null);
                                            return;
                                        }

                                        // The access-token stage is signed with the request token
                                        // and its secret and passes the oauth_verifier from the
                                        // login page.
                                        TwitterNetwork twitterNetwork = new TwitterNetwork(getConsumerKey(activity), getConsumerSecret(activity), loginData.get("oauth_token"), requestTokenSecret);
                                        twitterNetwork.accessToken(loginData.get("oauth_verifier"), new TwitterNetwork.TwitterNetworkCallback() {
                                            @Override
                                            public void onReceived(Result accessTokenResult, String responseData) {
                                                if (!accessTokenResult.isSuccess()) {
                                                    if (accessTokenResult.getCode() == 65539) {
                                                        accessTokenResult = new Result(65539, -901108, accessTokenResult.getMessage());
                                                    }
                                                    TwitterLogger.e("[signIn-requestToken-login-accessToken] - " + accessTokenResult, "TWITTER_ACCESS_TOKEN_ERROR", null);
                                                    signinCallback.onSignIn(accessTokenResult, null, null);
                                                    return;
                                                }

                                                Result result = null;

                                                // Fields are checked in order and each missing one
                                                // overwrites result, so the last missing field is
                                                // reported while present fields are already stored;
                                                // e.g. with only screen_name missing, token, secret
                                                // and user id are saved yet -901116 is returned.
                                                Map<String, String> data = parseResult(responseData);
                                                if (TextUtils.isEmpty(data.get("oauth_token"))) {
                                                    result = new Result(65537, -901110, "oauth_token is empty.");
                                                } else {
                                                    TwitterDataManager.setSessionValue(activity, "authToken", data.get("oauth_token"));
                                                }

                                                if (TextUtils.isEmpty(data.get("oauth_token_secret"))) {
                                                    result = new Result(65537, -901114, "oauth_token_secret is empty.");
                                                } else {
                                                    TwitterDataManager.setSessionValue(activity, "authTokenSecret", data.get("oauth_token_secret"));
                                                }

                                                if (TextUtils.isEmpty(data.get("user_id"))) {
                                                    result = new Result(65537, -901115, "user_id is empty.");
                                                } else {
                                                    TwitterDataManager.setSessionValue(activity, "userId", data.get("user_id"));
                                                }

                                                // just check
                                                if (TextUtils.isEmpty(data.get("screen_name"))) {
                                                    result = new Result(65537, -901116, "screen_name is empty.");
                                                }

                                                if (result != null) {
                                                    TwitterLogger.w("[signIn-requestToken-login-accessToken] - " + result, "TWITTER_ACCESS_TOKEN_WARNING", null);
                                                    signinCallback.onSignIn(result, null, null);
                                                    return;
                                                }

                                                result = new Result(0, "Success");
                                                // The caller receives user id and access token; the
                                                // secret stays only in TwitterDataManager.
                                                signinCallback.onSignIn(result, data.get("user_id"), data.get("oauth_token"));
                                            }
                                        });
                                        break;
                                    }

                                    case 0: { // canceled by the user
                                        Result result = new Result(131073, -901104 ,"user canceled signIn.");
                                        signinCallback.onSignIn(result, null, null);
                                        break;
                                    }

                                    default: {
                                        // Uses the WebView result code as the main code and its
                                        // Integer data as detail, e.g. code 7 with data 42 gives
                                        // Result(7, 42, message).
                                        Result result = new Result(webViewResult.getResultCode(), resultCode, webViewResult.getMessage());
                                        TwitterLogger.w("[signIn-requestToken-login] - " + result, "TWITTER_WEBVIEW_RESPONSE_WARNING", null);
                                        signinCallback.onSignIn(result, null, null);
                                        break;
                                    }
                                }
                            }
                        }).show();
            }
        });
    }

    public interface SignOutListener {
        void onSignOut(Result result);
    }
    /**
     * Clears the session while keeping the stored version; with no activity nothing is cleared,
     * yet success is still reported.
     */
    private void signOut(SignOutListener signoutCallback) {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity != null) {
            TwitterDataManager.clearSessionValue(activity);
        }

        signoutCallback.onSignOut(new Result(0, "Success"));
    }

    /**
     * Parses a form-style string into a map, e.g. "oauth_token=abc&user_id=42" gives
     * {oauth_token=abc, user_id=42}; empty input gives an empty map.
     */
    private Map<String, String> parseResult(String resultString) {
        Map<String, String> result = new HashMap<>();

        if (TextUtils.isEmpty(resultString)) {
            return result;
        }

        for (String paramString : resultString.split("&")) {
            String[] paramSplit = paramString.split("=");
            // "a=" splits to ["a"] because split drops trailing empty strings, and "a=b=c" gives
            // three parts, so both are skipped; repeated keys keep the last value, and values are
            // not percent-decoded.
            if (paramSplit.length != 2) {
                continue;
            }
            result.put(paramSplit[0], paramSplit[1]);
        }

        return result;
    }

    /**
     * Returns null for a null context; signIn reaches here only after checking its activity is
     * non-null.
     */
    public String getConsumerKey(Context context) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return null;
        }

        return Utils.getMetaDataString(context, TWITTER_CONSUMER_KEY);
    }

    public String getConsumerSecret(Context context) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return null;
        }

        return Utils.getMetaDataString(context, TWITTER_CONSUMER_SECRET);
    }

    /**
     * Inflated once and reused across sign-ins; whether it has a parent tells whether it is
     * showing.
     */
    private View loadingView = null;
    private void showLoading() {
        com.zalvovan.Log.d(TAG, "showLoading");

        Activity activity = ActivityManager.getInstance().getActivity();
        if(activity == null) {
            com.zalvovan.Log.w(TAG, "activity is null");
            return;
        }

        Window window = activity.getWindow();
        if(window == null) {
            com.zalvovan.Log.w(TAG, "window is null");
            return;
        }

        View rootView = window.getDecorView().getRootView();
        if(rootView instanceof ViewGroup == false) {
            com.zalvovan.Log.w(TAG, "rootView is not viewGroup");
            return;
        }

        ViewGroup rootViewGroup = (ViewGroup) rootView;
        if(loadingView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated without a parent so that addView below attaches it; the progress bar is
            // tinted through a MULTIPLY color filter.
            loadingView = inflater.inflate(R.layout.layout_loading, null);

            ProgressBar loadingProgressBar = loadingView.findViewById(R.id.progressBar);
            loadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC00"), PorterDuff.Mode.MULTIPLY);
        }

        // Adding a view that already has a parent throws IllegalStateException, so a second
        // showLoading while visible stops here.
        if(loadingView.getParent() != null) {
            com.zalvovan.Log.w(TAG, "loadingView.getParent() != null");
            return;
        }

        rootViewGroup.addView(loadingView);
    }

    private void hideLoading() {
        com.zalvovan.Log.d(TAG, "hideLoading");

        // Tolerates hideLoading before any showLoading, e.g. when showLoading returned early for
        // lack of an activity.
        if(loadingView == null) {
            com.zalvovan.Log.w(TAG, "loadingView == null");
            return;
        }

        ViewParent parent = loadingView.getParent();
        if(parent instanceof ViewGroup == false) {
            com.zalvovan.Log.w(TAG, "loadingView.getParent is not viewGroup");
            return;
        }

        ViewGroup myParent = (ViewGroup) parent;
        myParent.removeView(loadingView);
    }
}
