/*
 * Runs one email-authentication request per Executor. execute() dispatches on request.action to a
 * handler. Each handler checks configuration values from the ExecutorProtocol and parameters from
 * the Request, then calls a server endpoint through HttpAsyncTask or opens a web page or dialog on
 * the UI thread. Handlers report their outcome as a Response through finish, which hands it to the
 * request's callback and then tells the protocol that this executor is done. The protocol also
 * supplies the shared EmailAuthToken: sign-in and refresh handlers overwrite it in place, and
 * EmailAuthDataManager persists it in the UI and refresh flows. The UI flows chain work by running
 * a nested Executor for the internal REFRESH_TOKEN or GET_ACCOUNT actions and continuing from that
 * executor's callback.
 */
package com.zalvovan.emailauth;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import com.zalvovan.EmailAuth;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.uiview.EmailAuthContents;
import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs one Request with its protocol for a single operation. The nested lookups in this file each
 * build their own Executor with a fresh Request, so one flow's callback is not replaced by
 * another's.
 */
public class Executor {
    private static final String TAG = "EmailAuthExecutor";

    /**
     * After the minute-to-second conversion in the email-sending handlers, a refresh interval must
     * fall in 0..120 inclusive. Anything outside that range is replaced by
     * DEFAULT_REFRESH_INTERVAL (60).
     */
    private static final int MIN_REFRESH_INTERVAL = 0;
    private static final int MAX_REFRESH_INTERVAL = 120;
    private static final int DEFAULT_REFRESH_INTERVAL = 60;
    /**
     * Fallback used when the server's expiredInterval comes out below 1 after dividing by 1000.
     */
    private static final int DEFAULT_EXPIRED_INTERVAL = 600;

    /**
     * Exactly ten characters of lowercase letters and digits. "a1b2c3d4e5" passes; any uppercase
     * letter, or a length of 9 or 11, fails.
     */
    private static final String FORMAT_AUTHORIZATION_CODE = "^[0-9a-z]{10}$";
    /**
     * Three alphanumeric parts of 3-20, 1-10 and exactly 3 characters, joined by underscores.
     * "game01_ab_xyz" passes; "ga_ab_xyz" fails because its first part has only two characters.
     */
    private static final String FORMAT_CLIENT_ID = "^[0-9a-zA-Z]{3,20}_[0-9a-zA-Z]{1,10}_[0-9a-zA-Z]{3}$";
    /**
     * Has no anchors, but it is only used with Pattern.matches, which requires the whole string to
     * match. So "DONE" passes, while "DONEX" and "done" fail.
     */
    private static final String FORMAT_STATUS = "DONE|WAIT|NONE|EXPIRED";
    /**
     * Exactly 32 ASCII letters or digits.
     */
    private static final String FORMAT_USER_KEY = "^[0-9a-zA-Z]{32}$";
    /**
     * One to 32 ASCII letters or digits.
     */
    private static final String FORMAT_NMDEVICE_KEY = "^[0-9a-zA-Z]{1,32}$";
    /**
     * A local part of letters, digits and the listed symbols, then "@", then dot-separated labels
     * of letters, digits and hyphens. No dot is required after the "@", so "a@b" passes. "a@b."
     * fails because the trailing dot leaves an empty label.
     */
    private static final String FORMAT_MAIL_ADDRESS = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*$";
    /**
     * Eight to twelve characters drawn from letters, digits and the listed punctuation. "abcd1234"
     * passes, "abc123" fails on length, and a space or a non-ASCII letter anywhere fails.
     */
    private static final String FORMAT_PASSWORD = "^[0-9a-zA-Z!\\\\\"$%&'()*+,-./:;<>=?@#^_`{|}~\\[\\]]{8,12}$";
    /**
     * A single Y or N, in either case.
     */
    private static final String FORMAT_PASSWORD_YN = "^[YyNn]{1}$";

    /**
     * Fixed lifetime given to tokens from the legacy sign-in: 60*60*24*60 = 5,184,000 seconds,
     * which is 60 days.
     */
    private static final long EXPIRES_IN = 60 * 60 * 24 * 60;

    /**
     * Value the handlers treat the same as null when reading a property from protocol.getValues.
     */
    private static final String NOT_FOUND = "NotFound";

    /**
     * Carries the action to run, its parameters, and the callback that finish reports to.
     */
    Request request;
    /**
     * Supplies configuration values, the shared token and the application context, and is told
     * when this executor completes.
     */
    ExecutorProtocol protocol;

    /**
     * Package-private, so requests are built inside this package. Nothing runs until execute is
     * called.
     */
    Executor(Request request, ExecutorProtocol protocol) {
        this.request = request;
        this.protocol = protocol;
    }

    /**
     * Internal actions that execute dispatches next to the public EmailAuth actions. The UI flows
     * issue them through nested Executors.
     */
    static final int GET_ACCOUNT = 98;
    static final int REFRESH_TOKEN = 99;

    /**
     * Starts the handler for request.action and returns at once; the handler's result arrives
     * later through the callback, often from a network or UI thread. Returns 1 when a handler was
     * started. Returns -6 for an unknown action, which has already been reported and finished by
     * then.
     */
    public int execute() {
        Log.d(TAG, "[execute] action: " + request.action);
        switch (request.action) {
            case EmailAuth.GET_USER: getUser();
                break;
            case EmailAuth.SIGN_IN: signIn();
                break;
            case EmailAuth.SEND_PASSWORD_CHANGE_EMAIL: sendPasswordChangeEmail();
                break;
            case EmailAuth.GET_EMAIL_STATUS: checkStatus();
                break;
            case EmailAuth.GET_PROFILE: getProfile();
                break;
            case EmailAuth.REFRESH_ACCESS_TOKEN: refreshAccessTokenOld();
                break;
            case EmailAuth.SIGN_UP: signUp();
                break;
            case EmailAuth.AUTHENTICATE: authenticateWithUI();
                break;
            case EmailAuth.ACCOUNT_SETTING: setAccountWithUI();
                break;
            case EmailAuth.SET_RECOVERY_EMAIL: setRecoveryEmailWithUI();
                break;
            case REFRESH_TOKEN: refreshToken();
                break;
            case GET_ACCOUNT: getAccount();
                break;
            // Unknown actions are reported and finished synchronously, so the callback has already
            // run when execute returns -6.
            default:
                Response response = new Response();
                response.resultCode = -2099006; // unknown action
                response.resultMessage = "unknown action";
                reportResult("execute", response);
                finish(response);
                return -6;
        }
        return 1;
    }

    /**
     * Checks whether a mail address is registered. It validates serviceCode and mailAddress, sends
     * a GET to the user endpoint, and maps the server's answer to an isExist flag. Each validation
     * failure calls finish once and returns without any network call.
     */
    @Deprecated
    private void getUser() {
        Set<String> keys = new HashSet<>();
        keys.add("serviceCode");
        keys.add("emailAuthUrl");
        // Only the requested keys are looked up. Properties read below come back as null or
        // NOT_FOUND when they are absent.
        Map<String, Object> properties = protocol.getValues(keys);

        String serviceCode = (String) properties.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2011011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        // The key is checked in two steps. A missing key yields the "is null" code. A key whose
        // value is not a String, including a null value (instanceof is false for null), yields the
        // "invalid format" code.
        if(request.params.containsKey("mailAddress") == false) {
            Response response = new Response();
            response.resultCode = -2011016; //mailAddress is null
            response.resultMessage = "mailAddress is null";
            finish(response);
            return;
        }

        if(request.params.get("mailAddress") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2011036; //mailAddress is invalid format
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        String mailAddress = (String)request.params.get("mailAddress");
        // The cast just above cannot fail, because the instanceof test has already rejected
        // non-String values.
        boolean match = Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress);
        if (!match) {
            Response response = new Response();
            response.resultCode = -2011036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        final Map<String, String> params = new HashMap<>();

        // Joined by plain concatenation, unlike the gateway URLs further down, which go through
        // mergeUrl.
        String url = (String) properties.get("emailAuthUrl") + "/email/user";
        final HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("Accept", "application/json");
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", mailAddress);
        // The listener runs when the request completes. For this endpoint the mail address is sent
        // in plain form.
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseData) {
                Response response;
                // The two transport codes are checked before isSuccess, so connection problems get
                // their own per-API codes instead of falling through to the HTTP status branch.
                if (result.getCode() == 65539) { // network unavailable
                    response = new Response();
                    response.resultCode = -2011007;
                    response.resultMessage = "network unavailable";
                    finish(response);
                    return;
                }
                if (result.getCode() == 65540) { // network timeout
                    response = new Response();
                    response.resultCode = -2011008;
                    response.resultMessage = "network timeout";
                    finish(response);
                    return;
                }
                // Only a successful transport result is parsed; the server's own resultCode inside
                // the JSON body then decides the outcome.
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int resultCode = jsonObject.getInt("resultCode");
                        Map<String, Object> data = null;
                        // The server answers 20000 for an unknown address and 20001 for a known
                        // one. Both become result code 0, with isExist false or true respectively.
                        if (resultCode == 20000) {
                            resultCode = 0;
                            data = new HashMap<>();
                            data.put("isExist", false);
                        } else if (resultCode == 20001) {
                            resultCode = 0;
                            data = new HashMap<>();
                            data.put("isExist", true);
                        } else {
                            // Any other server code is passed through unchanged, together with the
                            // server's resultMessage.
                            response = new Response();
                            response.resultCode = resultCode;
                            response.resultMessage = jsonObject.getString("resultMessage");
                            finish(response);
                            return;
                        }

                        response = new Response();
                        response.resultCode = resultCode;
                        response.resultMessage = "success";
                        response.resultData = data;
                        finish(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response = new Response();
                        response.resultCode = -2011003;
                        response.resultMessage = e.getMessage();
                        finish(response);
                    }
                } else {
                    // For any other failed transport result, the HTTP status code itself, such as
                    // 500, becomes the result code, unlike the negative codes used elsewhere.
                    response = new Response();
                    response.resultCode = result.getHttpStatusCode();
                    response.resultMessage = result.getMessage();
                    finish(response);
                }
            }
        });
    }

    /**
     * Signs in with mail address and password. It validates both plus the client id, encrypts the
     * address and password with the configured AES key and IV, and posts them to the login
     * endpoint. On success it writes the returned access token and user key into the shared token.
     * Every outcome except a missing serviceCode is logged through EmailAuthLog.signIn before
     * finish.
     */
    @Deprecated
    private void signIn() {
        Set<String> keys = new HashSet<>();
        keys.add("serviceCode");
        keys.add("emailAuthClientId");
        keys.add("emailAuthUrl");
        keys.add("aesKey");
        keys.add("aesIV");
        keys.add("gameCode");
        keys.add("version");
        keys.add("zone");
        Map<String, Object> properties = protocol.getValues(keys);

        String serviceCode = (String) properties.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2012011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        String emailAuthClientId = (String) properties.get("emailAuthClientId");
        if (emailAuthClientId == null || emailAuthClientId.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2012012;
            response.resultMessage = "emailAuthClientId is null";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }
        // Checked against FORMAT_CLIENT_ID only after the null test, so a missing id and a
        // malformed one report different codes.
        if (!Pattern.matches(FORMAT_CLIENT_ID, emailAuthClientId)) {
            Response response = new Response();
            response.resultCode = -2012032;
            response.resultMessage = "emailAuthClientId is invalid format";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        if(request.params.containsKey("mailAddress") == false) {
            Response response = new Response();
            response.resultCode = -2012016; //mailAddress is null
            response.resultMessage = "mailAddress is null";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        if(request.params.get("mailAddress") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2012036; //mailAddress is invalid format
            response.resultMessage = "mailAddress is invalid format";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        String mailAddress = (String)request.params.get("mailAddress");
        boolean match = Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress);
        if (!match) {
            Response response = new Response();
            response.resultCode = -2012036;
            response.resultMessage = "mailAddress is invalid format";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        if(request.params.containsKey("password") == false) {
            Response response = new Response();
            response.resultCode = -2012014; // password is null
            response.resultMessage = "password is null";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        if(request.params.get("password") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2012034; // password is invalid
            response.resultMessage = "password is invalid format";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        String password = (String)request.params.get("password");
        // match is reused from the mail check; each Pattern.matches call overwrites it.
        match = Pattern.matches(FORMAT_PASSWORD, password);
        if (!match) {
            Response response = new Response();
            response.resultCode = -2012034; // password is invalid
            response.resultMessage = "password is invalid format";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // The IV and key come from configuration as Base64 text and are checked for presence
        // before decoding.
        String aesIv = (String) properties.get("aesIV");
        if(aesIv == null || aesIv.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2012301; // aesIv is null
            response.resultMessage = "iv is null";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        String aesKey = (String) properties.get("aesKey");
        if(aesKey == null || aesKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2012302; // aesKey is null
            response.resultMessage = "key is null";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // Base64.decode throws IllegalArgumentException on bad input. The catch leaves iv null, so
        // the single check below covers both undecodable and empty input.
        byte[] iv = null;
        try {
            iv = Base64.decode(aesIv, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(iv == null || iv.length == 0) {
            Response response = new Response();
            response.resultCode = -2012303; // iv base64 error
            response.resultMessage = "iv base64 format error";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        byte[] key = null;
        try {
            key = Base64.decode(aesKey, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(key == null || key.length == 0) {
            Response response = new Response();
            response.resultCode = -2012304; // key base64 error
            response.resultMessage = "key base64 format error";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // encrypt returns null on any cipher failure, and TextUtils.isEmpty treats that null as a
        // failure. Examples are a key that is not 16, 24 or 32 bytes long, or an IV that is not 16
        // bytes.
        String encMailAddress = encrypt(key, iv, mailAddress);
        if(TextUtils.isEmpty(encMailAddress)) {
            Response response = new Response();
            response.resultCode = -2012305; // encrypt fail
            response.resultMessage = "mailAddress encrypt fail";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        String encPassword = encrypt(key, iv, password);
        if(TextUtils.isEmpty(encPassword)) {
            Response response = new Response();
            response.resultCode = -2012305; // encrypt fail
            response.resultMessage = "password encrypt fail";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // These three values are sent as read, without the null or NOT_FOUND checks applied to the
        // others.
        String gameCode = (String) properties.get("gameCode");
        String zone = (String) properties.get("zone");
        String core = (String) properties.get("version");

        final Map<String, String> params = new HashMap<>();

        // Unlike getUser, this endpoint receives the Base64 ciphertexts instead of the plain mail
        // address and password.
        String url = (String) properties.get("emailAuthUrl") + "/login/email";
        final HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", encMailAddress);
        params.put("password", encPassword);
        params.put("clientId", emailAuthClientId);
        params.put("gameCode", gameCode);
        params.put("zone", zone);
        params.put("core", core);
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseData) {
                Response response;
                if (result.getCode() == 65539) { // network unavailable
                    response = new Response();
                    response.resultCode = -2012007;
                    response.resultMessage = "network unavailable";
                    EmailAuthLog.signIn(response.resultCode);
                    finish(response);
                    return;
                }
                if (result.getCode() == 65540) { // network timeout
                    response = new Response();
                    response.resultCode = -2012008;
                    response.resultMessage = "network timeout";
                    EmailAuthLog.signIn(response.resultCode);
                    finish(response);
                    return;
                }
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int resultCode = jsonObject.getInt("resultCode");
                        // Only 200 counts as success for this endpoint. Any other server code is
                        // passed on with the server's resultMessage.
                        if (resultCode == 200) {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");
                            String accessToken = resultData.getString("accessToken");
                            String userKey = resultData.getString("userKey");

                            response = new Response();
                            // The Response is created before the checks, so each failure below
                            // only fills in its code and message.
                            if (TextUtils.isEmpty(accessToken)) {
                                response.resultCode = -2012200;
                                response.resultMessage = "accessToken is null or empty";
                                EmailAuthLog.signIn(response.resultCode);
                                finish(response);
                                return;
                            }

                            if (TextUtils.isEmpty(userKey)) {
                                response.resultCode = -2012212; // email_auth_core_userkey_null
                                response.resultMessage = "userKey is null or empty";
                                EmailAuthLog.signIn(response.resultCode);
                                finish(response);
                                return;
                            }
                            // The returned user key must have the 32-character format before it is
                            // stored in the shared token.
                            if(!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                response.resultCode = -2012213; // email_auth_core_userkey_invalid
                                response.resultMessage = "userKey is invalid format";
                                EmailAuthLog.signIn(response.resultCode);
                                finish(response);
                                return;
                            }

                            // The expiry is stored as absolute epoch seconds. With the clock at
                            // 1,000,000 seconds, expiresIn becomes 1,000,000 + 5,184,000 =
                            // 6,184,000.
                            long nowSecond = Utils.getCurrentTimeMillis() / 1000;
                            long expiresIn = nowSecond + EXPIRES_IN;

                            // The shared token object is changed in place, so later
                            // protocol.getToken calls see the new values. Nothing is written to
                            // EmailAuthDataManager here.
                            EmailAuthToken token = protocol.getToken();
                            token.accessToken = accessToken;
                            token.expiresIn = expiresIn;
                            token.userKey = userKey;
                            Log.d(TAG, "token hashCode: " + token.hashCode());

                            // The callback receives only the access token and user key, not the
                            // computed expiry.
                            Map<String, Object> data = new HashMap<>();
                            data.put("accessToken", accessToken);
                            data.put("userKey", userKey);

                            resultCode = 0;
                            response.resultCode = resultCode;
                            response.resultMessage = "success";
                            response.resultData = data;
                            EmailAuthLog.signIn(response.resultCode);
                            finish(response);
                        } else {
                            response = new Response();
                            response.resultCode = resultCode;
                            response.resultMessage = jsonObject.getString("resultMessage");
                            EmailAuthLog.signIn(response.resultCode);
                            finish(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response = new Response();
                        response.resultCode = -2012003;
                        response.resultMessage = e.getMessage();
                        EmailAuthLog.signIn(response.resultCode);
                        finish(response);
                    }
                } else {
                    response = new Response();
                    response.resultCode = result.getHttpStatusCode();
                    response.resultMessage = result.getMessage();
                    EmailAuthLog.signIn(response.resultCode);
                    finish(response);
                }
            }
        });
    }

    /**
     * Requests a password-change mail. It validates the locale, device and country values plus
     * mailAddress and gameName, then posts them to the change-password endpoint. It returns the
     * verification code, the authorization code and two timing values from the server.
     */
    @Deprecated
    private void sendPasswordChangeEmail() {
        Set<String> keys = new HashSet<>();
        keys.add("serviceCode");
        keys.add("emailAuthUrl");
        keys.add("countryCode");
        keys.add("nmDeviceKey");
        keys.add("gameCode");
        Map<String, Object> properties = protocol.getValues(keys);

        String serviceCode = (String) properties.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2013011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        // The locale string has the form produced by Locale.toString, for example "en_US" or just
        // "en".
        String language = Locale.getDefault().toString();
        if(language.equals(NOT_FOUND) == true) {
            Response response = new Response();
            response.resultCode = -2013017; // language not found
            response.resultMessage = "language is null";
            finish(response);
            return;
        }

        String nmDeviceKey = (String) properties.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2013018; // nmDeviceKey not found
            response.resultMessage = "nmDeviceKey is null";
            finish(response);
            return;
        }

        String countryCode = (String) properties.get("countryCode");
        if (countryCode == null || countryCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2013019; // countryCode not found
            response.resultMessage = "countryCode is null";
            finish(response);
            return;
        }

        if(request.params.containsKey("mailAddress") == false) {
            Response response = new Response();
            response.resultCode = -2013016; //mailAddress is null
            response.resultMessage = "mailAddress is null";
            finish(response);
            return;
        }

        if(request.params.get("mailAddress") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2013036; //mailAddress is invalid format
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        String mailAddress = (String)request.params.get("mailAddress");
        boolean match = Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress);
        if (!match) {
            Response response = new Response();
            response.resultCode = -2013036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        if(request.params.containsKey("gameName") == false) {
            Response response = new Response();
            response.resultCode = -2013023; //gamename is null
            response.resultMessage = "gameName is null";
            finish(response);
            return;
        }

        if(request.params.get("gameName") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2013043; //gamename is not string
            response.resultMessage = "gameName is invalid format";
            finish(response);
            return;
        }

        String gameName = (String)request.params.get("gameName");
        // gameName must have 1 to 30 characters. Both "" and a 31-character name fail with the
        // same code as a non-String value.
        if(gameName.length() == 0 || gameName.length() > 30) {
            Response response = new Response();
            response.resultCode = -2013043; //gamename length is out of range
            response.resultMessage = "gameName is invalid format";
            finish(response);
            return;
        }

        // gameCode is sent without a null or NOT_FOUND check.
        String gameCode = (String)properties.get("gameCode");

        final Map<String, String> params = new HashMap<>();

        String url = (String) properties.get("emailAuthUrl") + "/email/send/changePassword";
        final HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", mailAddress);
        params.put("language", language);
        params.put("countryCode", countryCode);
        params.put("nmDeviceKey", nmDeviceKey);
        params.put("gameName", gameName);
        params.put("gameCode", gameCode);

        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseData) {
                Response response;
                if (result.getCode() == 65539) { // network unavailable
                    response = new Response();
                    response.resultCode = -2013007;
                    response.resultMessage = "network unavailable";
                    finish(response);
                    return;
                }
                if (result.getCode() == 65540) { // network timeout
                    response = new Response();
                    response.resultCode = -2013008;
                    response.resultMessage = "network timeout";
                    finish(response);
                    return;
                }
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int resultCode = jsonObject.getInt("resultCode");
                        Map<String, Object> data = null;

                        // Only a 200 body is unpacked. Missing expiredInterval, refreshInterval,
                        // verificationCode or authorizationCode fields throw JSONException and end
                        // up as -2013003.
                        if (resultCode == 200) {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");

                            int expiredInterval = resultData.getInt("expiredInterval");
                            int refreshInterval = resultData.getInt("refreshInterval");
                            String verificationCode = resultData.getString("verificationCode");
                            String authorizationCode = resultData.getString("authorizationCode");

                            // The server value is divided by 1000 using integer division. 300000
                            // becomes 300, while anything below 1000, such as 500, becomes 0 and
                            // is replaced by 600.
                            expiredInterval /= 1000;
                            if(expiredInterval < 1) {  // 만료시간 최소 1초임.
                                expiredInterval = DEFAULT_EXPIRED_INTERVAL;
                            }

                            // The server value is multiplied by 60 and then bounded. 1 becomes 60;
                            // 2 becomes 120 and is kept; 3 becomes 180 and is replaced by 60; -1
                            // becomes -60 and is also replaced by 60.
                            refreshInterval *= 60;
                            if(refreshInterval < MIN_REFRESH_INTERVAL || refreshInterval > MAX_REFRESH_INTERVAL) {
                                refreshInterval = DEFAULT_REFRESH_INTERVAL;
                            }

                            response = new Response();
                            // The checks run in order and only the first failure is reported. The
                            // computed intervals are returned only when all three checks pass.
                            if (TextUtils.isEmpty(verificationCode)) {
                                response.resultCode = -2013204;
                                response.resultMessage = "verificationCode is null or empty";
                            } else if (TextUtils.isEmpty(authorizationCode)) {
                                response.resultCode = -2013220;
                                response.resultMessage = "authorizationCode is null or empty";
                            } else if(!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
                                response.resultCode = -2013221;
                                response.resultMessage = "authorizationCode is invalid format";
                            } else {
                                resultCode = 0;
                                data = new HashMap<>();
                                data.put("expiredInterval", expiredInterval);
                                data.put("refreshInterval", refreshInterval);
                                data.put("verificationCode", verificationCode);
                                data.put("authorizationCode", authorizationCode);

                                response.resultCode = resultCode;
                                response.resultMessage = "success";
                                response.resultData = data;
                            }

                            // Logged for every 200 response, including ones that failed the checks
                            // above, so authorizationCode may be empty or malformed at this point.
                            EmailAuthLog.sendEmail(2, authorizationCode);
                            finish(response);
                        } else {
                            response = new Response();
                            response.resultCode = resultCode;
                            response.resultMessage = jsonObject.getString("resultMessage");
                            finish(response);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response = new Response();
                        response.resultCode = -2013003;
                        response.resultMessage = e.getMessage();
                        finish(response);
                    }
                } else {
                    response = new Response();
                    response.resultCode = result.getHttpStatusCode();
                    response.resultMessage = result.getMessage();
                    finish(response);
                }
            }
        });
    }

    /**
     * Polls the state of a sent mail. It validates mailAddress and authorizationCode, optionally
     * maps an integer mailType to its server name, and posts to the check endpoint. It returns
     * both statuses plus any authorization code the server echoes back.
     */
    @Deprecated
    private void checkStatus() {
        Set<String> keys = new HashSet<>();
        keys.add("serviceCode");
        keys.add("emailAuthUrl");
        Map<String, Object> properties = protocol.getValues(keys);

        final String serviceCode = (String) properties.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2014011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        if(request.params.containsKey("mailAddress") == false) {
            Response response = new Response();
            response.resultCode = -2014016; //mailAddress is null
            response.resultMessage = "mailAddress is null";
            finish(response);
            return;
        }

        if(request.params.get("mailAddress") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2014036; //mailAddress is invalid format
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        String mailAddress = (String)request.params.get("mailAddress");
        boolean match = Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress);
        if (!match) {
            Response response = new Response();
            response.resultCode = -2014036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        if(request.params.containsKey("authorizationCode") == false) {
            Response response = new Response();
            response.resultCode = -2014013; // authorizationCode is null
            response.resultMessage = "authorizationCode is null";
            finish(response);
            return;
        }

        if(request.params.get("authorizationCode") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2014033; // authorizationCode is invalid
            response.resultMessage = "authorizationCode is invalid format";
            finish(response);
            return;
        }

        String authorizationCode = (String)request.params.get("authorizationCode");

        // Uses the same ten-character format that the sending handlers require from the server.
        if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
            Response response = new Response();
            response.resultCode = -2014033; // authorizationCode is invalid
            response.resultMessage = "authorizationCode is invalid format";
            finish(response);
            return;
        }

        // When present, mailType must be an Integer, because the value is cast directly. Numbers
        // other than the two known types leave mailType null, and it is then left out of the
        // request.
        String mailType = null;
        if(request.params.containsKey("mailType")) {
            int number = (Integer)request.params.get("mailType");
            if(number == EmailAuth.MAIL_TYPE_REGISTRATION) {
                mailType = "REGISTRATION";
            } else if(number == EmailAuth.MAIL_TYPE_MODIFICATION) {
                mailType = "MODIFICATION";
            }
        }

        final Map<String, String> params = new HashMap<>();

        String url = (String) properties.get("emailAuthUrl") + "/email/check";
        final HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", mailAddress);
        params.put("authorizationCode", authorizationCode);
        if(!TextUtils.isEmpty(mailType)) {
            params.put("mailType", mailType);
        }
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseData) {
                Response response;
                if (result.getCode() == 65539) { // network unavailable
                    response = new Response();
                    response.resultCode = -2014007;
                    response.resultMessage = "network unavailable";
                    finish(response);
                    return;
                }
                if (result.getCode() == 65540) { // network timeout
                    response = new Response();
                    response.resultCode = -2014008;
                    response.resultMessage = "network timeout";
                    finish(response);
                    return;
                }
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int resultCode = jsonObject.getInt("resultCode");
                        Map<String, Object> data = null;
                        if (resultCode == 200) {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");

                            // The two statuses are required: getString throws JSONException when
                            // they are missing. optString returns "" for a missing
                            // authorizationCode, so its absence is handled by the checks below
                            // instead.
                            String authorizationStatus = resultData.getString("authorizationStatus");
                            String verificationStatus = resultData.getString("verificationStatus");
                            String _authorizationCode = resultData.optString("authorizationCode");

                            response = new Response();

                            if (TextUtils.isEmpty(authorizationStatus)) {
                                response.resultCode = -2014202;
                                response.resultMessage = "authorizationStatus is null or empty";
                                finish(response);
                                return;
                            }
                            if (!Pattern.matches(FORMAT_STATUS, authorizationStatus)) {
                                response.resultCode = -2014203;
                                response.resultMessage = "authorizationStatus is invalid format";
                                finish(response);
                                return;
                            }
                            if (TextUtils.isEmpty(verificationStatus)) {
                                response.resultCode = -2014204;
                                response.resultMessage = "verificationStatus is null or empty";
                                finish(response);
                                return;
                            }
                            if (!Pattern.matches(FORMAT_STATUS, verificationStatus)) {
                                response.resultCode = -2014205;
                                response.resultMessage = "verificationStatus is invalid format";
                                finish(response);
                                return;
                            }

                            // The authorization code is required only when at least one status is
                            // something other than NONE. When both statuses are NONE, an empty
                            // code is accepted.
                            if (!(authorizationStatus.equals("NONE") && verificationStatus.equals("NONE"))) {
                                if (TextUtils.isEmpty(_authorizationCode)) {
                                    response.resultCode = -2014220;
                                    response.resultMessage = "authorizationCode is null or empty";
                                    finish(response);
                                    return;
                                }

                                if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, _authorizationCode)) {
                                    response.resultCode = -2014221;
                                    response.resultMessage = "authorizationCode is invalid format";
                                    finish(response);
                                    return;
                                }
                            }

                            resultCode = 0;
                            data = new HashMap<>();
                            data.put("authorizationStatus", authorizationStatus);
                            data.put("verificationStatus", verificationStatus);
                            // The code is added only when it is non-empty, so callers must handle
                            // a missing authorizationCode key when both statuses are NONE.
                            if (!TextUtils.isEmpty(_authorizationCode)) {
                                data.put("authorizationCode", _authorizationCode);
                            }

                            response.resultCode = resultCode;
                            response.resultMessage = "success";
                            response.resultData = data;
                        } else {
                            response = new Response();
                            response.resultCode = resultCode;
                            response.resultMessage = jsonObject.getString("resultMessage");
                            finish(response);
                            return;
                        }

                        // Only the success path reaches this call; each failure branch above has
                        // already finished and returned.
                        finish(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response = new Response();
                        response.resultCode = -2014003;
                        response.resultMessage = e.getMessage();
                        finish(response);
                    }
                } else {
                    response = new Response();
                    response.resultCode = result.getHttpStatusCode();
                    response.resultMessage = result.getMessage();
                    finish(response);
                }
            }
        });
    }

    /**
     * Fetches the profile for an access token. The result is accepted only when the returned user
     * key matches the shared token's user key and the returned serviceCode matches the configured
     * one.
     */
    @Deprecated
    private void getProfile() {
        Set<String> keys = new HashSet<>();
        keys.add("serviceCode");
        keys.add("emailAuthUrl");
        Map<String, Object> properties = protocol.getValues(keys);

        final String serviceCode = (String) properties.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2015011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        if(request.params.containsKey("accessToken") == false) {
            Response response = new Response();
            response.resultCode = -2015104; // accessToken is null
            response.resultMessage = "accessToken is null";
            finish(response);
            return;
        }

        if(request.params.get("accessToken") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2015111; // accessToken is invalid
            response.resultMessage = "accessToken is invalid format";
            finish(response);
            return;
        }

        String accessToken = (String)request.params.get("accessToken");
        // An empty string passes the type check, so it is rejected separately, using the same code
        // as a missing key.
        if(TextUtils.isEmpty(accessToken)) {
            Response response = new Response();
            response.resultCode = -2015104; // accessToken is empty
            response.resultMessage = "accessToken is empty";
            finish(response);
            return;
        }

        final Map<String, String> params = new HashMap<>();

        String url = (String) properties.get("emailAuthUrl") + "/email/profile";
        final HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        params.put("accessToken", accessToken);
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseData) {
                Response response;
                if (result.getCode() == 65539) { // network unavailable
                    response = new Response();
                    response.resultCode = -2015007;
                    response.resultMessage = "network unavailable";
                    finish(response);
                    return;
                }
                if (result.getCode() == 65540) { // network timeout
                    response = new Response();
                    response.resultCode = -2015008;
                    response.resultMessage = "network timeout";
                    finish(response);
                    return;
                }
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int resultCode = jsonObject.getInt("resultCode");
                        Map<String, Object> data = null;

                        if (resultCode == 200) {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");

                            // getString throws JSONException for any missing field, so all four
                            // fields must be present before the detailed checks run.
                            String userKey = resultData.getString("userKey");
                            String serviceCode2 = resultData.getString("serviceCode");
                            String mailAddress = resultData.getString("mailAddress");
                            String passwordYn = resultData.getString("passwordYn");

                            response = new Response();
                            if (TextUtils.isEmpty(userKey)) {
                                response.resultCode = -2015212; // email_auth_core_userkey_null
                                response.resultMessage = "userKey is null or empty";
                                finish(response);
                                return;
                            }

                            if(!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                response.resultCode = -2015213; // email_auth_core_userkey_invalid
                                response.resultMessage = "userKey is invalid format";
                                finish(response);
                                return;
                            }

                            // A profile for a different user than the shared token is rejected
                            // with the same code as a malformed key, but with its own message.
                            EmailAuthToken token = protocol.getToken();
                            // equals is called on the returned key, so a null token.userKey causes
                            // no exception and is simply reported as a mismatch.
                            if(!userKey.equals(token.userKey)) {
                                response.resultCode = -2015213; // email_auth_core_userkey_invalid
                                response.resultMessage = "userKey is not match with current userKey";
                                finish(response);
                                return;
                            }

                            if(TextUtils.isEmpty(serviceCode2)) {
                                response.resultCode = -2015214; // serviceCode is null or empty
                                response.resultMessage = "serviceCode is null or empty";
                                finish(response);
                                return;
                            }

                            // serviceCode is the configured value validated at the start of the
                            // method, captured as final for this listener.
                            if(!serviceCode2.equals(serviceCode)) {
                                response.resultCode = -2015215; // serviceCode is not match
                                response.resultMessage = "serviceCode is not match with current serviceCode";
                                finish(response);
                                return;
                            }

                            if(TextUtils.isEmpty(mailAddress)) {
                                response.resultCode = -2015216; // mailAddress is null or empty
                                response.resultMessage = "mailAddress is null or empty";
                                finish(response);
                                return;
                            }

                            if(!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
                                response.resultCode = -2015217; // mailAddress invalid
                                response.resultMessage = "mailAddress is invalid format";
                                finish(response);
                                return;
                            }

                            if(TextUtils.isEmpty(passwordYn)) {
                                response.resultCode = -2015206; // passwordYn is null or empty
                                response.resultMessage = "passwordYn is null or empty";
                                finish(response);
                                return;
                            }

                            if(!Pattern.matches(FORMAT_PASSWORD_YN, passwordYn)) {
                                response.resultCode = -2015207; // passwordYn is invalid
                                response.resultMessage = "passwordYn is invalid format";
                                finish(response);
                                return;
                            }

                            resultCode = 0;
                            data = new HashMap<>();
                            data.put("userKey", userKey);
                            data.put("serviceCode", serviceCode2);
                            data.put("mailAddress", mailAddress);
                            data.put("passwordYn", passwordYn);

                            response.resultCode = resultCode;
                            response.resultMessage = "success";
                            response.resultData = data;

                            finish(response);
                        } else {
                            response = new Response();
                            response.resultCode = resultCode;
                            response.resultMessage = jsonObject.getString("resultMessage");
                            finish(response);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response = new Response();
                        response.resultCode = -2015003;
                        response.resultMessage = e.getMessage();
                        finish(response);
                    }
                } else {
                    response = new Response();
                    response.resultCode = result.getHttpStatusCode();
                    response.resultMessage = result.getMessage();
                    finish(response);
                }
            }
        });
    }

    /**
     * Exchanges an access token for a new one at the older refresh endpoint. The new token is
     * returned only when its user key equals the shared token's user key. Unlike refreshToken,
     * this handler does not update the shared token.
     */
    @Deprecated
    private void refreshAccessTokenOld() {
        Set<String> keys = new HashSet<>();
        keys.add("emailAuthClientId");
        keys.add("emailAuthUrl");
        Map<String, Object> properties = protocol.getValues(keys);

        final String emailAuthClientId = (String) properties.get("emailAuthClientId");
        if (emailAuthClientId == null || emailAuthClientId.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2016012;
            response.resultMessage = "emailAuthClientId is null";
            finish(response);
            return;
        }

        if (!Pattern.matches(FORMAT_CLIENT_ID, emailAuthClientId)) {
            Response response = new Response();
            response.resultCode = -2016032;
            response.resultMessage = "emailAuthClientId is invalid format";
            finish(response);
            return;
        }

        if(request.params.containsKey("accessToken") == false) {
            Response response = new Response();
            response.resultCode = -2016104; // accessToken is null
            response.resultMessage = "accessToken is null";
            finish(response);
            return;
        }

        if(request.params.get("accessToken") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2016111; // accessToken is invalid
            response.resultMessage = "accessToken is invalid format";
            finish(response);
            return;
        }

        // The access token comes from the request parameters, not from the shared token; an empty
        // string is rejected with the missing-token code.
        String accessToken = (String)request.params.get("accessToken");
        if(TextUtils.isEmpty(accessToken)) {
            Response response = new Response();
            response.resultCode = -2016104; // accessToken is empty
            response.resultMessage = "accessToken is empty";
            finish(response);
            return;
        }

        final Map<String, String> params = new HashMap<>();

        String url = (String) properties.get("emailAuthUrl") + "/email/token/refresh";
        final HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        params.put("accessToken", accessToken);
        // The client id sent here is the one already checked against FORMAT_CLIENT_ID above.
        params.put("clientId", emailAuthClientId);
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseData) {
                Response response;
                if (result.getCode() == 65539) { // network unavailable
                    response = new Response();
                    response.resultCode = -2016007;
                    response.resultMessage = "network unavailable";
                    finish(response);
                    return;
                }
                if (result.getCode() == 65540) { // network timeout
                    response = new Response();
                    response.resultCode = -2016008;
                    response.resultMessage = "network timeout";
                    finish(response);
                    return;
                }
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int resultCode = jsonObject.getInt("resultCode");
                        Map<String, Object> data = null;

                        if (resultCode == 200) {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");

                            String newAccessToken = resultData.getString("accessToken");
                            String userKey = resultData.getString("userKey");

                            response = new Response();
                            if (TextUtils.isEmpty(newAccessToken)) {
                                response.resultCode = -2016200;
                                response.resultMessage = "accessToken is null or empty";
                                finish(response);
                                return;
                            }
                            if (TextUtils.isEmpty(userKey)) {
                                response.resultCode = -2016212; // email_auth_core_userkey_null
                                response.resultMessage = "userKey is null or empty";
                                finish(response);
                                return;
                            }
                            if (!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                response.resultCode = -2016213; // email_auth_core_userkey_invalid
                                response.resultMessage = "userKey is invalid format";
                                finish(response);
                                return;
                            }

                            // The refreshed token must belong to the same user as the shared
                            // token; a different key is reported with the invalid-key code.
                            EmailAuthToken token = protocol.getToken();
                            if(!userKey.equals(token.userKey)) {
                                response.resultCode = -2016213; // email_auth_core_userkey_invalid
                                response.resultMessage = "userKey is not match with current userKey";
                                finish(response);
                                return;
                            }

                            // The result holds the same two keys as the legacy sign-in, but here
                            // the values are not stored anywhere.
                            resultCode = 0;
                            data = new HashMap<>();
                            data.put("userKey", userKey);
                            data.put("accessToken", newAccessToken);

                            response.resultCode = resultCode;
                            response.resultMessage = "success";
                            response.resultData = data;

                            finish(response);
                        } else {
                            response = new Response();
                            response.resultCode = resultCode;
                            response.resultMessage = jsonObject.getString("resultMessage");
                            finish(response);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response = new Response();
                        response.resultCode = -2016003;
                        response.resultMessage = e.getMessage();
                        finish(response);
                    }
                } else {
                    response = new Response();
                    response.resultCode = result.getHttpStatusCode();
                    response.resultMessage = result.getMessage();
                    finish(response);
                }
            }
        });
    }

    /**
     * Registers a new account. It validates the device, locale, mail, password and gameName
     * values, encrypts the mail address and password with the configured AES key and IV, and posts
     * to the sign-up endpoint. It returns data of the same shape as sendPasswordChangeEmail.
     */
    @Deprecated
    private void signUp() {
        Set<String> keys = new HashSet<>();
        keys.add("serviceCode");
        keys.add("emailAuthUrl");
        keys.add("countryCode");
        keys.add("nmDeviceKey");
        keys.add("aesKey");
        keys.add("aesIV");
        keys.add("gameCode");
        keys.add("zone");
        keys.add("version");
        Map<String, Object> properties = protocol.getValues(keys);

        String serviceCode = (String) properties.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        String language = Locale.getDefault().toString();
        if (language.equals(NOT_FOUND) == true) {
            Response response = new Response();
            response.resultCode = -2017017; // language not found
            response.resultMessage = "language is null";
            finish(response);
            return;
        }

        String nmDeviceKey = (String) properties.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017018; // nmDeviceKey not found
            response.resultMessage = "nmDeviceKey is null";
            finish(response);
            return;
        }

        String countryCode = (String) properties.get("countryCode");
        if (countryCode == null || countryCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017019; // countryCode not found
            response.resultMessage = "countryCode is null";
            finish(response);
            return;
        }

        if(request.params.containsKey("mailAddress") == false) {
            Response response = new Response();
            response.resultCode = -2017016; //mailAddress is null
            response.resultMessage = "mailAddress is null";
            finish(response);
            return;
        }

        if(request.params.get("mailAddress") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2017036; //mailAddress is invalid format
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        String mailAddress = (String)request.params.get("mailAddress");
        boolean match = Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress);
        if (!match) {
            Response response = new Response();
            response.resultCode = -2017036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        if(request.params.containsKey("password") == false) {
            Response response = new Response();
            response.resultCode = -2017014; // password is null
            response.resultMessage = "password is null";
            finish(response);
            return;
        }

        if(request.params.get("password") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2017034; // password is invalid
            response.resultMessage = "password is invalid format";
            finish(response);
            return;
        }

        String password = (String)request.params.get("password");
        match = Pattern.matches(FORMAT_PASSWORD, password);
        if (!match) {
            Response response = new Response();
            response.resultCode = -2017034; // password is invalid
            response.resultMessage = "password is invalid format";
            finish(response);
            return;
        }

        if(request.params.containsKey("gameName") == false) {
            Response response = new Response();
            response.resultCode = -2017023; //gamename is null
            response.resultMessage = "gameName is null";
            finish(response);
            return;
        }

        if(request.params.get("gameName") instanceof String == false ){
            Response response = new Response();
            response.resultCode = -2017043; //gamename is not string
            response.resultMessage = "gameName is invalid format";
            finish(response);
            return;
        }

        String gameName = (String)request.params.get("gameName");
        if(gameName.length() == 0 || gameName.length() > 30) {
            Response response = new Response();
            response.resultCode = -2017043; //gamename length is out of range
            response.resultMessage = "gameName is invalid format";
            finish(response);
            return;
        }

        // The AES checks follow the same order and rules as in signIn, but report their own codes.
        String aesIv = (String) properties.get("aesIV");
        if(aesIv == null || aesIv.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017301; // aesIv is null
            response.resultMessage = "iv is null";
            finish(response);
            return;
        }

        String aesKey = (String) properties.get("aesKey");
        if(aesKey == null || aesKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017302; // aesKey is null
            response.resultMessage = "key is null";
            finish(response);
            return;
        }

        byte[] iv = null;
        try {
            iv = Base64.decode(aesIv, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(iv == null || iv.length == 0) {
            Response response = new Response();
            response.resultCode = -2017303; // iv base64 error
            response.resultMessage = "iv base64 format error";
            finish(response);
            return;
        }

        byte[] key = null;
        try {
            key = Base64.decode(aesKey, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(key == null || key.length == 0) {
            Response response = new Response();
            response.resultCode = -2017304; // key base64 error
            response.resultMessage = "key base64 format error";
            finish(response);
            return;
        }

        String encMailAddress = encrypt(key, iv, mailAddress);
        if(TextUtils.isEmpty(encMailAddress)) {
            Response response = new Response();
            response.resultCode = -2017305; // encrypt fail
            response.resultMessage = "mailAddress encrypt fail";
            finish(response);
            return;
        }

        String encPassword = encrypt(key, iv, password);
        if(TextUtils.isEmpty(encPassword)) {
            Response response = new Response();
            response.resultCode = -2017305; // encrypt fail
            response.resultMessage = "password encrypt fail";
            finish(response);
            return;
        }

        String gameCode = (String) properties.get("gameCode");
        String zone = (String) properties.get("zone");
        String core = (String) properties.get("version");

        final Map<String, String> params = new HashMap<>();


        String url = (String) properties.get("emailAuthUrl") + "/email/signup";
        final HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        params.put("serviceCode", serviceCode);
        // Only mailAddress and password are encrypted; gameName, language and the device values
        // are sent in plain form.
        params.put("mailAddress", encMailAddress);
        params.put("language", language);
        params.put("countryCode", countryCode);
        params.put("nmDeviceKey", nmDeviceKey);
        params.put("gameName", gameName);
        params.put("password", encPassword);
        params.put("gameCode", gameCode);
        params.put("zone", zone);
        params.put("core", core);

        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseData) {
                Response response;
                if (result.getCode() == 65539) { // network unavailable
                    response = new Response();
                    response.resultCode = -2017007;
                    response.resultMessage = "network unavailable";
                    finish(response);
                    return;
                }
                if (result.getCode() == 65540) { // network timeout
                    response = new Response();
                    response.resultCode = -2017008;
                    response.resultMessage = "network timeout";
                    finish(response);
                    return;
                }
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int resultCode = jsonObject.getInt("resultCode");
                        Map<String, Object> data = null;

                        if (resultCode == 200) {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");

                            // The same conversions and checks as in sendPasswordChangeEmail apply.
                            // expiredInterval is divided by 1000, with 600 as the fallback.
                            // refreshInterval is multiplied by 60 and kept only within 0..120.
                            int expiredInterval = resultData.getInt("expiredInterval");
                            int refreshInterval = resultData.getInt("refreshInterval");
                            String verificationCode = resultData.getString("verificationCode");
                            String authorizationCode = resultData.getString("authorizationCode");

                            expiredInterval /= 1000;
                            if(expiredInterval < 1) {  // 만료시간 최소 1초임.
                                expiredInterval = DEFAULT_EXPIRED_INTERVAL;
                            }

                            refreshInterval *= 60;
                            if(refreshInterval < MIN_REFRESH_INTERVAL || refreshInterval > MAX_REFRESH_INTERVAL) {
                                refreshInterval = DEFAULT_REFRESH_INTERVAL;
                            }

                            response = new Response();
                            if (TextUtils.isEmpty(verificationCode)) {
                                response.resultCode = -2017204;
                                response.resultMessage = "verificationCode is null or empty";
                            } else if (TextUtils.isEmpty(authorizationCode)) {
                                response.resultCode = -2017220;
                                response.resultMessage = "authorizationCode is null or empty";
                            } else if(!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
                                response.resultCode = -2017221;
                                response.resultMessage = "authorizationCode is invalid format";
                            } else {
                                resultCode = 0;
                                data = new HashMap<>();
                                data.put("expiredInterval", expiredInterval);
                                data.put("refreshInterval", refreshInterval);
                                data.put("verificationCode", verificationCode);
                                data.put("authorizationCode", authorizationCode);

                                response.resultCode = resultCode;
                                response.resultMessage = "success";
                                response.resultData = data;
                            }

                            // Logged with 1 here and with 2 in the password-change handler. It
                            // runs for every 200 response, whether or not the checks passed.
                            EmailAuthLog.sendEmail(1, authorizationCode);
                            finish(response);
                        } else {
                            response = new Response();
                            response.resultCode = resultCode;
                            response.resultMessage = jsonObject.getString("resultMessage");
                            finish(response);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response = new Response();
                        response.resultCode = -2017003;
                        response.resultMessage = e.getMessage();
                        finish(response);
                    }
                } else {
                    response = new Response();
                    response.resultCode = result.getHttpStatusCode();
                    response.resultMessage = result.getMessage();
                    finish(response);
                }
            }
        });
    }

    /**
     * Receives the final Response from a web view or dialog. showWebView registers it with
     * EmailAuthV2Impl and also calls it directly when the view closes or fails.
     */
    public interface EmailAuthViewListener {
        void onResult(Response response);
    }

    /**
     * Opens the login page on the UI thread. When the page reports success, it validates the
     * returned fields, stores the new session in the shared token and through
     * EmailAuthDataManager, and finishes with the token data. Any non-zero result from the page is
     * reported as a user cancel.
     */
    private void showAuthenticate(final String url, final String trackingId) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The common session cookies are copied into the web cookie store before the page
                // is shown, so the login page has them when it loads.
                Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookies);
                EmailAuthViewListener listener = new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response response) {
                        // Only result code 0 goes through validation. Every other code from the
                        // page, including errors, takes the cancel branch below.
                        if(response.resultCode == 0) {
                            String emailAddress = (String) response.resultData.get("emailAddress");
                            String accessToken = (String) response.resultData.get("accessToken");
                            String refreshToken = (String) response.resultData.get("refreshToken");
                            String userKey = (String) response.resultData.get("userKey");
                            String type = (String) response.resultData.get("loginType");

                            // expiresIn arrives as a String. A missing or non-numeric value makes
                            // parseInt throw and leaves -1, which the check further down rejects
                            // with -2021223.
                            int expiresIn = -1;
                            try {
                                expiresIn = Integer.parseInt((String) response.resultData.get("expiresIn"));
                            } catch (NumberFormatException e) {
                            }

                            if(TextUtils.isEmpty(accessToken)) {
                                response = new Response();
                                response.resultCode = -2021200;
                                response.resultMessage = "accessToken is null or empty";
                                // loginType is parsed only for logging. If it is missing or not a
                                // number, the log entry is skipped, but the failure is still
                                // reported and finished.
                                try {
                                    EmailAuthLog.signIn(response.resultCode, Integer.parseInt(type), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }
                            if(TextUtils.isEmpty(refreshToken)) {
                                response = new Response();
                                response.resultCode = -2021222;
                                response.resultMessage = "refreshToken is null or empty";
                                try {
                                    EmailAuthLog.signIn(response.resultCode, Integer.parseInt(type), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }
                            if(TextUtils.isEmpty(userKey)) {
                                response = new Response();
                                response.resultCode = -2021212;
                                response.resultMessage = "userKey is null or empty";
                                try {
                                    EmailAuthLog.signIn(response.resultCode, Integer.parseInt(type), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }
                            if(!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                response = new Response();
                                response.resultCode = -2021213;
                                response.resultMessage = "userKey is invalid format";
                                try {
                                    EmailAuthLog.signIn(response.resultCode, Integer.parseInt(type), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }
                            if(TextUtils.isEmpty(emailAddress)) {
                                response = new Response();
                                response.resultCode = -2021216;
                                response.resultMessage = "mailAddress is null or empty";
                                try {
                                    EmailAuthLog.signIn(response.resultCode, Integer.parseInt(type), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }
                            if(!Pattern.matches(FORMAT_MAIL_ADDRESS, emailAddress)) {
                                response = new Response();
                                response.resultCode = -2021217;
                                response.resultMessage = "mailAddress is invalid format";
                                try {
                                    EmailAuthLog.signIn(response.resultCode, Integer.parseInt(type), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }

                            // Checked after the string fields, so a page result with both an empty
                            // access token and a bad expiresIn reports the access token error.
                            if(expiresIn <= 0) {
                                response = new Response();
                                response.resultCode = -2021223;
                                response.resultMessage = "expiresIn is invalid format";
                                try {
                                    EmailAuthLog.signIn(response.resultCode, Integer.parseInt(type), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }

                            EmailAuthToken token = protocol.getToken();

                            token.accessToken = accessToken;
                            // The page sends a lifetime in seconds, which is stored as absolute
                            // epoch seconds. With the clock at 2,000,000 seconds and expiresIn
                            // "3600", token.expiresIn becomes 2,003,600.
                            token.expiresIn = (Utils.getCurrentTimeMillis() / 1000) + expiresIn;
                            token.userKey = userKey;

                            // These values mirror the shared token, except the refresh token,
                            // which is stored only here. refreshToken later reads it back from
                            // EmailAuthDataManager.
                            EmailAuthDataManager.setAccessToken(protocol.getApplicationContext(), accessToken);
                            EmailAuthDataManager.setUserKey(protocol.getApplicationContext(), userKey);
                            EmailAuthDataManager.setExpiresIn(protocol.getApplicationContext(), token.expiresIn);
                            EmailAuthDataManager.setEmailAddress(protocol.getApplicationContext(), emailAddress);
                            EmailAuthDataManager.setRefreshToken(protocol.getApplicationContext(), refreshToken);

                            // expiresIn in the result is the absolute expiry computed above, not
                            // the lifetime the page sent.
                            Map<String, Object> data = new HashMap<>();
                            data.put("accessToken", token.accessToken);
                            data.put("userKey", token.userKey);
                            data.put("expiresIn", token.expiresIn);

                            response = new Response();
                            response.resultCode = 0;
                            response.resultMessage = "success";
                            response.resultData = data;

                            try {
                                EmailAuthLog.signIn(response.resultCode, Integer.parseInt(type), trackingId);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            finish(response);

                        } else {
                            // 4 is the same type value used when logging failures that happen
                            // before any page is shown.
                            response = new Response();
                            response.resultCode = -2021004;
                            response.resultMessage = "user cancel";
                            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
                            finish(response);
                            return;
                        }
                    }
                };

                // showWebView takes over from here; this listener is called once the view closes
                // or fails.
                showWebView(url, trackingId, EmailAuth.AUTHENTICATE, listener);
            }
        });
    }

    /**
     * Shows the EmailAuth web content for url and turns the view's CLOSED or FAILED event into a
     * Response for listener. A FAILED event with -6500010 is finished directly with an
     * action-specific code and never reaches the listener.
     */
    private void showWebView(String url, final String trackingId, final int action, final EmailAuthViewListener listener) {
        // The listener is also registered with the EmailAuthV2Impl singleton, so results can reach
        // it through that object as well as through the event below.
        EmailAuthV2Impl.getInstance().setEmailAuthViewListener(listener);
        WebView.contents(new EmailAuthContents(url, trackingId)).listener(new OnWebViewEventListener() {
            @Override
            public void onEvent(WebViewState state, WebViewResult result) {
                // Other states are ignored, so nothing is reported until the view is closed or
                // fails.
                if (state == WebViewState.CLOSED || state == WebViewState.FAILED) {
                    Response response = new Response();

                    // This web view code is mapped per action. AUTHENTICATE becomes -2021003 and
                    // ACCOUNT_SETTING becomes -2022003. Any other action, including
                    // SET_RECOVERY_EMAIL, becomes -2023003.
                    if(state == WebViewState.FAILED && result.getResultCode() == -6500010) {
                        int code;
                        String message = "Activity is null or finishing";
                        String api;
                        switch(action) {
                            case EmailAuth.AUTHENTICATE:
                                code = -2021003;
                                api = "AUTHENTICATE";
                                break;
                            case EmailAuth.ACCOUNT_SETTING:
                                code = -2022003;
                                api = "ACCOUNT_SETTING";
                                break;
                            default:
                                code = -2023003;
                                api = "SET_RECOVERY_EMAIL";
                                break;
                        }
                        response.resultCode = code;
                        response.resultMessage = message;
                        EmailAuthLog.signIn(response.resultCode, 4, trackingId);
                        reportResult(api, response);
                        finish(response);
                        return;
                    }

                    // For all other closes and failures, the view's own code and message pass
                    // unchanged to the listener, which decides what to report.
                    response.resultCode = result.getResultCode();
                    response.resultMessage = result.getMessage();

                    // result data is passed on only when it is a Map
                    Object resultData = result.getData();

                    // Data that is not a Map is dropped, and resultData keeps the Response
                    // default.
                    if (resultData instanceof Map) {
                        try {
                            response.resultData = (Map<String, Object>) resultData;
                        } catch (ClassCastException e) {
                        }
                    }

                    listener.onResult(response);
                }
            }
        }).show();

    }

    /**
     * Entry point for AUTHENTICATE. It checks that a session activity and a game token exist and
     * that the configuration is complete, then builds the login page URL. If the shared token is
     * not valid it opens the page directly; otherwise it first tries a silent refresh and opens
     * the page only if that refresh fails.
     */
    private void authenticateWithUI() {
        // A UUID without its four hyphens, in upper case: 32 hexadecimal characters. It ties
        // together the log entries and the page URL of this attempt.
        final String trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        Set<String> keys = new HashSet<>();
        keys.add("serviceCode");
        keys.add("emailAuthClientId");
        keys.add("emailAuthViewUrl");
        keys.add("gameCode");
        keys.add("countryCode");
        keys.add("nmDeviceKey");
        Map<String, Object> properties = protocol.getValues(keys);

        // The activity must exist before any UI is involved, since showAuthenticate later runs its
        // work on this activity's UI thread.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Response response = new Response();
            response.resultCode = -2021013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        // Requires a game session token from SessionImpl; email authentication is refused with
        // -2021002 until one exists.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Response response = new Response();
            response.resultCode = -2021002; // Not authenticated
            response.resultMessage = "not authenticated";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        String emailAuthClientId = (String) properties.get("emailAuthClientId");
        if (emailAuthClientId == null || emailAuthClientId.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021012;
            response.resultMessage = "emailAuthClientId is null";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        if (!Pattern.matches(FORMAT_CLIENT_ID, emailAuthClientId)) {
            Response response = new Response();
            response.resultCode = -2021032;
            response.resultMessage = "emailAuthClientId is invalid format";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        // An empty locale string is rejected here, whereas the legacy handlers compare it with
        // NOT_FOUND.
        String language = Locale.getDefault().toString();
        if (TextUtils.isEmpty(language)) {
            Response response = new Response();
            response.resultCode = -2021017; // language null
            response.resultMessage = "language is null or empty";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        String nmDeviceKey = (String) properties.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021018; // nmDeviceKey not found
            response.resultMessage = "nmDeviceKey is null";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        String countryCode = (String) properties.get("countryCode");
        if (countryCode == null || countryCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021019; // countryCode not found
            response.resultMessage = "countryCode is null";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        String gameCode = (String) properties.get("gameCode");
        if (gameCode == null || gameCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021020; // gameCode not found
            response.resultMessage = "gameCode is null";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        String emailAuthViewUrl = (String) properties.get("emailAuthViewUrl");
        if (emailAuthViewUrl == null || emailAuthViewUrl.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021021; // emailAuthViewUrl not found
            response.resultMessage = "emailAuthViewUrl is null or empty";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        // serviceCode is read without a null or NOT_FOUND check and passed straight to
        // urlEncoding.
        String serviceCode = (String) properties.get("serviceCode");
        // Each query value is URL-encoded as UTF-8, so a space becomes "+" and "&" becomes "%26".
        // A language of "en_US" is sent unchanged.
        final String url = emailAuthViewUrl + "/emailauth/login"
                + "?" + "language=" + urlEncoding(language)
                + "&" + "serviceCode=" + urlEncoding(serviceCode)
                + "&" + "gameCode=" + urlEncoding(gameCode)
                + "&" + "nmDeviceKey=" + urlEncoding(nmDeviceKey)
                + "&" + "clientId=" + urlEncoding(emailAuthClientId)
                + "&" + "countryCode=" + urlEncoding(countryCode)
                + "&" + "trackingId=" + urlEncoding(trackingId);

        EmailAuthToken token = protocol.getToken();
        // isSessionValid decides between going straight to the login page and trying a silent
        // refresh first.
        if(token.isSessionValid() == false) { // token is invalid EmailAuthToken
            Log.d(TAG, "emailAuthToken is invalid. show Login UI");
            showAuthenticate(url, trackingId);
        } else {
            // This local Request shadows the field. The nested Executor runs REFRESH_TOKEN with
            // its own callback, and this executor finishes only from inside that callback.
            Request request = new Request();
            request.action = REFRESH_TOKEN;
            request.callback = new Callback() {
                @Override
                public void onReceived(Response response) {
                    // A successful refresh finishes AUTHENTICATE with the refresh handler's
                    // Response, which carries userKey and accessToken but no expiry.
                    if (response.resultCode == 0) {
                        EmailAuthLog.signIn(response.resultCode, 4, trackingId);
                        finish(response);
                    } else {
                        // On any refresh failure, the in-memory token is reset to empty strings
                        // and 0 before the login page opens. The persisted copies in
                        // EmailAuthDataManager are not touched here.
                        protocol.getToken().accessToken = "";
                        protocol.getToken().expiresIn = 0;
                        protocol.getToken().userKey = "";
                        showAuthenticate(url, trackingId);
                    }
                }
            };
            // The nested executor reports to protocol.finish on its own, separately from this one.
            Executor executor = new Executor(request, protocol);
            executor.execute();
        }
    }

    /**
     * Opens a web page on the UI thread for account management. Whatever the page returns, the
     * flow finishes with code 0 and the message "closed".
     */
    private void showSetAccount(final String url, final String trackingId, final int action) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookies);
                EmailAuthViewListener listener = new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response response) {
                        // The incoming response is discarded, so even a failure inside the page
                        // ends this action with code 0.
                        response = new Response();
                        response.resultCode = 0;
                        response.resultMessage = "closed";
                        finish(response);
                    }
                };

                showWebView(url, trackingId, action, listener);
            }
        });

    }

    /**
     * Entry point for ACCOUNT_SETTING. It requires an activity, a game token, the locale and
     * device values and a valid shared token. It then opens the account management page with the
     * current access token in its URL.
     */
    private void setAccountWithUI() {
        final String trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        Set<String> keys = new HashSet<>();
        keys.add("serviceCode");
        keys.add("emailAuthViewUrl");
        keys.add("gameCode");
        keys.add("nmDeviceKey");
        Map<String, Object> properties = protocol.getValues(keys);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Response response = new Response();
            response.resultCode = -2022013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }


        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Response response = new Response();
            response.resultCode = -2022002; // Not authenticated
            response.resultMessage = "not authenticated";
            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        String language = Locale.getDefault().toString();
        if (TextUtils.isEmpty(language)) {
            Response response = new Response();
            response.resultCode = -2022017; // language null
            response.resultMessage = "language is null or empty";
            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        String nmDeviceKey = (String) properties.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2022018; // nmDeviceKey not found
            response.resultMessage = "nmDeviceKey is null";
            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        String gameCode = (String) properties.get("gameCode");
        if (gameCode == null || gameCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2022020; // gameCode not found
            response.resultMessage = "gameCode is null";
            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        String emailAuthViewUrl = (String) properties.get("emailAuthViewUrl");
        if (emailAuthViewUrl == null || emailAuthViewUrl.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2022021; // emailAuthViewUrl not found
            response.resultMessage = "emailAuthViewUrl is null or empty";
            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        // Unlike AUTHENTICATE, an invalid token is not refreshed here; the action fails with
        // -2022104.
        EmailAuthToken token = protocol.getToken();
        if(token.isSessionValid() == false) {
            Response response = new Response();
            response.resultCode = -2022104; // EmailAuth session is not valid
            response.resultMessage = "not authenticated EmailAuth";
            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        String serviceCode = (String) properties.get("serviceCode");
        // The access token travels as a query parameter, URL-encoded like the other values.
        String url = emailAuthViewUrl + "/emailauth/manage"
                + "?" + "language=" + urlEncoding(language)
                + "&" + "serviceCode=" + urlEncoding(serviceCode)
                + "&" + "nmDeviceKey=" + urlEncoding(nmDeviceKey)
                + "&" + "accessToken=" + urlEncoding(token.accessToken)
                + "&" + "gameCode=" + urlEncoding(gameCode)
                + "&" + "trackingId=" + urlEncoding(trackingId);

        showSetAccount(url, trackingId, EmailAuth.ACCOUNT_SETTING);
    }

    /**
     * Shows the recovery-email dialog, prefilled with the stored mail address. Accepting it opens
     * the management page through showSetAccount; declining finishes with code 0 and "closed".
     */
    private void showSetRecoveryEmail(final String url, final String trackingId) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the address that showAuthenticate stored through EmailAuthDataManager.
                String emailAddress = EmailAuthDataManager.getEmailAddress(protocol.getApplicationContext());
                RecoveryEmailDialog dlg = new RecoveryEmailDialog(activity, android.R.style.Theme_Material_NoActionBar, emailAddress, new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response response) {
                        if(response.resultCode == 0) {
                            showSetAccount(url, trackingId, EmailAuth.SET_RECOVERY_EMAIL);
                        } else {
                            response = new Response();
                            response.resultCode = 0;
                            response.resultMessage = "closed";
                            finish(response);
                        }
                    }
                });
                // The dialog is shown only while the activity is not finishing; otherwise the
                // action fails with -2023003.
                if(!activity.isFinishing()) {
                    // The window is non-focusable only for the duration of show. The flag is
                    // cleared right after, so the visible dialog takes input as usual.
                    dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dlg.show();
                    dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } else {
                    // Activity is null or finishing
                    Response response = new Response();
                    response.resultCode = -2023003;
                    response.resultMessage = "Activity is null or finishing";
                    EmailAuthLog.signIn(response.resultCode, 4, trackingId);
                    reportResult("SET_RECOVERY_EMAIL", response);
                    finish(response);
                }

            }
        });
    }

    /**
     * Entry point for SET_RECOVERY_EMAIL. After the session, configuration and token checks, it
     * consults a cached per-user flag, then asks the server for the account through a nested
     * GET_ACCOUNT executor. It opens the dialog only when no recovery address is set and the
     * configured number of hours has passed since the dialog was last shown.
     */
    private void setRecoveryEmailWithUI() {
        final String trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        Set<String> keys = new HashSet<>();
        keys.add("serviceCode");
        keys.add("emailAuthViewUrl");
        keys.add("nmDeviceKey");
        keys.add("gameCode");
        keys.add("showRecoveryEmail");
        keys.add("recoveryEmailIntervalHour");
        // Final because the GET_ACCOUNT callback below reads serviceCode and
        // recoveryEmailIntervalHour from it later.
        final Map<String, Object> properties = protocol.getValues(keys);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Response response = new Response();
            response.resultCode = -2023013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }


        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Response response = new Response();
            response.resultCode = -2023002; // Not authenticated
            response.resultMessage = "not authenticated";
            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        // The value is unboxed directly, so getValues must supply a Boolean for showRecoveryEmail.
        Boolean showRecoveryEmail = (Boolean) properties.get("showRecoveryEmail");
        if(showRecoveryEmail == false) {
            Response response = new Response();
            response.resultCode = -2023403; // 리커버리 이메일 설정 안함.
            response.resultMessage = "showRecoveryEmail setting is false";
            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        final String language = Locale.getDefault().toString();
        if (TextUtils.isEmpty(language)) {
            Response response = new Response();
            response.resultCode = -2023017; // language null
            response.resultMessage = "language is null or empty";
            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        final String nmDeviceKey = (String) properties.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2023018; // nmDeviceKey not found
            response.resultMessage = "nmDeviceKey is null";
            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        final String gameCode = (String) properties.get("gameCode");
        if (gameCode == null || gameCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2023020; // gameCode not found
            response.resultMessage = "gameCode is null";
            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        final String emailAuthViewUrl = (String) properties.get("emailAuthViewUrl");
        if (emailAuthViewUrl == null || emailAuthViewUrl.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2023021; // emailAuthViewUrl not found
            response.resultMessage = "emailAuthViewUrl is null or empty";
            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        final EmailAuthToken emailAuthToken = protocol.getToken();
        if(emailAuthToken.isSessionValid() == false) {
            Response response = new Response();
            response.resultCode = -2023104; // EmailAuth session is not valid
            response.resultMessage = "not authenticated EmailAuth";
            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }



        // The cached flag is keyed by user key. Once it is true, the server is not asked and the
        // action fails with -2023401 right away.
        boolean existRecoveryEmail = EmailAuthDataManager.getRecoveryEmailStatus(protocol.getApplicationContext(), emailAuthToken.userKey);
        if(existRecoveryEmail == true) { // 이미 등록됨.
            Response response = new Response();
            response.resultCode = -2023401;
            response.resultMessage = "recovery email already registered";
            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        // Runs GET_ACCOUNT in a nested Executor. The rest of this flow continues in its callback,
        // and this executor finishes only from there or from the dialog.
        Request request = new Request();
        request.action = GET_ACCOUNT;
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response.resultCode == 0) {
                    String subMailAddress = (String)response.resultData.get("subMailAddress");

                    // A non-empty subMailAddress counts as an existing recovery address. Caching
                    // true here lets the check above return early on the next call.
                    if(!TextUtils.isEmpty(subMailAddress)) {
                        EmailAuthDataManager.setRecoveryEmailStatus(protocol.getApplicationContext(), emailAuthToken.userKey, true);
                        response = new Response();
                        response.resultCode = -2023401; // 이미 등록됨.
                        response.resultMessage = "recovery email already registered";
                        reportResult("SET_RECOVERY_EMAIL", response);
                        finish(response);
                        return;
                    }

                    // Must be an Integer in the properties, because it is unboxed directly.
                    int recoveryEmailIntervalHour = (Integer)properties.get("recoveryEmailIntervalHour");

                    long lastShownRecoveryEmail = EmailAuthDataManager.getLastShownRecoveryEmail(protocol.getApplicationContext(), emailAuthToken.userKey);
                    long currentTime = Utils.getCurrentTimeMillis() / 1000;
                    // The dialog is allowed only once the interval has passed. With lastShown
                    // 1,000,000, an interval of 24 hours and the clock at 1,080,000, the check is
                    // 1,080,000 < 1,000,000 + 86,400 = 1,086,400, so the action fails with
                    // -2023402.
                    if(currentTime < (lastShownRecoveryEmail + ((long)recoveryEmailIntervalHour) * 3600  )) {
                        response = new Response();
                        response.resultCode = -2023402; //재설정 시간 아님.
                        response.resultMessage = "it's not accessible time";
                        reportResult("SET_RECOVERY_EMAIL", response);
                        finish(response);
                        return;
                    }

                    // The time is recorded before the dialog opens, so declining the dialog still
                    // starts a new waiting period.
                    EmailAuthDataManager.setLastShownRecoveryEmail(protocol.getApplicationContext(), emailAuthToken.userKey, currentTime);

                    String serviceCode = (String) properties.get("serviceCode");
                    String url = emailAuthViewUrl + "/emailauth/manage"
                            + "?" + "language=" + urlEncoding(language)
                            + "&" + "serviceCode=" + urlEncoding(serviceCode)
                            + "&" + "nmDeviceKey=" + urlEncoding(nmDeviceKey)
                            + "&" + "gameCode=" + urlEncoding(gameCode)
                            + "&" + "accessToken=" + urlEncoding(emailAuthToken.accessToken)
                            + "&" + "trackingId=" + urlEncoding(trackingId);

                    showSetRecoveryEmail(url, trackingId);
                } else {
                    // Negative GET_ACCOUNT codes are moved into this action's range using the
                    // remainder by 1000, which keeps its sign in Java. -2098104 gives -104 and
                    // becomes -2023104, and -2098007 becomes -2023007. Positive codes, such as
                    // HTTP statuses, pass through unchanged.
                    if(response.resultCode < 0) {
                        int code = -2023000;
                        int subCode = response.resultCode % 1000;

                        code += subCode;

                        Response converted = new Response();
                        converted.resultCode = code;
                        converted.resultMessage = response.resultMessage;
                        response = converted;
                    }

                    // Both converted and unconverted failures are reported under
                    // SET_RECOVERY_EMAIL before finishing.
                    reportResult("SET_RECOVERY_EMAIL", response);
                    finish(response);
                }
            }
        };
        Executor executor = new Executor(request, protocol);
        executor.execute();
    }



    /**
     * Internal REFRESH_TOKEN action. It checks the activity, the configuration and the shared
     * token, then posts a refresh_token grant to the gateway. On success it replaces the shared
     * token and the persisted values with the new access token, refresh token, user key and
     * absolute expiry.
     */
    private void refreshToken() {
        Set<String> keys = new HashSet<>();
        keys.add("emailAuthClientId");
        keys.add("nmDeviceKey");
        keys.add("gatewayUrl");
        keys.add("accessTokenPath");
        Map<String, Object> properties = protocol.getValues(keys);

        // Only the presence of the activity is checked; the activity itself is not used below.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Response response = new Response();
            response.resultCode = -2099013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        String emailAuthClientId = (String) properties.get("emailAuthClientId");
        if (emailAuthClientId == null || emailAuthClientId.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2099012;
            response.resultMessage = "emailAuthClientId is null";
            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        if (!Pattern.matches(FORMAT_CLIENT_ID, emailAuthClientId)) {
            Response response = new Response();
            response.resultCode = -2099032;
            response.resultMessage = "emailAuthClientId is invalid format";
            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        String nmDeviceKey = (String) properties.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2099018; // nmDeviceKey not found
            response.resultMessage = "nmDeviceKey is null";
            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        String accessTokenPath = (String) properties.get("accessTokenPath");
        if (accessTokenPath == null || accessTokenPath.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2099023;
            response.resultMessage = "accessTokenPath is null or empty";
            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }


        // The shared token must carry a non-empty access token and a 32-character user key. The
        // refreshed user key must later equal this one.
        EmailAuthToken token = protocol.getToken();
        if(TextUtils.isEmpty(token.accessToken)) {
            Response response = new Response();
            response.resultCode = -2099104; // accessToken is null
            response.resultMessage = "accessToken is null or empty";
            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        if(TextUtils.isEmpty(token.userKey)) {
            Response response = new Response();
            response.resultCode = -2099105; // userKey is null or empty
            response.resultMessage = "userKey is null or empty";
            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        if(!Pattern.matches(FORMAT_USER_KEY, token.userKey)) {
            Response response = new Response();
            response.resultCode = -2099112; // userKey is invalid
            response.resultMessage = "userKey is invalid format";
            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        // A zero or negative expiry is rejected before the clock comparison below.
        if(token.expiresIn <= 0) {
            Response response = new Response();
            response.resultCode = -2099113;
            response.resultMessage = "expiresIn is invalid format";
            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        long currentTime = Utils.getCurrentTimeMillis() / 1000;
        // Expiry is compared in epoch seconds. With token.expiresIn 5,000 and the clock at 5,001,
        // the token counts as expired; at exactly 5,000 it still passes.
        if(currentTime > token.expiresIn) {
            Response response = new Response();
            response.resultCode = -2099114;
            response.resultMessage = "EmailAuthToken expired";
            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        // Reads the refresh token persisted by earlier logins or refreshes. When none is stored,
        // the current access token is sent instead, marked as token_type jwt.
        String refreshToken = EmailAuthDataManager.getRefreshToken(protocol.getApplicationContext());
        // The gateway URL and path are joined and normalized by mergeUrl.
        String gatewayUrl = mergeUrl((String)properties.get("gatewayUrl"), accessTokenPath);

        Map<String, String> params = new HashMap<>();
        params.put("client_id", emailAuthClientId);
        params.put("device_key", nmDeviceKey);
        params.put("grant_type", "refresh_token");

        if(TextUtils.isEmpty(refreshToken)) {
            Log.d(TAG, "refreshToken is null or empty. use accessToken.");
            params.put("token", token.accessToken);
            params.put("token_type", "jwt");
        } else {
            params.put("token", refreshToken);
        }

        final HttpAsyncTask task = new HttpAsyncTask(gatewayUrl, "POST");
        task.addHeader("Accept", "application/json");

        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseData) {
                Response response;
                if (result.getCode() == 65539) { // network unavailable
                    response = new Response();
                    response.resultCode = -2099007;
                    response.resultMessage = "network unavailable";
                    finish(response);
                    return;
                }
                if (result.getCode() == 65540) { // network timeout
                    response = new Response();
                    response.resultCode = -2099008;
                    response.resultMessage = "network timeout";
                    finish(response);
                    return;
                }
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        // The gateway reports errors through errorCode and error_description. A
                        // body without errorCode counts as success, because optInt falls back to
                        // 0.
                        int errorCode = jsonObject.optInt("errorCode", 0);
                        Map<String, Object> data = null;

                        if (errorCode == 0) {
                            // The success fields use snake_case names and are all required; a
                            // missing one throws JSONException and becomes -2099003.
                            String accessToken = jsonObject.getString("access_token");
                            String refreshToken = jsonObject.getString("refresh_token");
                            String userKey = jsonObject.getString("user_key");
                            int expiresIn = jsonObject.getInt("expires_in");

                            response = new Response();
                            if (TextUtils.isEmpty(accessToken)) {
                                response.resultCode = -2099200;
                                response.resultMessage = "accessToken is null or empty";
                                finish(response);
                                return;
                            }
                            if (TextUtils.isEmpty(refreshToken)) {
                                response.resultCode = -2099222;
                                response.resultMessage = "refreshToken is null or empty";
                                finish(response);
                                return;
                            }
                            if (TextUtils.isEmpty(userKey)) {
                                response.resultCode = -2099212; // email_auth_core_userkey_null
                                response.resultMessage = "userKey is null or empty";
                                finish(response);
                                return;
                            }
                            if (!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                response.resultCode = -2099213; // email_auth_core_userkey_invalid
                                response.resultMessage = "userKey is invalid format";
                                finish(response);
                                return;
                            }

                            // The refresh is accepted only for the same user; a different user key
                            // leaves the shared token untouched.
                            EmailAuthToken token = protocol.getToken();
                            if(!userKey.equals(token.userKey)) {
                                response.resultCode = -2099213; // email_auth_core_userkey_invalid
                                response.resultMessage = "userKey is not match with current userKey";
                                finish(response);
                                return;
                            }

                            if (expiresIn <= 0) {
                                response.resultCode = -2099223;
                                response.resultMessage = "expiresIn is invalid";
                                finish(response);
                                return;
                            }

                            long nowSecond = Utils.getCurrentTimeMillis() / 1000;
                            // Converted to absolute epoch seconds: with the clock at 1,000 and
                            // expires_in 3600, expiresAt is 4,600.
                            long expiresAt = nowSecond + expiresIn;

                            // The shared token is changed in place before persisting, so any later
                            // protocol.getToken call sees the new values.
                            token.accessToken = accessToken;
                            token.expiresIn = expiresAt;
                            token.userKey = userKey;

                            // The new refresh token replaces the stored one, so the next refresh
                            // sends it instead of the access token.
                            EmailAuthDataManager.setRefreshToken(protocol.getApplicationContext(), refreshToken);
                            EmailAuthDataManager.setUserKey(protocol.getApplicationContext(), token.userKey);
                            EmailAuthDataManager.setAccessToken(protocol.getApplicationContext(), token.accessToken);
                            EmailAuthDataManager.setExpiresIn(protocol.getApplicationContext(), token.expiresIn);

                            // The expiry is not part of the returned data; it is kept only in the
                            // shared token and EmailAuthDataManager.
                            data = new HashMap<>();
                            data.put("userKey", userKey);
                            data.put("accessToken", accessToken);

                            response.resultCode = 0;
                            response.resultMessage = "success";
                            response.resultData = data;

                            finish(response);
                        } else {
                            response = new Response();
                            // The gateway's errorCode is passed through as the result code,
                            // whatever its sign.
                            response.resultCode = errorCode;
                            response.resultMessage = jsonObject.getString("error_description");
                            finish(response);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response = new Response();
                        response.resultCode = -2099003;
                        response.resultMessage = e.getMessage();
                        finish(response);
                    }
                } else {
                    response = new Response();
                    response.resultCode = result.getHttpStatusCode();
                    response.resultMessage = result.getMessage();
                    finish(response);
                }
            }
        });
    }

    /**
     * Internal GET_ACCOUNT action. It posts the shared token's access token to the gateway profile
     * path and returns userKey, mailAddress, subMailAddress and passwordYn without validating any
     * of them.
     */
    private void getAccount() {
        Set<String> keys = new HashSet<>();
        keys.add("gatewayUrl");
        keys.add("profilePath");
        Map<String, Object> properties = protocol.getValues(keys);

        String profilePath = (String) properties.get("profilePath");
        // Only profilePath is checked for presence among the two properties.
        if (profilePath == null || profilePath.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2098022;
            response.resultMessage = "profilePath is null or empty";
            finish(response);
            return;
        }

        EmailAuthToken token = protocol.getToken();
        // Requires a valid shared token, the same condition that the SET_RECOVERY_EMAIL flow
        // checks before issuing this action.
        if(token.isSessionValid() == false) {
            Response response = new Response();
            response.resultCode = -2098104; // EmailAuth session is not valid
            response.resultMessage = "not authenticated EmailAuth";
            finish(response);
            return;
        }

        final Map<String, String> params = new HashMap<>();

        String gatewayUrl = (String) properties.get("gatewayUrl");
        String url = mergeUrl(gatewayUrl, profilePath);

        final HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        // The token is read again from the protocol instead of reusing the local token variable
        // checked above.
        params.put("accessToken", protocol.getToken().accessToken);
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseData) {
                Response response;
                if (result.getCode() == 65539) { // network unavailable
                    response = new Response();
                    response.resultCode = -2098007;
                    response.resultMessage = "network unavailable";
                    finish(response);
                    return;
                }
                if (result.getCode() == 65540) { // network timeout
                    response = new Response();
                    response.resultCode = -2098008;
                    response.resultMessage = "network timeout";
                    finish(response);
                    return;
                }
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int resultCode = jsonObject.getInt("resultCode");
                        Map<String, Object> data = null;

                        if (resultCode == 200) {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");

                            // optString gives "" for any missing field. A missing subMailAddress
                            // therefore reads as empty, which setRecoveryEmailWithUI treats as no
                            // recovery address.
                            String userKey = resultData.optString("userKey");
                            String mailAddress = resultData.optString("mailAddress");
                            String subMailAddress = resultData.optString("subMailAddress");
                            String passwordYn = resultData.optString("passwordYn");

                            resultCode = 0;
                            data = new HashMap<>();
                            data.put("userKey", userKey);
                            data.put("mailAddress", mailAddress);
                            data.put("subMailAddress", subMailAddress);
                            data.put("passwordYn", passwordYn);

                            response = new Response();
                            response.resultCode = resultCode;
                            response.resultMessage = "success";
                            response.resultData = data;

                            finish(response);
                        } else {
                            response = new Response();
                            response.resultCode = resultCode;
                            response.resultMessage = jsonObject.getString("resultMessage");
                            finish(response);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response = new Response();
                        response.resultCode = -2098003;
                        response.resultMessage = e.getMessage();
                        finish(response);
                    }
                } else {
                    response = new Response();
                    response.resultCode = result.getHttpStatusCode();
                    response.resultMessage = result.getMessage();
                    finish(response);
                }
            }
        });
    }

    /**
     * Encrypts value with AES in CBC mode with PKCS7 padding and returns the ciphertext as Base64
     * without line breaks. Any failure, such as a key of the wrong length, is caught and turned
     * into null.
     */
    private String encrypt(byte[] key, byte[] iv, String value) {
        try {
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // The same key and IV are used for each value, so equal inputs give equal ciphertexts.
            // For length: a 10-byte input pads to 16 bytes, which Base64 encodes to 24 characters,
            // and a 16-byte input pads to 32 bytes, giving 44 characters.
            byte[] encrypted = cipher.doFinal(value.getBytes());
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encodes s for a query string as UTF-8. Java always supports UTF-8, so the empty-string
     * fallback below is not reached in practice.
     */
    private String urlEncoding(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The common exit for the handlers. It delivers the Response to the request callback when
     * there is one, then tells the protocol this executor is done. The callback runs first, so a
     * callback that starts another Executor does so before this one is released.
     */
    private void finish(Response response) {
        if (request.callback == null) {
            Log.w(TAG, "callback is null");
        } else {
            Log.d(TAG, "[finish] Response code: " + response.resultCode + ", message: " + response.resultMessage);
            request.callback.onReceived(response);
        }

        // Called even when there is no callback, so the protocol is released either way.
        protocol.finish(this);
    }

    /**
     * Passes a failure to a crash reporter that is looked up by class name through reflection.
     * Success codes, a null response and an empty api name are ignored.
     */
    private void reportResult(String api, Response response) {
        if(TextUtils.isEmpty(api))
            return;

        if(response == null)
            return;

        if(response.resultCode == 0)
            return;

        try {
            // Class.forName throws when the class is absent. The empty catch below swallows that,
            // along with any other reflection failure, so reporting does not change the flow.
            Class clazz = Class.forName("net.zalvovan.crash.CrashReporter");

            if (clazz != null) {
                Method method = clazz.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
                // Calls the static reportPlatformLog with the api name, a fixed domain string, the
                // code and the message.
                method.invoke(null, api, "EMAILAUTH_DOMAIN", response.resultCode, response.resultMessage);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Joins gatewayUrl and path with one slash and normalizes the result with java.net.URI.
     * Normalizing removes "." segments and resolves ".." against the preceding segment, so
     * "base/v1" and "../token" give "base/token".
     */
    private String mergeUrl(String gatewayUrl, String path) {
        String url = gatewayUrl + "/" + path;
        URI uri = null;
        String normalizedUrl = null;
        try {
            uri = new URI(url);
            normalizedUrl = uri.normalize().toString();
        } catch(URISyntaxException e) {
            e.printStackTrace();
            // When the joined text is not a valid URI, it is returned unnormalized instead of
            // failing the request.
            normalizedUrl = url;
        }
        return normalizedUrl;
    }

    /**
     * Supplied by whatever creates the Executor. getValues answers for the requested keys,
     * getToken returns the token object that all handlers here read and write, and finish is
     * called once each time finish runs in this class.
     */
    interface ExecutorProtocol {
        Context getApplicationContext();
        Map<String, Object> getValues(Set<String> keys);
        EmailAuthToken getToken();
        int finish(Executor executor);
    }

}
