/*
 * Static helpers that build HTTP requests for COPPA status and registration, a buy-limit level and
 * an LBS agreement, and run them through HttpAsyncTask. Each result is handed to a listener the
 * caller supplies. The COPPA and buy-limit URLs come from format templates with the caller's base
 * URL in place of %s, while the LBS URL is the base with a path appended. registerLBSAgreement
 * wraps postLBSAgreement with its own listener. That listener stores the agreement on success and
 * keeps retrying on two result codes while the session's game token is unchanged. The class holds
 * no state beyond its constants.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TosNetwork {
    private static final String TAG = TosNetwork.class.getCanonicalName();

    /**
     * Sends a GET with playerId and gameCode as a parameter map, and leaves their encoding to
     * HttpAsyncTask.
     */
    public static void requestCoppaStatus(String coppaUrl, String playerId, String gameCode, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "requestCoppaStatus");

        // With a null or empty base, the listener is called at once on the caller's thread with
        // code 65538 and a null response, and nothing is sent, so the listener must not be null.
        if (TextUtils.isEmpty(coppaUrl)) {
            Result result = new Result(65538, "coppaUrl is null or empty");

            httpAsyncTaskListener.onReceive(result, null);

            return;
        }

        // Locale.US keeps the formatting independent of the device locale; for example, a base B
        // gives B/v1/coppa/status.
        String url = String.format(Locale.US, COPPA_STATUS, coppaUrl);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");

        Map<String, String> param = new HashMap<>();
        param.put("playerId", playerId);
        param.put("gameCode", gameCode);

        httpAsyncTask.execute(param, httpAsyncTaskListener);
    }

    /**
     * POSTs four fields as a parameter map, with serviceType always "GAME" and level sent as its
     * decimal string, so 2 becomes "2".
     */
    public static void registerCoppaStatus(String coppaUrl, String playerId, String gameCode, int level, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "registerCoppaStatus");

        if (TextUtils.isEmpty(coppaUrl)) {
            Result result = new Result(65538, "coppaUrl is null or empty");

            httpAsyncTaskListener.onReceive(result, null);

            return;
        }

        String url = String.format(Locale.US, COPPA_REGISTER, coppaUrl);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        Map<String, String> param = new HashMap<>();
        param.put("gameCode", gameCode);
        param.put("serviceType", "GAME");
        param.put("playerId", playerId);
        param.put("level", String.valueOf(level));

        httpAsyncTask.execute(param, httpAsyncTaskListener);
    }

    /**
     * Same shape as requestCoppaStatus, against the buy-limit template.
     */
    public static void requestBuyLimitLevel(String buyLimitUrl, String playerId, String gameCode, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "requestBuyLimitLevel");

        if (TextUtils.isEmpty(buyLimitUrl)) {
            Result result = new Result(65538, "buyLimitUrl is null or empty");

            httpAsyncTaskListener.onReceive(result, null);

            return;
        }

        String url = String.format(Locale.US, BUY_LIMIT_USER, buyLimitUrl);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");

        Map<String, String> param = new HashMap<>();
        param.put("playerId", playerId);
        param.put("gameCode", gameCode);

        httpAsyncTask.execute(param, httpAsyncTaskListener);
    }

    /**
     * Unlike the methods above, this one has no emptiness check on the base URL, and the path is
     * concatenated rather than formatted, so base B gives B/lbs/agreement.
     */
    public static void requestLBSAgreement(String tosApiUrl, String playerId, String gameCode, String gameToken, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "request LBS Agreement");

        String url = tosApiUrl + LBS_AGREEMENT;

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.addHeader("Content-Type", "application/json");

        Map<String, String> param = new HashMap<>();
        param.put("playerId", playerId);
        param.put("gameToken", gameToken);
        param.put("gameCode", gameCode);

        httpAsyncTask.execute(param, httpAsyncTaskListener);
    }

    public static void postLBSAgreement(String tosApiUrl, String playerId, String gameCode, String gameToken, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "post LBS Agreement");

        String url = tosApiUrl + LBS_AGREEMENT;

        // Carries the same three fields as requestLBSAgreement, but in a JSON body instead of a
        // parameter map; a JSONException is only printed and the request still goes out with
        // whatever fields were added.
        JSONObject postData = new JSONObject();
        try {
            postData.put("playerId", playerId);
            postData.put("gameToken", gameToken);
            postData.put("gameCode", gameCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.addHeader("Content-Type", "application/json");

        httpAsyncTask.execute(postData, httpAsyncTaskListener);
    }

    /**
     * Fire-and-forget: the caller gets no callback, and the outcome is only logged or stored
     * through TosDataManager.
     */
    public static void registerLBSAgreement(final String tosApiUrl, final String playerId, final String gameCode, final String gameToken) {
        postLBSAgreement(tosApiUrl, playerId, gameCode, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {
            // Captured once, when the listener is built for this attempt, not when the response
            // arrives.
            final Activity mContext = ActivityManager.getInstance().getActivity();
            @Override
            public void onReceive(Result result, String response) {
                Log.v(TAG, "registerLBSAgreement response : " + response);

                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing errorCode reads as -1 and is treated as a server error, so
                        // only an explicit 0 stores the agreement.
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode != 0) {
                            String errorMessage = jsonObject.optString("errorMessage");
                            Log.w(TAG, "ZalvovanS.Tag Server error(" + errorCode + ") : " + errorMessage);
                        } else {
                            // Stores the agreement against the session's current player ID, not
                            // the playerId argument.
                            TosDataManager.setServerLBSAgreement(mContext, SessionImpl.getInstance().getPlayerID());
                        }
                    } catch (JSONException e) {
                        // An unparsable body is printed only and leads to no retry.
                        e.printStackTrace();
                    }
                } else if(65540 == result.getCode()
                        || 65539 == result.getCode()) {
                    // retry once a minute while the session keeps the same game token
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An interrupt only ends the wait early; the token check and retry
                                // below still run.
                                Thread.sleep(60*1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Log.d(TAG, "retry registerLBSAgreement");
                            // The check uses ==, so retries go on only while the session holds
                            // this same String instance; once it holds another, the chain stops.
                            if(SessionImpl.getInstance().getGameToken() == gameToken) {
                                // Each retry is a full new post with a fresh listener, so retries
                                // continue without limit while the result keeps coming back as
                                // 65540 or 65539.
                                registerLBSAgreement(tosApiUrl, playerId, gameCode, gameToken);
                            } else {
                                Log.d(TAG, "retry registerLBSAgreement stopped");
                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * These templates take the base URL at %s through String.format in the methods above.
     */
    final static String BUY_LIMIT_USER = "%s/v1/buylimit/user";

    final static String COPPA_STATUS = "%s/v1/coppa/status";

    final static String COPPA_REGISTER = "%s/v1/coppa/register";

    /**
     * Appended to the base URL rather than formatted into it.
     */
    public static final String LBS_AGREEMENT = "/lbs/agreement";
}
