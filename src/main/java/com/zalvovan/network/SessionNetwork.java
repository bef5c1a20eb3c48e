/*
 * Builds and sends asynchronous HTTP requests for a player session against an auth server URL:
 * sign-in, token refresh, three OTP calls and channel get/set. It also loads key/value constants
 * from a constants server. Each auth call first passes checkAuthUrl, which reports an empty URL to
 * the listener at once and stops; it then appends a fixed path, sets a JSON Accept header and
 * hands a flat string map to HttpAsyncTask. The two constant loaders may answer first from
 * constants saved through SessionDataManager, then send a GET carrying the saved checksum.
 * parseResult turns the reply into a map, stores geo data, validates required keys with
 * checkConstants and saves the raw result text, and an HTTP 502 is retried once.
 */
package com.zalvovan.network;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.CookieHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to communicate with the ZalvoVan platform server for a user session.
 *
 * It sends requests such as sign-in, refresh and OTP handling, and loads constants from the ZalvoVan constants server.
 */
@Deprecated
public class SessionNetwork {
    /**
     * Defines EMA
     */
    public static final String CHANNEL_EMA = "0";
    /**
     * Defines Facebook
     */
    public static final String CHANNEL_FACEBOOK = "1";
    /**
     * Defines Google+
     */
    public static final String CHANNEL_GOOGLE_PLUS = "5";

    /**
     * Service code whose constants are fetched over https and checked against SECURITY_URLS
     * instead of the general URL list.
     */
    public static final String SECURITY = "security";

    private static final String PROFILES = "/profiles";
    /**
     * Paths are appended to the caller's auth URL verbatim with no separator added, so the request
     * URL is exactly the given URL plus this suffix.
     */
    private static final String REFRESH = "/refresh";
    private static final String SIGN_IN = "/signin";
    private static final String OTP_ISSUE = "/otp/issue";
    private static final String OTP_VERIFY = "/otp/verify";
    private static final String REQUEST_OTP_INFO = "/otp";
    private static final String CHANNEL_GET = "/channel/get";
    private static final String CHANNEL_SET = "/channel/set";

    private static final String TAG = SessionNetwork.class.getCanonicalName();
    
    /**
     * The callback class to receive constants.
     * 
     */
    @Deprecated
    public static interface GetConstantsV2Listener {
        /**
         * Callback when constant reception is complete.
         * @param result The result of the communication with the server.
         * @param constants Constant value.
         */
        void onGet(Result result, Map<String,String> constants);

        /**
         * Callback when constants is received after refresh.
         * @param result The result of the communication with the server.
         * @param constants Constant value.
         */
        void onRefreshed(Result result, Map<String,String> constants);
    }

    /**
     * The callback class to receive constants.
     * 
     */
    @Deprecated
    public static interface GetGMC2Listener {
        /**
         * Callback when constant reception is complete.
         * @param result The result of the communication with the server.
         * @param constants Constant value.
         */
        void onGetGMC2(Result result, Map<String,String> constants);
    }
    
    /**
     * Request fields for signIn; each is sent as a parameter of the same name, except that a null
     * or empty adId is sent as an empty string.
     */
    @Deprecated
    public static class SignInInfos {
        public String gameCode;
        public String deviceKey;
        public String playerId;
        public String nmDeviceKey;
        public String countryCode;
        public String adId;
    }

    /**
     * Fields for otpIssue; the int fields are sent as decimal strings, so an unset int goes out as
     * "0".
     */
    @Deprecated
    public static class OTPIssueInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public int otpLength;
        public int otpLifeCycle;
        public int period;
        public String nmDeviceKey;
    }

    /**
     * Fields for requestOTPInfo; compared with OTPIssueInfos it carries an otpCode and has no
     * length or life cycle.
     */
    @Deprecated
    public static class OTPRequestInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public String otpCode;
        public int period;
        public String nmDeviceKey;
    }

    /**
     * Fields for otpVerify; no period is sent with verification.
     */
    @Deprecated
    public static class OTPVerifyInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public String otpCode;
        public String nmDeviceKey;
    }

    /**
     * Request OTP issue.
     *
     * @param authUrl Zalvovan authentication api server url.
     * @param httpAsyncTaskListener Callback when response from server
     */
    @Deprecated
    public static void otpIssue(String authUrl, OTPIssueInfos otpIssueInfos
            , HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request otp issue");

        // An empty or null auth URL is reported through the listener with code 65538 and a null
        // body before any task is created, so that callback runs synchronously on the caller's
        // thread.
        if (!checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            return;
        }

        String url = authUrl + SessionNetwork.OTP_ISSUE;
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        // A null field is put into the map as a null value, which HashMap accepts; how it is
        // encoded is left to HttpAsyncTask.
        Map<String, String> params = new HashMap<>();
        params.put("playerId", otpIssueInfos.playerId);
        params.put("deviceKey", otpIssueInfos.deviceKey);
        params.put("gameCode", otpIssueInfos.gameCode);
        params.put("gameToken", otpIssueInfos.gameToken);
        // Ints are turned into text, for example an otpLength of 6 is sent as "6";
        // includeHistories is always "true" for this call.
        params.put("otpLength", String.valueOf(otpIssueInfos.otpLength));
        params.put("otpLifeCycle", String.valueOf(otpIssueInfos.otpLifeCycle));
        params.put("includeHistories", String.valueOf(true));
        params.put("period", String.valueOf(otpIssueInfos.period));
        params.put("nmDeviceKey", otpIssueInfos.nmDeviceKey);

        // Returns at once; the listener later receives the Result and the raw response text.
        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * Posts to the OTP info path with the same fields as otpIssue, except that otpCode replaces
     * otpLength and otpLifeCycle.
     */
    @Deprecated
    public static void requestOTPInfo(String authUrl, OTPRequestInfos otpRequestInfos
            , HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request opt info");

        if (!checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            return;
        }

        String url = authUrl + SessionNetwork.REQUEST_OTP_INFO;
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<>();
        params.put("playerId", otpRequestInfos.playerId);
        params.put("deviceKey", otpRequestInfos.deviceKey);
        params.put("gameCode", otpRequestInfos.gameCode);
        params.put("gameToken", otpRequestInfos.gameToken);
        params.put("otpCode", otpRequestInfos.otpCode);
        params.put("includeHistories", String.valueOf(true));
        params.put("period", String.valueOf(otpRequestInfos.period));
        params.put("nmDeviceKey", otpRequestInfos.nmDeviceKey);

        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * Posts the code to be checked; unlike the other two OTP calls it sends neither period nor
     * includeHistories.
     */
    @Deprecated
    public static void otpVerify(String authUrl, OTPVerifyInfos otpVerifyInfos
            , HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request otp verify");

        if (!checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            return;
        }

        String url = authUrl + SessionNetwork.OTP_VERIFY;
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<>();
        params.put("playerId", otpVerifyInfos.playerId);
        params.put("deviceKey", otpVerifyInfos.deviceKey);
        params.put("gameCode", otpVerifyInfos.gameCode);
        params.put("gameToken", otpVerifyInfos.gameToken);
        params.put("otpCode", otpVerifyInfos.otpCode);
        params.put("nmDeviceKey", otpVerifyInfos.nmDeviceKey);

        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * Request sign-in to Zalvovan platform server.
     * 
     * @param authUrl Zalvovan authentication api server url.
     * @param signInInfos SignIn request infos.
     * @param httpAsyncTaskListener Callback when response from server
     */
    @Deprecated
    public static void signIn(String authUrl, SignInInfos signInInfos
                , HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request signIn");

        if (!checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            return;
        }

        String url = authUrl + SessionNetwork.SIGN_IN;
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<>();
        params.put("deviceKey", signInInfos.deviceKey);
        params.put("gameCode", signInInfos.gameCode);
        params.put("playerId", signInInfos.playerId);
        params.put("nmDeviceKey", signInInfos.nmDeviceKey);
        params.put("countryCode", signInInfos.countryCode);
        // The adId parameter is therefore always present, as an empty string when no advertising
        // id is known, rather than being left out or sent as null.
        params.put("adId", TextUtils.isEmpty(signInInfos.adId)
                ? new String() : signInInfos.adId);

        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * Overload that takes the auth URL from PlatformDetails and the game code from Configuration;
     * if that lookup gives null or an empty string, the other overload reports code 65538 through
     * the listener.
     */
    @Deprecated
    public static void signIn(String playerID, String deviceKey, String nmDeviceKey, String countryCode, String advertisingID
            , HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener){
        String authUrl = PlatformDetails.INSTANCE.get("authUrl");

        SignInInfos signInInfos = new SignInInfos();
        signInInfos.gameCode = Configuration.getGameCode();
        signInInfos.deviceKey = deviceKey;
        signInInfos.playerId = playerID;
        signInInfos.nmDeviceKey = nmDeviceKey;
        signInInfos.countryCode = countryCode;
        signInInfos.adId = advertisingID;

        signIn(authUrl, signInInfos, httpAsyncTaskListener);
    }

    /**
     * Uses GET rather than POST, with the four values passed in the same map form as the POST
     * calls; here the caller supplies gameCode instead of it being read from Configuration.
     */
    @Deprecated
    public static void refresh(String authUrl, String deviceKey, String playerID, String gameCode, String gameToken,
                               HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener){
        Log.d(TAG, "Request refresh");

        if (!checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            return;
        }

        String url = authUrl + SessionNetwork.REFRESH;
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<>();
        params.put("gameToken", gameToken);
        params.put("gameCode", gameCode);
        params.put("playerId", playerID);
        params.put("deviceKey", deviceKey);

        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * Asks the auth server which player holds a channel account. The answer's resultData has that
     * playerId ("" when no player holds it) and this player's channels.
     */
    @Deprecated
    public static void getChannel(String authUrl, String deviceKey, String playerID, String gameToken, String channelCode,
                                  String channelID, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        requestChannel(authUrl, SessionNetwork.CHANNEL_GET, deviceKey, playerID, gameToken, channelCode, channelID, httpAsyncTaskListener);
    }

    /**
     * Sets this player's account on a channel; an empty channelID unlinks it. The answer is that of
     * getChannel.
     */
    @Deprecated
    public static void setChannel(String authUrl, String deviceKey, String playerID, String gameToken, String channelCode,
                                  String channelID, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        requestChannel(authUrl, SessionNetwork.CHANNEL_SET, deviceKey, playerID, gameToken, channelCode, channelID, httpAsyncTaskListener);
    }

    /**
     * Shared by getChannel and setChannel, which differ only in path. gameCode always comes from
     * Configuration rather than the caller, and the channel id is sent under the key "channelId".
     */
    private static void requestChannel(String authUrl, String path, String deviceKey, String playerID, String gameToken,
                                       String channelCode, String channelID, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request channel " + path);

        if (!checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            return;
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(authUrl + path, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<>();
        params.put("gameCode", Configuration.getGameCode());
        params.put("deviceKey", deviceKey);
        params.put("playerId", playerID);
        params.put("gameToken", gameToken);
        params.put("channelCode", channelCode);
        params.put("channelId", channelID);

        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * Stores the isoCity of the first geoIPs entry whose type is 1, then stops. Entries that are
     * not objects, or have no type (read as -1), are skipped. Nothing is stored when the array is
     * missing or no entry matches.
     */
    private static void parseCity(Context context, JSONObject jsonForCity) {
        JSONArray arrGeoIPs = jsonForCity.optJSONArray("geoIPs");
        if (arrGeoIPs == null) return;
        for (int i = 0; i < arrGeoIPs.length(); i ++) {
            JSONObject geoIP = arrGeoIPs.optJSONObject(i);
            if (geoIP == null) continue;
            int type = geoIP.optInt("type", -1);
            if (1 == type) {
                // A missing isoCity falls back to null, so setCity is then called with null rather
                // than being skipped.
                String isoCity = geoIP.optString("isoCity", null);
                Log.v(TAG, "isoCity : " + isoCity);
                SessionDataManager.setCity(context, isoCity);
                break;
            }
        }
    }

    /**
     * Turns a constants-server response into a key/value map, or null meaning the caller gets no
     * new data. Null results from an empty body, bad JSON, resCode 1, an empty result array, or
     * missing required keys. resCode 2 returns the constants saved for the same service code, zone
     * and major version.
     */
    private static Map<String, String> parseResult(Context context, String serviceCode, String zone, String strResponse) {
        if (TextUtils.isEmpty(strResponse)) {
            return null;
        }

        JSONObject jsonRoot;
        try {
            jsonRoot = new JSONObject(strResponse);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // City, country and client IP are taken from the root object before resCode is read, so
        // they are stored even when the response yields no new constants.
        parseCity(context, jsonRoot);

        String geoLocation = jsonRoot.optString("geoLocation", null);
        if(null != geoLocation) {
            SessionDataManager.setCountryCode(context, geoLocation);
            // The country code is read back from the store after saving it, so the cookies get the
            // form SessionDataManager keeps rather than the raw geoLocation text.
            String countryCode = SessionDataManager.getCountryCode(context);
            Log.v(TAG, "countryCode : " + countryCode);
            // Six cookies with the same countryCode are set: each of three domain suffixes both
            // with and without a leading dot.
            CookieHelper.setCookie(context, ".zalvovan.net", "countryCode", countryCode);
            CookieHelper.setCookie(context, "zalvovan.net", "countryCode", countryCode);
            CookieHelper.setCookie(context, ".zalvovan.com", "countryCode", countryCode);
            CookieHelper.setCookie(context, "zalvovan.com", "countryCode", countryCode);
            CookieHelper.setCookie(context, ".zalvovan.com.cn", "countryCode", countryCode);
            CookieHelper.setCookie(context, "zalvovan.com.cn", "countryCode", countryCode);
        }

        // A missing clientIp leaves the stored IP untouched.
        String clientIp = jsonRoot.optString("clientIp", null);
        if(null != clientIp) {
            SessionDataManager.setClientIP(context, clientIp);
        }
        
        // A missing resCode counts as 1, a server error, and returns null so callers keep their
        // saved constants. Code 2 (unchanged) returns the saved constants. Only other codes carry
        // new data.
        int resCode = jsonRoot.optInt("resCode", 1);        
        if(2 == resCode) {
            Log.d(TAG, "ZalvovanS constants is equals. return saved data.");
            return SessionDataManager.loadConstants(context, serviceCode, zone, Configuration.getMajorVersion());
        }
        else if(1 == resCode) {
            Log.d(TAG, "NetmarblS constants server error. return saved data.");
            return null;
        }
        else {
            // A fresh map is built for each response; with duplicate keys in the array, the later
            // entry overwrites the earlier one.
            Map<String, String> constants = new HashMap<>();
            JSONArray jsonArray = jsonRoot.optJSONArray("result");
            
            String data = strResponse;
            
            // raw JSON text of the "result" value, without the closing brace of the root object
            int index = strResponse.indexOf("\"result\":")+9;
            // Worked case: for a body ending in "result":[{"key":"a","value":"b"}]} the start
            // skips the nine characters of "result": and the end drops the final brace, leaving
            // [{"key":"a","value":"b"}].
            String strResultData = data.substring(index, data.length()-1);
            
            // An empty or missing array gives null even though resCode announced new data, so
            // nothing is saved and the stored constants stay in place.
            if (jsonArray == null || jsonArray.length() == 0) {
                return null;
            } else {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject == null) {
                        continue;
                    }

                    // Entries with a missing or empty key are dropped, while a missing value is
                    // stored as an empty string.
                    String key = jsonObject.optString("key", "");

                    // invalid key.
                    if (key.length() == 0) {
                        continue;
                    }

                    String val = jsonObject.optString("value", "");
                    constants.put(key, val);
                }

                Log.v(TAG, "serviceName : " + serviceCode);
                Log.v(TAG, "before save contants, check required urls");
                // Validation runs before saving, so a set missing any required key never replaces
                // the stored constants.
                if (checkConstants(constants, serviceCode)) {
                    Log.v(TAG, "OK. done");
                } else {
                    Log.e(TAG, "Required url not contains. check Zalvovan constants server");
                    return null;
                }

                // constants loaded now. save to db

                SessionDataManager.saveConstants(context, serviceCode, zone, Configuration.getMajorVersion(), strResultData);

                // Returns the map parsed from this response, not a reload of what was just saved.
                return constants;
            }
        }
    }

    /**
     * Sends one GET and reports through at most one onGetGMC2 call. With a null listener the
     * request still runs, so parseResult still updates geo data and saved constants. On HTTP 502
     * with isRetry true, it re-sends once with isRetry false, so at most two requests go out and
     * the first 502 is never reported.
     */
    @Deprecated
    private static void getGMC2ToServer(final Context context, final String serviceCode, final String zone, final String url, 
            final Map<String, String> params, final GetGMC2Listener getGMC2Listener, final boolean isRetry) {
        Log.d(TAG, "Request zalvovanS constants");
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String strResponse) {
                if (result.isSuccess()) {
                    Map<String, String> constants = SessionNetwork.parseResult(context, serviceCode, zone, strResponse);
                    
                    if(null == constants) {
                        // An HTTP success with no usable constants, meaning server error, bad
                        // JSON or missing keys, is reported as a failure with a null map.
                        result = new Result(196610, "No constants, Error is occured.");
                    }

                    if (null != getGMC2Listener) {
                        getGMC2Listener.onGetGMC2(result, constants);
                    }
                } else {
                    if (502 == result.getCode()) {
                        Log.e(TAG, "GMC2 error HTTP_STATUS_BAD_GATEWAY : Retry = " + (true == isRetry ? "true" : "false"));
                        if (true == isRetry) {
                            // The retry reuses the same URL and parameter map, including the
                            // checksum read when the first request was built.
                            SessionNetwork.getGMC2ToServer(context, serviceCode, zone, url, params, getGMC2Listener, false);
                            return;
                        }
                    }

                    // Any other HTTP failure, or a second 502, reaches the listener with the
                    // original Result and a null map.
                    if (null != getGMC2Listener) {
                        getGMC2Listener.onGetGMC2(result, null);
                    }
                }
            }
        });
    }


    /**
     * Request constants from Zalvovan constants server.
     * 
     * @param context Context
     * @param gameCode The game code of the game.
     * @param getGMC2Listener The callback class to receive constants.
     * @param useCache true : return saved constants first if available / false : always request the server
     */
    @Deprecated
    public static void getGMC2(final Context context, String gameCode, final String zone
            , GetGMC2Listener getGMC2Listener, boolean useCache) {
        // Fills in the default service code and sends Configuration's major version as the version
        // parameter.
        getGMC2(context, SERVICE_CODE, Configuration.getMajorVersion(), gameCode, zone
                , getGMC2Listener, useCache);
    }

    /**
     * Same request and 502 retry as getGMC2ToServer. When isFirstCallback is true, meaning cached
     * constants already went to onGet, the answer goes to onRefreshed; otherwise it goes to onGet.
     * The retry passes the flag on unchanged, so the answer lands in the same callback.
     */
    @Deprecated
    private static void getConstantsFromServer(final Context context, final String serviceCode, final String zone, final String url,
                                               final Map<String, String> params, final GetConstantsV2Listener listener, final boolean isRetry, final boolean isFirstCallback) {
        Log.d(TAG, "Request zalvovanS constants");
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String strResponse) {
                if (result.isSuccess()) {
                    Map<String, String> constants = SessionNetwork.parseResult(context, serviceCode, zone, strResponse);

                    if(null == constants) {
                        result = new Result(196610, "No constants, Error is occured.");
                    }

                    if (null != listener) {
                        if(isFirstCallback) {
                            listener.onRefreshed(result, constants);
                        }
                        else {
                            listener.onGet(result, constants);
                        }
                    }
                } else {
                    // The retry passes isRetry false, so a second 502 ends in the failure callback
                    // instead of another request.
                    if (502 == result.getCode()) {
                        Log.e(TAG, "GMC2 error HTTP_STATUS_BAD_GATEWAY : Retry = " + (true == isRetry ? "true" : "false"));
                        if (true == isRetry) {
                            SessionNetwork.getConstantsFromServer(context, serviceCode, zone, url, params, listener, false, isFirstCallback);
                            return;
                        }
                    }

                    // A null listener drops the result; on success, parsing and saving have still
                    // happened.
                    if (null != listener) {
                        if (isFirstCallback)
                            listener.onRefreshed(result, null);
                        else
                            listener.onGet(result, null);
                    }
                }
            }
        }
        );
    }

    /**
     * Same defaults as the short getGMC2 overload: the default service code, with the major
     * version as the version parameter.
     */
    @Deprecated
    public static void getConstants(final Context context, String gameCode, final String zone
                , GetConstantsV2Listener getConstantsV2Listener, boolean useCache) {
        getConstants(context, SERVICE_CODE, Configuration.getMajorVersion(), gameCode, zone
                , getConstantsV2Listener, useCache);
    }

    /**
     * Request constants from Zalvovan constants server.
     *
     * Up to two callbacks can occur depending on useCache value.
     *
     * @param context Context
     * @param serviceCode The service code of the constants.
     * @param listener The callback class to receive constants.
     * @param useCache true : call onGet() with saved constants first if available, then onRefreshed() with the server result / false : call onGet() with the server result only
     */
    @Deprecated
    public static void getConstants(final Context context, String serviceCode, String version, String gameCode, final String zone
            , GetConstantsV2Listener listener, boolean useCache) {
        //Boolean representing the first call
        boolean isFirstCallback = false;

        Log.d(TAG, "Get zalvovanS constants");
        Map<String, String> constants;

        //Get stored constants information
        String strMajorVersion = Configuration.getMajorVersion();

        if(useCache) {

            // The returned map is used without a null check, so a null return here would throw a
            // NullPointerException.
            constants = SessionDataManager.loadConstants(context, serviceCode, zone, strMajorVersion);
            // A cache hit needs at least one saved entry; an empty map counts as a miss, and only
            // the server answer is delivered, through onGet.
            if(constants.size() > 0) {
                Log.d(TAG, "Already ZalvovanS constants saved. return success");

                // This callback runs synchronously inside getConstants, before the network request
                // is even built.
                listener.onGet(new Result(0, "Success"), constants);

                // Sends the later server answer to onRefreshed. For example, with saved constants
                // and useCache true, the listener gets onGet(0, "Success", saved) now and
                // onRefreshed with the server result afterwards.
                isFirstCallback = true;
            }
        }

        // An empty or null configured URL falls back to the built-in default endpoint.
        String GMC2Url = Configuration.getGMC2Url();
        if(false == TextUtils.isEmpty(GMC2Url)) {
            Log.v(TAG, "GMC2Url is set. " + GMC2Url);            
        }
        else {
            GMC2Url = GMC2;
        }

        String requestUrl = GMC2Url;

        //replace to https in case of security
        if(serviceCode.equals(SECURITY)) {
            requestUrl = GMC2Url.replace("http://", "https://");
        }

        // The stored checksum goes with the request; if the server replies with resCode 2,
        // parseResult returns the saved constants instead of parsing new ones.
        String checkSum = SessionDataManager.loadChecksum(context, serviceCode, zone, strMajorVersion);

        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("localeCode", LOCALE);
        // The version parameter comes from the caller, while saved data and the checksum are keyed
        // by Configuration's major version; the short overloads pass that same value for both.
        params.put("version", version);
        params.put("zone", zone);
        params.put("gameCode", gameCode);
        params.put("checksum", checkSum);
        // The device's current default time-zone ID, such as "UTC", read at request time.
        params.put("timeZoneID", TimeZone.getDefault().getID());

        // isRetry true permits exactly one retry on HTTP 502.
        getConstantsFromServer(context, serviceCode, zone, requestUrl, params, listener, true, isFirstCallback);
    }

    /**
     * Request constants from Zalvovan constants server.
     * 
     * @param context Context
     * @param serviceCode The service code of the constants.
     * @param getGMC2Listener The callback class to receive constants.
     * @param useCache true : call onGetGMC2() once with saved constants if available, otherwise with the server result / false : call onGetGMC2() with the server result
     */
    @Deprecated
    public static void getGMC2(final Context context, String serviceCode, String version, String gameCode, final String zone
            , GetGMC2Listener getGMC2Listener, boolean useCache) {
        Log.d(TAG, "Get zalvovanS constants");
        Map<String, String> constants = null;
        //Get stored constants information
        String strMajorVersion = Configuration.getMajorVersion();

        if(useCache) {
            constants = SessionDataManager.loadConstants(context, serviceCode, zone, strMajorVersion);
            if(constants.size() > 0) {
                Log.d(TAG, "Already ZalvovanS constants saved. return success");

                // Runs synchronously before any request; after this, the listener is dropped so
                // only one callback ever fires, unlike getConstants.
                getGMC2Listener.onGetGMC2(new Result(0, "Success"), constants);
                // the server response only refreshes the saved data without a callback
                getGMC2Listener = null;
            }
        }

        String GMC2Url = Configuration.getGMC2Url();
        if(false == TextUtils.isEmpty(GMC2Url)) {
            Log.v(TAG, "GMC2Url is setted. " + GMC2Url);
        }
        else {
            GMC2Url = GMC2;
        }

        String requestUrl = GMC2Url;

        //replace to https in case of security
        if(serviceCode.equals(SECURITY)) {
            requestUrl = GMC2Url.replace("http://", "https://");
        }

        String checkSum = SessionDataManager.loadChecksum(context, serviceCode, zone, strMajorVersion);

        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("localeCode", LOCALE);
        params.put("version", version);
        params.put("zone", zone);
        params.put("gameCode", gameCode);
        params.put("checksum", checkSum);
        params.put("timeZoneID", TimeZone.getDefault().getID());

        // The request runs whether or not the cache answered, so city, country, client IP and
        // saved constants are updated on every call.
        getGMC2ToServer(context, serviceCode, zone, requestUrl, params, getGMC2Listener, true);

    }

    /**
     * Check for the availability of constants.
     * 
     * @param constants Constants Value.
     * @param serviceCode The service code of the constants.
     */
    public static boolean checkConstants(Map<String, String> constants, String serviceCode) {
        boolean bCheckNecessaryURLs = true;
        StringBuffer errorMsg = new StringBuffer();
        errorMsg.append("Required url not contains");

        String[] sCheckArr = new String[0];

        // A null or empty service code, or any code other than the two known ones, fails
        // validation, so parseResult returns null for such services.
        if(TextUtils.isEmpty(serviceCode)) {
            Log.e(TAG, "serviceCode is null or empty");
            return false;
        }
        else {
            // Codes are matched here without regard to case, while getConstants compares with
            // SECURITY case-sensitively, so "SECURITY" is validated against the security keys but
            // its URL is not switched to https.
            if(serviceCode.equalsIgnoreCase(SERVICE_CODE)) {
                sCheckArr = NETMARBLES_URLS;
            }
            else if(serviceCode.equalsIgnoreCase(SECURITY)) {
                sCheckArr = SECURITY_URLS;
            }
            else {
                Log.e(TAG, "Invalid serviceCode : " + serviceCode);
                return false;
            }
        }
        
        // Every required key is checked instead of stopping at the first miss, so the error log
        // lists all missing keys; for example, a map lacking "iv" and "salt" logs both.
        for(String sCheck : sCheckArr) {
            // Only presence is tested; a key that is present with an empty value passes.
            if (false == constants.containsKey(sCheck)) {
                errorMsg.append("\n :"+sCheck);
                bCheckNecessaryURLs = false;
            }
            else {
                String sValue = constants.get(sCheck);
                // security values are secrets, so only their presence is logged
                Log.v(TAG, sCheck + " : " + (sCheckArr == SECURITY_URLS ? "***" : sValue));
            }
        }

        if (false == bCheckNecessaryURLs) {
            Log.e(TAG, errorMsg.toString());
        }

        return bCheckNecessaryURLs;
    }

    /**
     * Returns false after notifying the listener with code 65538 and a null response when authUrl
     * is null or empty; the listener is dereferenced, so a null listener throws here.
     */
    private static boolean checkAuthUrl(String authUrl, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        if (TextUtils.isEmpty(authUrl)) {
            httpAsyncTaskListener.onReceive(new Result(65538, "authUrl is null or empty"), null);
            return false;
        }

        return true;
    }

    /**
     * Zalvovan constants Constants
     */
    public static final String[] NETMARBLES_URLS = {"attributionUrl", "applicationSignUrl", "authUrl", "consultUrl", "couponUrl", "gameInfoUrl", 
        "loginUrl", "logUrl", "marblePopUrl", "noticeUrl", "pushUrl", "reviewInfoUrl", 
        "reviewUrl", "webviewUrl", "cafeUrl", "latencyUrl", "columbusPushUrl", "eventCalendarUrl"};
    
    /**
     * security Constants
     */
    public static final String[] SECURITY_URLS = {"iv", "key", "salt"};
    
    /**
     * Default service code used by the short overloads; checkConstants checks it against the
     * general URL list.
     */
    @Deprecated
    private static final String SERVICE_CODE = "netmarbles";
    /**
     * Locale sent with every constants request, regardless of the device locale.
     */
    @Deprecated
    private static final String LOCALE = "ko_kr";
    /**
     * Default constants endpoint, used when Configuration gives no constants-server URL.
     */
    @Deprecated
    private static final String GMC2 = "https://mobileapi.zalvovan.com/v2/commonCs/getKey";
}
