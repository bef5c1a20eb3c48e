/*
 * Provides the plug-in's terms-of-service, COPPA and purchase-limit UI as a single IUIView
 * instance, plus static entry points that log each call and forward it to the manager objects.
 * Location-based show calls compare against static ids that setLocation assigns, so setLocation
 * has to run before those calls can match. The purchase-limit level is kept per player through
 * TosDataManager: requestBuyLimitLevel decides whether that stored value is enough or a server
 * fetch is needed, and showBuyLimit opens a web view only when the level comes back as -1.
 * Listener results are posted to the main thread through one shared Handler. Deprecated execute
 * calls send their results to the single legacy listener field.
 */
package com.zalvovan.uiview;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.uiview.tos.CrashReporter;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosLog;
import com.zalvovan.uiview.tos.TosNetwork;
import com.zalvovan.uiview.tos.buylimit.BuyLimitContents;
import com.zalvovan.uiview.tos.coppa.AgeDialog;
import com.zalvovan.uiview.tos.coppa.CoppaManager;
import com.zalvovan.uiview.tos.terms.MultipleTermsManager;
import com.zalvovan.uiview.tos.terms.SingleTermsManager;
import com.zalvovan.uiview.tos.terms.TermsDataManager;
import com.zalvovan.uiview.tos.terms.TermsOfServiceManager;
import com.zalvovan.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsOfService implements IUIView {

    private static final String TAG = TermsOfService.class.getName();

    /**
     * isNewVersion compares this string with the one TosDataManager stored. Changing it sends one
     * new-version log on the next signed session.
     */
    public static final String VERSION = "4.9.0.2.1";

    /**
     * setLocation assigns all four location ids together and show(int, ...) reads them. Each id is
     * 0 until setLocation runs.
     */
    @Deprecated public static int TERMS_OF_SERVICE;

    @Deprecated public static int LOCATION_INFO;
    public static int COPPA;
    public static int BUY_LIMIT;

    /**
     * Bound to the main looper, so every posted listener call, web view creation and legacy
     * callback in this class runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    @Override
    public void setLocation(int locationId, int order) {
        // Assigns consecutive ids starting at locationId. For example, 10 gives TERMS_OF_SERVICE
        // 10, LOCATION_INFO 11, COPPA 12 and BUY_LIMIT 13. The order argument is not read.
        int location = locationId;
        TERMS_OF_SERVICE = location;
        LOCATION_INFO = ++location;
        COPPA = ++location;
        BUY_LIMIT = ++location;
    }

    /**
     * Show terms of service UI.
     *
     * @param listener (Nullable) : Event listener.
     */
    public static void show(final TermsListener listener) {
        final String tag = "void TermsOfService.show()";
        Log.APICalled(tag, null);

        // The listener is passed on unchanged; MultipleTermsManager drives the whole multi-terms
        // flow.
        MultipleTermsManager.show(listener);
    }

    /**
     * Show specific terms UI.
     *
     * @param termsCode (Nullable) : Terms code.
     * @param listener  (Nullable) : Event listener.
     */
    public static void show(String termsCode, final TermsListener listener) {
        final String tag = "void TermsOfService.show()";
        final String parameters = "Parameters\n" + "termsCode : " + termsCode;
        Log.APICalled(tag, parameters);
        Log.d(TAG, parameters);

        // Unlike the no-code overload, termsCode goes to SingleTermsManager, which decides how a
        // null or empty code is handled.
        SingleTermsManager.show(termsCode, listener);
    }

    /**
     * Display the coppa or buy limit UI.
     *
     * @param location : Location type defined in UIView.
     * @param listener : Listener for UIView event.
     */
    @SuppressWarnings("unused")  // public api
    public static void show(final int location, final TermsOfServiceEventListener listener) {

        final String tag = "void TermsOfService.show()";
        final String parameters = "Parameters\n" + "location : " + location;

        Log.APICalled(tag, parameters);
        Log.d(TermsOfService.TAG, parameters);
        // Checked before the location is looked at, so with no current Activity even a valid COPPA
        // or BUY_LIMIT request reports FAILED and returns.
        if (ActivityManager.getInstance().getActivity() == null) {
            Log.e(TermsOfService.TAG, "Activity is null");
            if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
            return;
        }
        final TermsOfService currentInstance = TermsOfService.getInstance();
        // The location ids are plain static ints, so location has to equal one that setLocation
        // produced; any other value, including the deprecated TERMS_OF_SERVICE and LOCATION_INFO
        // ids, ends in the FAILED branch.
        if (location == TermsOfService.COPPA) {
            CoppaManager.INSTANCE.showCoppa(listener);
        } else if (location == TermsOfService.BUY_LIMIT) {
            currentInstance.showBuyLimit(listener);
        } else {
            Log.e(TermsOfService.TAG, "Location is not defined.");
            if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
        }
    }

    /**
     * Display the coppa or buy limit UI.
     *
     * @param location : Location type defined in UIView.
     * @param listener : Listener for UIView event.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void show(final int location, final UIView.UIViewListener listener) {
        // Maps the event states onto the UIView listener's three callbacks. Any other state is
        // dropped, and a null listener ignores every event.
        show(location, new TermsOfServiceEventListener() {
            @Override
            public void onEvent(TermsOfServiceState state) {
                if (listener == null) return;
                switch (state) {
                    case OPENED: listener.onOpened(); break;
                    case CLOSED: listener.onClosed(); break;
                    case FAILED: listener.onFailed(); break;
                    default: break;
                }
            }
        });
    }

    /**
     * Sets whether to push.
     *
     * @param isAllowNoticePush : Notice push
     * @param isAllowGamePush:  Game push
     * @param isAllowNightPush: Night push
     */
    @SuppressWarnings("unused")  // public api
    public static void setInitialPushAllow(Boolean isAllowNoticePush, Boolean isAllowGamePush, Boolean isAllowNightPush) {
        final String tag = "void TermsOfService.setPushAllow()";
        String parameters = "Parameters\nisAllowNoticePush : " + isAllowNoticePush + ", isAllowGamePush : " + isAllowGamePush + ", isAllowNightPush : " + isAllowNightPush;
        Log.APICalled(tag, parameters);
        Log.d(TAG, parameters);
        // Only logs the three nullable flags and hands them to TermsOfServiceManager, which owns
        // how they are stored.
        TermsOfServiceManager.Companion.setInitialPushAllow(isAllowNoticePush, isAllowGamePush, isAllowNightPush);
    }


    // .........................................................................................
    // Buy Limit

    boolean buyLimitEnable() {
        // The server value is read as text. Only a case-insensitive "true" turns purchase limiting
        // on, so null, empty, "false" and any other text all mean off.
        String enable = SessionImpl.getInstance().getUrl("useBuyLimit");
        Log.d(TAG, "useBuyLimit : " + enable);
        if (TextUtils.isEmpty(enable)) return false; // default
        if (enable.equalsIgnoreCase("true")) return true;
        else if (enable.equalsIgnoreCase("false")) return false;
        return false;
    }

    private String getBuyLimitUrl() {
        // Base URL used both for the level request and for building the web view address in
        // showBuyLimit; it may be null or empty.
        return SessionImpl.getInstance().getUrl("buyLimitUrl");
    }

    /**
     * 타겟 국가 확인 (서버에 설정된 국가가 없으면 타겟 국가에서 제외한다)
     *
     * @return {@code true} 타겟 국가, {@code false} 그 외 국가 or 설정되지 않음
     */
    boolean isBuyLimitTargetCountry() {
        // An unset or empty country list disables the feature rather than matching every country.
        String buyLimitCountries = SessionImpl.getInstance().getUrl("buyLimitCountries");
        if (TextUtils.isEmpty(buyLimitCountries)) {
            return false;
        }

        String queryCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
        // Splits on bare commas without trimming, so entries must match the joined country code
        // exactly and case-sensitively. "KR,JP" matches "JP", but "KR, JP" yields " JP" and does
        // not.
        String[] array = buyLimitCountries.split(",");
        List<String> countries = Arrays.asList(array);
        return countries.contains(queryCountryCode);
    }

    /**
     * Request BuyLimitLevel from server and return result.
     */
    private void requestBuyLimitLevelFormServer(final GetBuyLimitLevelListener listener) {
        // Context and playerId are captured now, so the response is stored under the player that
        // was current when the request began.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        final String playerId = SessionImpl.getInstance().getPlayerID();
        String gameCode = Configuration.getGameCode();
        String url = getBuyLimitUrl();

        TosNetwork.requestBuyLimitLevel(url, playerId, gameCode, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String data) {

                // Every branch below that does not return early falls through to the
                // stored-expiration fallback at the end. That covers failed transport, an
                // unexpected resultCode and a JSON parse error.
                if (result.isSuccess()) {

                    try {
                        JSONObject json = new JSONObject(data);
                        int resultCode = json.getInt("resultCode");

                        // 성공 : 200
                        // 해당 유저 아이디에 대한 결과를 반환 받음
                        if (resultCode == 200) {
                            // If either field is missing, JSONException is thrown before anything
                            // is stored, and the fallback then decides the result.
                            JSONObject resultData = json.getJSONObject("resultData");
                            int userLevel = resultData.getInt("userLevel");
                            long expiration = resultData.getLong("expiration");
                            TosDataManager.setBuyLimitLevel(context, playerId, userLevel);
                            TosDataManager.setBuyLimitExpire(context, playerId, expiration);
                            listener.onGetBuyLimitLevel(userLevel);
                            return;
                        } else if (resultCode == 1000) {
                            // Result 1000 stores -1 for both level and expiration, so the next
                            // requestBuyLimitLevel answers -1 from storage without a network call.
                            TosDataManager.setBuyLimitLevel(context, playerId, -1);
                            TosDataManager.setBuyLimitExpire(context, playerId, -1L);
                            listener.onGetBuyLimitLevel(-1);
                            return;
                        } else {
                            // Any other resultCode is reported with a detail code and then handled
                            // by the stored-value fallback.
                            String message = "[BUYLIMIT] Request level fail : " + resultCode;
                            Log.w(TAG, message);
                            CrashReporter.INSTANCE.reportPlatformLog(message, -5104008);
                        }

                    } catch (JSONException e) {
                        // A malformed body is reported like the other failures and then resolved
                        // from storage, so the listener is still called once.
                        e.printStackTrace();
                        CrashReporter.INSTANCE.reportException(e);
                    }
                } else {
                    // Covers a failed transport result; the Result's string form is put into the
                    // report message.
                    String message = "[BUYLIMIT] Request level fail : " + result;
                    Log.w(TAG, message);
                    CrashReporter.INSTANCE.reportPlatformLog(message, -5104008);
                }

                // Keeps the stored level only while its expiration has not passed. For example, an
                // expiration of -1 (as set after an account change) counts as expired, so level
                // and expiration are reset to -1 and the caller gets -1.
                long time = TosDataManager.getBuyLimitExpire(context, playerId);
                if (time >= 0 && (time >= Utils.getCurrentTimeMillis())) {
                    int level = TosDataManager.getBuyLimitLevel(context, playerId);
                    Log.d(TAG, "Not Expired : " + level);
                    listener.onGetBuyLimitLevel(level);
                } else {
                    Log.d(TAG, "Expired : " + time);
                    TosDataManager.setBuyLimitLevel(context, playerId, -1);
                    TosDataManager.setBuyLimitExpire(context, playerId, -1L);
                    listener.onGetBuyLimitLevel(-1);
                }
            }
        });
    }

    /**
     * Get BuyLimitLevel
     */
    private void requestBuyLimitLevel(final GetBuyLimitLevelListener listener) {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();

        // Both early exits deliver 0, the same value as an adult level, so callers cannot tell
        // "disabled" or "not a target country" apart from a real 0 level.
        if (!buyLimitEnable()) {
            String message = "[BUYLIMIT] Disabled";
            Log.w(TAG, message);
            CrashReporter.INSTANCE.reportPlatformLog(message, -5104002);
            listener.onGetBuyLimitLevel(0);
            return;
        }

        // 타겟 국가 아닐경우 : 넘어감
        if (!isBuyLimitTargetCountry()) {
            String message = "[BUYLIMIT] Not target country : " + SessionImpl.getInstance().getJoinedCountryCode();
            Log.w(TAG, message);
            CrashReporter.INSTANCE.reportPlatformLog(message, -5104003);
            listener.onGetBuyLimitLevel(0);
            return;
        }

        // The stored level decides whether a network call is needed. For example, -10 or 2
        // triggers a server request, -1 answers -1 and 0 answers 0 straight away.
        final int exist_level = TosDataManager.getBuyLimitLevel(context, playerId);
        Log.d(TAG, "saved BuyLimitLevel : " + exist_level);

        // 계정 변경시 or 있음
        if (exist_level == -10) {
            // -10 is the marker onUpdatedSession writes when the account changes, forcing a fresh
            // server lookup.
            requestBuyLimitLevelFormServer(listener);

        } else if (exist_level < 0) {
            // Any other negative value, such as the -1 stored after result 1000 or an expiry, is
            // delivered as -1 without a request.
            listener.onGetBuyLimitLevel(-1);

        } else if (exist_level == 0) {
            listener.onGetBuyLimitLevel(0);

        } else {
            // A positive stored level is always re-checked with the server, which may replace it
            // or fall back to the stored value when the request fails.
            requestBuyLimitLevelFormServer(listener);
        }
    }

    /**
     * Needs a game token first, because the web view URL carries it. Then a level of -1 opens the
     * purchase-limit web view, and any other level reports CLOSED straight away without showing
     * UI.
     */
    private void showBuyLimit(final TermsOfServiceEventListener listener) {
        final String auth = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(auth)) {
            String message = "[BUYLIMIT] Not be signIn";
            Log.w(TAG, message);
            CrashReporter.INSTANCE.reportPlatformLog(message, -5104001);
            if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
            return;
        }

        requestBuyLimitLevel(new GetBuyLimitLevelListener() {
            @Override
            public void onGetBuyLimitLevel(int buyLimitLevel) {
                if (buyLimitLevel == -1) {
                    // The web view address comes from the same base URL as the level request. An
                    // empty base fails the request here even though the level lookup itself may
                    // have succeeded.
                    String buyLimitUrl = getBuyLimitUrl();
                    if (TextUtils.isEmpty(buyLimitUrl)) {
                        Log.e(TAG, "buyLimitUrl is null or empty");
                        if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
                        return;
                    }

                    String gameCode = Configuration.getGameCode();
                    String playerId = SessionImpl.getInstance().getPlayerID();
                    // Locale.toString produces forms such as "en_US", and that exact text is sent
                    // as the language parameter.
                    String language = Locale.getDefault().toString();
                    String url = String.format(Locale.US,
                            "%s/buylimit?gameCode=%s&playerId=%s&language=%s&gameToken=%s",
                            buyLimitUrl, gameCode, playerId, language, auth);

                    // the game token is masked in the log
                    Log.v(TAG, " url : " + url.replace(auth, "***"));

                    // The web view is built on the main thread because this callback can arrive
                    // from the network task.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BuyLimitContents contents = new BuyLimitContents(url, new BuyLimitContents.Listener() {
                                @Override
                                public void onReceived(int level, long expire) {
                                    // Context and player are read again when the web view reports,
                                    // so the chosen level is stored under whoever is signed in at
                                    // that moment.
                                    Context context = ActivityManager.getInstance().getApplicationContext();
                                    String playerId = SessionImpl.getInstance().getPlayerID();
                                    TosDataManager.setBuyLimitLevel(context, playerId, level);
                                    TosDataManager.setBuyLimitExpire(context, playerId, expire);
                                }

                                @Override
                                public void onReportPlatformLog(String message, int detailCode) {
                                    CrashReporter.INSTANCE.reportPlatformLog(message, detailCode);
                                }

                                @Override
                                public void onReportHandledException(Exception exception) {
                                    CrashReporter.INSTANCE.reportException(exception);
                                }
                            });

                            WebView.contents(contents).listener(new OnWebViewEventListener() {
                                @Override
                                public void onEvent(WebViewState state, WebViewResult result) {
                                    // The impression log is sent for OPENED whether or not a
                                    // listener was supplied.
                                    if (state == WebViewState.OPENED) {
                                        TosLog.sendPlatformLog("BUYLIMIT", "IMPRESS_AGE_CONFIRM_DIALOG");
                                    }

                                    if (listener == null) return;
                                    switch (state) {
                                        case OPENED:
                                            listener.onEvent(TermsOfServiceState.OPENED);
                                            break;
                                        case FAILED:
                                            listener.onEvent(TermsOfServiceState.FAILED);
                                            break;
                                        case CLOSED:
                                            // Only a close with result code 1 counts as a finished
                                            // selection; any other close is reported to the caller
                                            // as FAILED.
                                            if (result.getResultCode() == 1)
                                                listener.onEvent(TermsOfServiceState.CLOSED);
                                            else listener.onEvent(TermsOfServiceState.FAILED);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            })
                            .show();
                        }
                    });
                } else {
                    // Levels 0 and above, and the 0 delivered when the feature is off or the
                    // country is not targeted, all finish as CLOSED with no UI.
                    Log.d(TAG, "Level exist : " + buyLimitLevel);
                    if (listener != null) listener.onEvent(TermsOfServiceState.CLOSED);
                }
            }
        });
    }

    /**
     * Asks any open web view to close through a broadcast; onDestroy sends the same request.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void close() {
        WebViewBroadcast.requestClose(null);
    }

    /**
     * Resumes the multi-terms flow and lets the COPPA dialog show again; onStop reverses both.
     */
    @Override
    public void onResume() {
        MultipleTermsManager.onResume();
        CoppaManager.INSTANCE.setDialogVisible(true);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        MultipleTermsManager.onStop();
        CoppaManager.INSTANCE.setDialogVisible(false);
    }

    @Override
    public void onDestroy() {
        WebViewBroadcast.requestClose(null);
    }

    /**
     * Both the multi-terms UI and the age dialog receive the new configuration so they can
     * re-layout.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        MultipleTermsManager.onConfigurationChanged(newConfig);
        AgeDialog.Companion.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreatedSession() {
    }

    /**
     * Once the session is initialized, TermsOfServiceManager retries posting agreement lists.
     */
    @Override
    public void onInitializedSession() {
        Log.d(TAG, "TermsOfService onInitializedSession");
        Context context = ActivityManager.getInstance().getApplicationContext();
        TermsOfServiceManager.Companion.retryPostAgreementList(context);
    }

    /**
     * The version check writes the new version as a side effect, so the log is sent only on the
     * first signed session after VERSION changes.
     */
    @Override
    public void onSignedSession() {
        Log.d(TAG, "TermsOfService onSignedSession");
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (isNewVersion(context)) {
            TosLog.sendNewVersionLog("TermsOfService", TermsOfService.VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * 신규 버전 확인
     * @return 신규 버전 : true, 이전 버전 : false
     */
    private boolean isNewVersion(Context context) {
        // Returns true exactly once per stored-version change, because the new value is written
        // before returning.
        String version = TosDataManager.getVersion(context);
        if (!version.equals(VERSION)) {
            TosDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    /**
     * Only reason 4 resets purchase-limit data: COPPA status is reloaded, the -10 marker is stored
     * with an expired time, and a server fetch starts with a listener that ignores the result. The
     * fetch fills storage on success; on failure the fallback turns -10 into -1.
     */
    @Override
    public void onUpdatedSession(int reason) {
        if (reason == 4) {
            CoppaManager.INSTANCE.loadStatusWhenChannelLoaded(reason);

            // buylimit
            Context context = ActivityManager.getInstance().getApplicationContext();
            String playerId = SessionImpl.getInstance().getPlayerID();
            // 계정변경시 서버에서 요청해야 함을 저장한다
            TosDataManager.setBuyLimitLevel(context, playerId, -10);
            TosDataManager.setBuyLimitExpire(context, playerId, -1L);
            requestBuyLimitLevelFormServer(new GetBuyLimitLevelListener() {
                @Override
                public void onGetBuyLimitLevel(int buyLimitLevel) { }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }

    /**
     * Always returns null.
     */
    public String getCallback() {
        return null;
    }

    /**
     * GetBuyLimitLevel callback listener
     */
    public interface GetBuyLimitLevelListener {
        /**
         * @param status : buyLimitStatus
         * <li>-999 : not be signIn</li>
         * <li>-1 : SHOW_BUY_LIMIT</li>
         * <li>0 : TWENTY_YEARS_OLD_OR_OLDER</li>
         * <li>1 : UNDER_SIXTEEN_YEARS</li>
         * <li>2 : SIXTEEN_YEARS_TO_TWENTY_YEARS</li>
         */
        void onGetBuyLimitLevel(int status);
    }

    /**
     * GetSingleTermsStatus callback listener
     */
    public interface GetSingleTermsStatusListener {
        /**
         * @param resultCode    : {@code 0} to succeed, otherwise to fail
         * @param resultMessage : result message
         * @param termsCode     : terms code
         * @param status        : agree terms status
         * <li>-999 : not signed session or load status</li>
         * <li>0 :    not agreed terms</li>
         * <li>1 :    agreed terms</li>
         * <li>2 :    not signed session</li>
         */
        void onGetSingleTermsStatus(int resultCode, String resultMessage, String termsCode, int status);
    }


    /**
     * The listener is called directly by the internal method, so it must be non-null. The internal
     * return code is not exposed here.
     */
    public static void getBuyLimitLevel(GetBuyLimitLevelListener listener) {
        final String tag = "void TermsOfService.getBuyLimitLevel()";
        Log.APICalled(tag, null);
        TermsOfService instance = TermsOfService.getInstance();
        instance.getBuyLimitLevelInternal(listener);
    }

    /**
     * Returns -1 after delivering -999 synchronously when nobody is signed in. Otherwise it
     * returns 1 and the level arrives later, because requestBuyLimitLevel is posted to the main
     * thread.
     */
    private int getBuyLimitLevelInternal(final GetBuyLimitLevelListener getBuyLimitLevelListener) {
        final String auth = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(auth)) {
            Log.w(TAG, "[BUY_LIMIT_LEVEL] Not be signIn");
            getBuyLimitLevelListener.onGetBuyLimitLevel(-999);
            return -1;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                requestBuyLimitLevel(getBuyLimitLevelListener);
            }
        });
        return 1;
    }

    /**
     * Returns whatever CoppaManager currently holds, synchronously and without any request.
     */
    public static int getCoppaStatus() {
        final String tag = "void TermsOfService.getCoppaStatus()";
        Log.APICalled(tag, null);
        return CoppaManager.INSTANCE.getCoppaStatus();
    }

    /**
     * Gets the agree terms status.
     *
     * @param termsCode (Nullable)    : Terms code.
     * @param listener  (Nullable)    : Get terms status listener.
     */
    @SuppressWarnings("unused")  // public api
    public static void getSingleTermsStatus(String termsCode, final GetSingleTermsStatusListener listener) {
        // Both arguments may be null; a null listener means the status is computed but nobody
        // receives it.
        final String tag = "void TermsOfService.getSingleTermsStatus()";
        final String parameters = "Parameters\n" + "termsCode : " + termsCode;
        Log.APICalled(tag, parameters);
        Log.d(TAG, parameters);

        TermsOfService instance = TermsOfService.getInstance();
        instance.getSingleTermsStatusInternal(termsCode, listener);
    }

    /**
     * Returns -1 for an empty code and 1 once the lookup has started. In both cases the listener,
     * if any, gets exactly one callback.
     */
    private int getSingleTermsStatusInternal(final String termsCode, final GetSingleTermsStatusListener getSingleTermsStatusListener) {
        if (TextUtils.isEmpty(termsCode)) {
            Log.w(TAG, "[GET_TERMS_AGREEMENT] termsCode is empty");
            if (getSingleTermsStatusListener != null) {
                Pair<Integer, String> pair = TermsListener.Companion.getRESULT_FAILED_TERMS_CODE_EMPTY();
                // The empty-code result code is the first value of the shared failure pair minus
                // 5000, with status -999.
                int resultCode = pair.getFirst() - 5000;
                int status = -999;
                getSingleTermsStatusListener.onGetSingleTermsStatus(resultCode, pair.getSecond(), termsCode, status);
            }
            return -1;
        }

        TermsOfServiceManager.Companion.getAgreement(termsCode, new Function2<Pair<Integer, String>, Boolean, Unit>() {
            @Override
            public Unit invoke(final Pair<Integer, String> pair, final Boolean agree) {
                // The agreement callback may run on another thread, so delivery is moved to the
                // main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int resultCode = pair.getFirst();
                        String resultMessage = pair.getSecond();
                        int status = -999;
                        // Only a zero resultCode yields a real status: a null agree means 2, true
                        // means 1 and false means 0. Any failure keeps -999.
                        if (resultCode == 0) {
                            status = (agree == null)
                                    ? 2
                                    : agree
                                    ? 1
                                    : 0;
                        }

                        if (getSingleTermsStatusListener != null) {
                            getSingleTermsStatusListener.onGetSingleTermsStatus(resultCode, resultMessage, termsCode, status);
                        }
                    }
                });
                return null;
            }
        });
        return 1;
    }


    /**
     * Keeps a single legacy listener; a null argument is rejected and false is returned without
     * changing the current one.
     */
    @Deprecated
    public static boolean setTermsOfServiceListener(TermsOfServiceListener listener) {
        final String tag = "boolean TermsOfService.setTermsOfServiceListener()";
        String parameters = "Parameters\nlistener : " + listener;
        Log.APICalled(tag, parameters);

        TermsOfService instance = TermsOfService.getInstance();
        boolean result = instance.setTermsOfServiceListenerInternal(listener);

        String returnValueString = "result : " + result;
        Log.d(TAG, returnValueString);
        Log.APIReturn(tag, returnValueString);

        return result;
    }

    /**
     * Returns false when no listener was registered, so a second removal in a row reports false.
     */
    @Deprecated
    public static boolean removeTermsOfServiceListener() {
        final String tag = "boolean TermsOfService.removeTermsOfServiceListener()";
        Log.APICalled(tag, null);

        TermsOfService instance = TermsOfService.getInstance();
        boolean result = instance.removeTermsOfServiceListenerInternal();

        String returnValueString = "result : " + result;
        Log.d(TAG, returnValueString);
        Log.APIReturn(tag, returnValueString);

        return result;
    }

    /**
     * Returns the internal result code: 1 once work has started, -1 for a rejected request and
     * -999 for an unknown action. Data comes later through the legacy listener.
     */
    @Deprecated
    public static int execute(int action, Map<String, Object> map) {
        final String tag = "int TermsOfService.execute";
        String parameters = "Parameters\naction : " + action + ", map : " + map;
        Log.APICalled(tag, parameters);
        Log.d(TAG, parameters);

        TermsOfService instance = TermsOfService.getInstance();
        int result = instance.executeInternal(action, map);

        String returnValueString = "result : " + result;
        Log.d(TAG, returnValueString);
        Log.APIReturn(tag, returnValueString);

        return result;
    }


    /**
     * The one legacy receiver for execute results. It is set and cleared by the deprecated static
     * methods and read on the main thread by responseExecute.
     */
    private TermsOfServiceListener termsOfServiceListener;

    /**
     * The action values here and the same-named constants in TermsOfServiceListener are equal, so
     * either set can be passed to execute.
     */
    @Deprecated
    public interface Action {
        int BUY_LIMIT_LEVEL = 1;
        int GET_COPPA_STATUS = 2;
        int GET_SINGLE_TERMS_STATUS = 3;
    }

    @Deprecated
    public interface TermsOfServiceListener {
        int BUY_LIMIT_LEVEL = 1;
        int GET_COPPA_STATUS = 2;
        int GET_SINGLE_TERMS_STATUS = 3;
        /**
         * @param action     : Request action type.
         *                   <li>{@link Action#BUY_LIMIT_LEVEL} : Require to get data
         *                   <li>{@link Action#GET_COPPA_STATUS} : Require to get data
         *                   <li>{@link Action#GET_SINGLE_TERMS_STATUS} : Require to get data
         * @param dataSource : Result data depending on {@code 'action'}.
         *                   <li>if action is {@link Action#BUY_LIMIT_LEVEL}<br>
         *                   - buyLimitLevel (Integer) : 설정된 구매제한 연령 등급<br>
         *                   <h6>-999 : 유저가 로그인하지 않음<br>
         *                   -1 : 구매제한 연령을 설정해야 하는 상태<br>
         *                   0 : 20세 이상<br>
         *                   1 : 15세 이하 구매제한 대상<br>
         *                   2 : 16세 ~ 19세 구매제한 대상</h6>
         *                   <li>if action is {@link Action#GET_COPPA_STATUS}<br>
         *                   - coppaStatus (Integer) : 코파 상태<br>
         *                   <li>if action is {@link Action#GET_SINGLE_TERMS_STATUS}<br>
         *                   - resultCode (Integer) : 에러 코드 혹은 0<br>
         *                   - resultMessage (String) : 에러 메시지<br>
         *                   - termsCode (String) : 약관 코드<br>
         *                   - status (Integer) : 약관 동의 상태<br>
         *                   - no key : 알 수 없는 에러(resultCode가 0이면서 status가 없거나, resultCode가 다른 값이면서 status가 없을 경우)<br>
         *                   <h6>0 : 약관 미동의<br>
         *                   1 : 약관 동의<br>
         *                   2 : 플레이어 로그인 안됨</h6>
         */
        void onReceived(int action, Map<String, Object> dataSource);
    }

    /**
     * Names for the levels -1 through 2 that the level callbacks can deliver. -999 (not signed in)
     * is not listed here.
     */
    interface BUY_LIMIT_STATUS {
        int SHOW_BUY_LIMIT = -1;
        int TWENTY_YEARS_OLD_OR_OLDER = 0;
        int UNDER_SIXTEEN_YEARS = 1;
        int SIXTEEN_YEARS_TO_TWENTY_YEARS = 2;
    }

    /**
     * Replaces any earlier listener without notice.
     */
    private boolean setTermsOfServiceListenerInternal(TermsOfServiceListener listener) {
        if (listener == null) return false;
        termsOfServiceListener = listener;
        Log.v(TAG, "TermsOfServiceListener was set : " + listener);
        return true;
    }

    private boolean removeTermsOfServiceListenerInternal() {
        if (termsOfServiceListener == null) return false;
        termsOfServiceListener = null;
        Log.v(TAG, "TermsOfServiceListener removed");
        return true;
    }

    private void responseExecute(final int action, final Map<String, Object> dataSource) {
        // Results are dropped, not queued, when no legacy listener is registered. The listener is
        // read again on the main thread, so a listener removed between posting and delivery also
        // drops the result.
        if (termsOfServiceListener == null) {
            Log.v(TAG, "'termsOfServiceListener' is null");
            return;
        }

        // The posted task does the actual delivery and logs the callback just before calling the
        // listener.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String parameters = "action : " + action + ", map " + dataSource;
                final String tag = "void TermsOfService.TermsOfServiceListener.onReceived()";
                if (termsOfServiceListener == null) return;
                Log.d(TAG, "onReceived_callback " + parameters);
                Log.APICallback(tag, parameters);
                termsOfServiceListener.onReceived(action, dataSource);
            }
        });
    }

    private int executeInternal(int action, Map<String, Object> map) {
        // Stays -999 only for an action not handled below.
        int result = -999;

        switch (action) {
            case Action.BUY_LIMIT_LEVEL: {
                // Takes getBuyLimitLevelInternal's return value, so a signed-out caller gets -1
                // here. The -999 callback is then dropped and the legacy listener receives
                // nothing.
                result = getBuyLimitLevelInternal(new GetBuyLimitLevelListener() {
                    @Override
                    public void onGetBuyLimitLevel(int buyLimitLevel) {
                        if (buyLimitLevel == -999) return;

                        Map<String, Object> dataSource = new HashMap<>();
                        dataSource.put("buyLimitLevel", buyLimitLevel);
                        responseExecute(Action.BUY_LIMIT_LEVEL, dataSource);
                    }
                });
                break;
            }
            case Action.GET_COPPA_STATUS: {
                // COPPA status is read on the main thread, and the call returns 1 before the
                // status is delivered.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int coppaStatus = CoppaManager.INSTANCE.getCoppaStatus();
                        Map<String, Object> dataSource = new HashMap<>();
                        dataSource.put("coppaStatus", coppaStatus);
                        responseExecute(Action.GET_COPPA_STATUS, dataSource);
                    }
                });
                result = 1;
                break;
            }
            case Action.GET_SINGLE_TERMS_STATUS: {
                // Any map value is accepted and turned into text with toString, so a non-string
                // termsCode is used by its string form.
                if (map == null || map.get("termsCode") == null) {
                    Log.w(TAG, "[GET_SINGLE_TERMS_AGREEMENT] termsCode is null");
                    result = -1;
                    break;
                }

                String termsCode = map.get("termsCode").toString();
                // Rejected here with -1 before the internal method, so its own empty-code callback
                // is never used on this path.
                if (TextUtils.isEmpty(termsCode)) {
                    Log.w(TAG, "[GET_TERMS_AGREEMENT] termsCode is empty");
                    result = -1;
                    break;
                }

                result = getSingleTermsStatusInternal(termsCode, new GetSingleTermsStatusListener() {
                    @Override
                    public void onGetSingleTermsStatus(int resultCode, String resultMessage, String termsCode, int status) {
                        Map<String, Object> dataSource = new HashMap<>();
                        dataSource.put("resultCode", resultCode);
                        dataSource.put("resultMessage", resultMessage);
                        dataSource.put("termsCode", termsCode);
                        // The "status" key is left out for failures, so legacy callers detect an
                        // unknown result by its absence.
                        if (status != -999)
                            dataSource.put("status", status);

                        responseExecute(Action.GET_SINGLE_TERMS_STATUS, dataSource);
                    }
                });
                break;
            }
            default: break;
        }
        return result;
    }



    /**
     * The instance is built once, on the first getInstance call, by JVM class initialization; that
     * also runs the constructor's listener registration once.
     */
    private static class TermsOfServiceHolder {
        static final TermsOfService instance = new TermsOfService();
    }

    public static TermsOfService getInstance() {
        return TermsOfServiceHolder.instance;
    }

    /**
     * Registers for auth data changes. Whenever the changed keys include "shownTermsOfService",
     * the stored legacy terms agreement is removed; the change is skipped while no application
     * context exists.
     */
    private TermsOfService() {
        android.util.Log.i(TAG, "[Plug-in Version] Terms of Service : " + TermsOfService.VERSION);

        AuthDataManager.INSTANCE.addListener(new Function3<Set<String>, Map<String, ?>, Map<String, ?>, Unit>() {
            @Override
            public Unit invoke(Set<String> changedKeys, Map<String, ?> changed, Map<String, ?> preference) {
                Context context = ActivityManager.getInstance().getApplicationContext();
                if (context == null) return null;
                if (changedKeys.contains("shownTermsOfService")) {
                    TermsDataManager.with(context).removeLegacyTermsAgreement();
                    Log.d(TAG, "legacy termsofservice agreement removed");
                }
                return null;
            }
        });
    }

}
