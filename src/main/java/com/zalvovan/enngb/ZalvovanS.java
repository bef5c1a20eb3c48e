/*
 * Bridges a native game layer to a platform SDK session on Android. Native code calls the public
 * static entry points, most of which post their work to the UI thread of the Activity handed to
 * CreateSession, and SDK results come back through the static native callbacks declared at the
 * top. CreateSession must run first: it stores the Activity that every UI-thread post needs, and
 * once the SDK session exists it stores it in ms_session, registers the channel sign-in, reward,
 * deep-link and common-log listeners, and reports OnSessionCreated. Most sign-in, channel, view
 * and push wrappers attach a listener that turns the SDK result into integer codes or booleans for
 * the native side. The static fields hold the shared state, and most getters that read the session
 * return an empty string or false until it exists.
 */
package com.zalvovan.enngb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.zalvovan.AppEvents;
import com.zalvovan.EmailAuth;
import com.zalvovan.Profile;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.Util;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.Callback;
import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;
import com.zalvovan.log.CommonLog;
import com.zalvovan.pushnotification.LocalPushNotification;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.TermsListener;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.ChannelConnect;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.GameGuide;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.Promotion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

public class ZalvovanS
{
    // 네이티브 콜백 : Java -> 네이티브

    public static native void OnSignInSuccess(String gameToken, Map<String, Object> prop);
    /**
     * The third argument is true only when _SignIn reset the session because of a specific code
     * and detail-code pair; for any other failure it is false.
     */
    public static native void OnSignInFailure(int code, int detailCode, boolean isInitialized);
    /**
     * Receives the raw elements string delivered by CommonLog.getElements, whether the fetch came
     * from sign-in, GetCommonLog or the common-log update listener.
     */
    public static native void OnCommonLogElements(String elements);

    /**
     * Fired by the reward listener and also by any deep link whose path is exactly "/reward", so
     * the native side cannot tell the two sources apart.
     */
    public static native void OnRewarded();
    public static native void OnDeepLink(String deepLinkUrl);

    /**
     * Called only after the session was created and every listener in CreateSession was
     * registered, so native code can treat it as the signal that the other entry points are
     * usable.
     */
    public static native void OnSessionCreated();

    public static native void OnDisconnectFromChannelSuccess(int channelType);
    /**
     * The channel is the integer form from _GetIntChannel and the result is one of the
     * CHANNEL_CONNECT_RESULT_* values; the option list is empty when the call comes from the
     * channel sign-in listener.
     */
    public static native void OnConnectToChannel(int channelType, int connectResult, List<Session.ChannelConnectOption> connectOptionList);
    public static native void OnSelectChannelConnectOption(boolean result);

    /**
     * The viewType values passed to these four callbacks are the UI_VIEW_TYPE_* constants below,
     * chosen by whichever Show method opened the view.
     */
    public static native void OnShowViewOpened(int viewType);
    public static native void OnShowViewRewarded(int viewType);
    public static native void OnShowViewClosed(int viewType);
    public static native void OnShowViewFailed(int viewType);

    public static native void OnShowUIViewOpened(int viewType);
    public static native void OnShowUIViewRewarded(int viewType);
    public static native void OnShowUIViewClosed(int viewType);
    public static native void OnShowUIViewFailed(int viewType);

    public static native void OnSetAllowPushNotification(boolean result);
    /**
     * The three flags mirror the notice, game and night-notice allow types, each true only when
     * its type is ON.
     */
    public static native void OnGetAllowPushNotification(boolean result, boolean isNotice, boolean isGame, boolean isNightNotice);

    /**
     * Pairs the caller's own local push type with the ID the SDK returned, so native code can
     * later pass that ID to CancelLocalPushNotification.
     */
    public static native void OnSetLocalPushNotification(int type, int id);


    /**
     * Log tag used by every log call in this class.
     */
    private static String TAG = "NEO-ZALVOVAN-S";
    /**
     * Set inside CreateSession only after Session.createSession succeeds; the lifecycle forwarders
     * and most getters test it for null to detect that no session exists yet.
     */
    private static Session ms_session = null;
    /**
     * Lazily filled by getTrackingID from shared preferences or a new random value, then reused
     * for the rest of the process.
     */
    private static String ms_trackingID = null;

    /**
     * The Activity passed to CreateSession; _RunOnUiThread drops any work while it is null, so
     * every call made before CreateSession that goes through it does nothing.
     */
    private static Activity ms_context = null;
    /**
     * Filled on a background thread by getADID; it stays null until that task finishes, so an
     * early _GetCommonLog can put a null I_PlatformADID into the map.
     */
    private static String ms_platformADID = null;
    /**
     * Options from the most recent connectToChannel result, overwritten on every connect whatever
     * the outcome; SelectChannelConnectOption searches this list, so a connect must have completed
     * first.
     */
    private static List<Session.ChannelConnectOption> ms_channelConnectOptionList;


    // UI 종류 [ static ]

    // UI Type 제공 목록
    //  - ShowTermsOfServiceView   : 이용약관          [ CheckTermsOfServiceView ]
    //  - ShowNoticeView           : 공지              [ Notice ]
    //  - ShowGameReview           : 게임리뷰          [ GameReview ]

    public static int UI_VIEW_TYPE_TERMS_OF_SERVICE = 0;
    /**
     * View type codes sent through the OnShowView* callbacks so the native side knows which view
     * changed state; the numbers must stay in step with the native side's own table.
     */
    public static int UI_VIEW_TYPE_PROMOTION        = 1;
    public static int UI_VIEW_TYPE_NOTICE           = 2;
    public static int UI_VIEW_TYPE_GAME_REVIEW      = 3;

    public static int UI_VIEW_TYPE_CHANNEL_CONNECT      = 4;
    public static int UI_VIEW_TYPE_COUPON               = 5;
    public static int UI_VIEW_TYPE_FORUM                = 6;
    public static int UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE= 7;
    public static int UI_VIEW_TYPE_WEB_VIEW             = 8;
    public static int UI_VIEW_TYPE_GAME_GUIDE           = 9;


    // 채널 연결 Result 코드 [ static ]

    // 채널 연결 Result 코드 종류
    //  - Success                       : 채널 연결 성공
    //  - UsedChannelId                 : 이미 연결되어 있는 채널ID 입니다.
    //  - Failure                       : 이외의 채널 연결 처리 실패
    //  - NewChannelId                  : 신규 채널ID 연결정보가 입력되었습니다.
    //  - UserCanceled                  : 유저에 의해 채널 연결이 취소되었습니다.
    //  - InvalidToken                  : 유효하지 않은 토큰입니다.

    public static int CHANNEL_CONNECT_RESULT_SUCCESS = 0;
    /**
     * Result codes passed as connectResult to OnConnectToChannel; _ConnectToChannel chooses one
     * from the SDK result, and these values must match what the native side expects.
     */
    public static int CHANNEL_CONNECT_RESULT_FAILURE = 1;
    public static int CHANNEL_CONNECT_RESULT_USED_CHANNEL_ID = 2;
    public static int CHANNEL_CONNECT_RESULT_NEW_CHANNEL_ID = 3;
    public static int CHANNEL_CONNECT_RESULT_USER_CANCELED = 4;
    public static int CHANNEL_CONNECT_RESULT_INVALID_TOKEN = 7;

    // 채널 종류를 int 타입에서 넷마블의 String 타입으로 변환 [ static ]
    public static String _GetNativeChannel(int iChannel) {
        // Maps the native integer channel to the SDK's channel name; 2 and every unlisted value
        // fall through to "EmailAuth", so for example 7 becomes "EmailAuth".
        String result = null;

        if ( 0 == iChannel )        result = "Facebook";
        else if ( 1 == iChannel )   result = "GoogleSignIn";
        else if ( 3 == iChannel )   result = "SignInWithApple";
        else if ( 4 == iChannel )   result = "Twitter";
        else                        result = "EmailAuth"; // 2 및 그 외 값은 디폴트 처리

        return result;
    }

    // 채널 종류를 넷마블의 String 타입에서 int 타입으로 변환 [ static ]
    public static int _GetIntChannel(String strChannel) {
        // Inverse of _GetNativeChannel, comparing names case-sensitively; unknown names also map
        // to 2, so a round trip of 7 gives "EmailAuth" and then 2, never 7.
        if(strChannel.equals("Facebook"))
            return 0;
        else if(strChannel.equals("GoogleSignIn"))
            return 1;
        else if(strChannel.equals("EmailAuth"))
            return 2;
        else if(strChannel.equals("SignInWithApple"))
            return 3;
        else if(strChannel.equals("Twitter"))
            return 4;
        return 2;
    }


    /**
     * Central dispatcher for UI-thread work; with no Activity stored the runnable is dropped
     * silently and no callback reaches native code.
     */
    private static void _RunOnUiThread(Runnable runnable) {
        if(ms_context == null)
            return;
        ms_context.runOnUiThread(runnable);
    }


    // AD_ID 조회 [ static ]
    private static void getADID() {
        // Runs on the AsyncTask executor because the advertising ID lookup blocks and must stay
        // off the UI thread; on success the ID or an empty string is stored and the early return
        // skips the fallback.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ms_context);
                    if(adInfo != null) {
                        ms_platformADID = adInfo.getId() == null ? new String() : adInfo.getId();
                    }
                    else {
                        ms_platformADID = new String();
                    }
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                }

                // Reached only after one of the caught exceptions, so every failure path still
                // leaves a non-null empty string for the common log map.
                ms_platformADID = new String();
            }
        });
    }


    /************************************************************************
     * UIView 종류
     ***********************************************************************/

    // TermsOfService => CheckTermsOfServiceView
    private static void _CheckTermsOfServiceView() {
            // Every terms-of-service listener event is logged and forwarded with
            // UI_VIEW_TYPE_TERMS_OF_SERVICE; the result code, version and terms map given to
            // onClosed are not passed on.
            TermsOfService.show(new TermsListener() {

                @Override
                public void onOpened() {
                    Log.e(TAG, "showTermsOfServiceView onOpened");
                    OnShowViewOpened(UI_VIEW_TYPE_TERMS_OF_SERVICE);
                }

                @Override
                public void onClosed(int resultCode, String tosVersion, Map<String, Boolean> termsOfServiceMap) {
                    Log.e(TAG, "showTermsOfServiceView onClosed");
                    OnShowViewClosed(UI_VIEW_TYPE_TERMS_OF_SERVICE);
                }

                @Override
                public void onFailed(int resultCode, String message, Object extras) {
                    Log.e(TAG, "showTermsOfServiceView onFailed");
                    OnShowViewFailed(UI_VIEW_TYPE_TERMS_OF_SERVICE);
                }
            });
    }


    // WebView
    private static void _ShowWithLocation(Contents contents) {
        // Shows any promotion content and reports all four web view states under
        // UI_VIEW_TYPE_WEB_VIEW; the result code is read up front but only logged on FAILED.
        WebView.contents(contents).listener(new OnWebViewEventListener() {
            @Override
            public void onEvent(WebViewState webViewState, WebViewResult webViewResult) {
                int resultCode = webViewResult.getResultCode();
                switch (webViewState) {
                    case OPENED:
                        OnShowViewOpened(UI_VIEW_TYPE_WEB_VIEW);
                        break;

                    case REWARDED:
                        OnShowViewRewarded(UI_VIEW_TYPE_WEB_VIEW);
                        break;

                    case CLOSED:
                        OnShowViewClosed(UI_VIEW_TYPE_WEB_VIEW);
                        break;

                    case FAILED:
                        Log.e(TAG, "###### ShowWithLocation FAILED Result Code : " + resultCode);
                        OnShowViewFailed(UI_VIEW_TYPE_WEB_VIEW);
                        break;
                }
            }
        }).show();
    }



    /************************************************************************
     * 계정 관련
     ***********************************************************************/

    // 단일 채널 연동
    private static void _ConnectToChannel(String channel) {

        // The listener maps the SDK result to a CHANNEL_CONNECT_RESULT_* code by testing success
        // first, then specific result codes in turn, and the invalid-token case needs both the
        // code and a detail code of 401; any other combination reports FAILURE.
        Session.getInstance().connectToChannel(channel, new Session.ConnectToChannelListener(){
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptions){
                // Stored before any callback so that SelectChannelConnectOption, called by native
                // code after it receives the options, can find the chosen option.
                ms_channelConnectOptionList = channelConnectOptions;

                Log.e(TAG, "onConnect Result String: " + result.toString());
                if (result.isSuccess()) {
                    OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_SUCCESS, channelConnectOptions);
                }
                else if (327683 == result.getCode()) {
                    OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_NEW_CHANNEL_ID, channelConnectOptions);
                }
                else if (327682 == result.getCode()) {
                    OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_USED_CHANNEL_ID, channelConnectOptions);
                }
                else if (131073 == result.getCode()) {
                    OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_USER_CANCELED, channelConnectOptions);
                }
                else if ( 65538 == result.getCode() && 401 == result.getDetailCode() ) {
                    OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_INVALID_TOKEN, channelConnectOptions);
                }
                else {
                    Log.e(TAG, "RESULT_FAILURE");
                    result.getDomain().equals("GOOGLEPLUS_DOMAIN");
                    OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_FAILURE, channelConnectOptions);
                }
            }
        });
    }


    // 단일 채널 연동 종료
    private static void _DisconnectFromChannel(String channel) {
        // The integer channel sent back comes from the name passed in, not from the result, and
        // the success callback fires whatever the result says.
        Session.DisconnectFromChannelListener disconnectFromChannelListener =
                new Session.DisconnectFromChannelListener(){
                    @Override
                    public void onDisconnect(Result result) {
                        OnDisconnectFromChannelSuccess(_GetIntChannel(channel));
                    }
                };

        Session.getInstance().disconnectFromChannel(channel, disconnectFromChannelListener);
    }

    // 게임 로그인
    private static void _SignIn() {
        // Common log elements are requested before the result is forwarded, but they arrive
        // through their own asynchronous callback, so native code may receive OnCommonLogElements
        // either before or after the sign-in callback.
        Session.SignInListener signInListener = new Session.SignInListener()  {
            @Override
            public void onSignIn(Result result)
            {
                _GetElements();
                if (result.isSuccess())
                    OnSignInSuccess(ms_session.getGameToken(), _GetCommonLog());
                else {
                    boolean bReset = false;
                    // For result code 65538 with detail code 1008 or 1009 the session is reset
                    // before failure is reported, and the true flag tells native code that this
                    // reset happened.
                    if(65538 == result.getCode() && ( result.getDetailCode() == 1008 || result.getDetailCode() == 1009 )) {
                            bReset = true;
                            Session.getInstance().resetSession();
                    }
                    Log.e(TAG, "###### OnSignInFailure ErrorCode: "+ result.getCode() + " ## DetailCode : " + result.getDetailCode());
                    OnSignInFailure(result.getCode(), result.getDetailCode(), bReset);
                }
            }
        };

        Session.getInstance().signIn(signInListener);
    }

    // 채널 로그인 리스너 등록
    private static void _SetChannelSignInListener() {
        // Handles channel sign-ins the SDK starts itself rather than through _ConnectToChannel, so
        // no option list exists and an empty one is sent; only SUCCESS or FAILURE can be reported.
        ms_session.setChannelSignInListener(new Session.ChannelSignInListener() {
            @Override
            public void onChannelSignIn(Result result, String channelName) {
                if (result.isSuccess()) {
                    Log.e(TAG, "onChannelSignIn succeed " + channelName);
                    OnConnectToChannel(_GetIntChannel(channelName), CHANNEL_CONNECT_RESULT_SUCCESS, new ArrayList<Session.ChannelConnectOption>());
                }
                else {
                    Log.e(TAG, "onChannelSignIn fail " + channelName + ", " + result);
                    OnConnectToChannel(_GetIntChannel(channelName), CHANNEL_CONNECT_RESULT_FAILURE, new ArrayList<Session.ChannelConnectOption>());
                }
            }
        });
    }


    /************************************************************************
     * 이벤트 리스너 등록
     ***********************************************************************/

    // 리워드 리스너 등록
    public static void _SetRewardListener()
    {
        // Registered once in CreateSession; each SDK reward event reaches native code as a bare
        // OnRewarded with no detail.
        AppEvents.setRewardListener(new AppEvents.RewardListener()
        {
            @Override
            public void onRewarded() {
                Log.e(TAG, "## AppEvents.RewardListener.onRewarded");
                OnRewarded();
            }
        });
    }

    // 딥링크 리스너 등록
    public static void _SetDeepLinkListener() {
        // Registered once in CreateSession; the listener splits incoming deep links into rewards
        // and ordinary links by their path.
        Log.e(TAG, "## ZalvovanS._SetDeepLinkListener");
        AppEvents.setDeepLinkListener(new AppEvents.DeepLinkListener() {
            @Override
            public void onDeepLink(Uri deepLinkUrl) {
                Log.e(TAG, "## AppEvents.DeepLinkListener.onDeepLink : " + deepLinkUrl.toString());

                // "/reward" 경로의 딥링크는 보상으로 처리
                String deepLinkPath = deepLinkUrl.getPath();
                // The match is exact, so a path of "/reward" triggers OnRewarded while "/reward/x"
                // or an empty path goes to OnDeepLink with the full URL string.
                if(!TextUtils.isEmpty(deepLinkPath) && deepLinkPath.equals("/reward"))
                {
                    OnRewarded();
                }
                else
                {
                    OnDeepLink(deepLinkUrl.toString());
                }
            }
        });
    }


    /************************************************************************
     * 채널별 '설정' 페이지 표시
     ***********************************************************************/

    public static void _ShowAccountSettingForEmailAuth() {
        // Opens the email-auth account settings flow; the callback only logs its outcome, so
        // native code gets no callback from this flow.
        Log.e(TAG, "## ShowAccountSettingForEmailAuth");

        final Request _request = new Request();

        // The request and its callback are built on the caller's thread and only the execute call
        // is posted to the UI thread.
        _request.action = 22;
        _request.callback = new Callback() {
            @Override
            public void onReceived(Response res) {
                // A null response or a successful response without result data returns early;
                // other successes and all failures are only logged.
                if (res == null)
                    return;

                if (res.resultCode == 0) {
                    if (res.resultData == null)
                        return;

                    Log.e(TAG, "## AccountSetting_OnReceived_Success");
                } else {
                    Log.e(TAG, "## AccountSetting_OnReceived_Fail: "+res.resultCode + ", " + res.resultMessage);
                }
            }
        };

        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "## AccountSetting_EmailAuth.execute");
                EmailAuth.execute(_request);
            }
        });
    }


    /************************************************************************
     * Activity Life cycle
     ***********************************************************************/

    public static void OnActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Reads the session through Session.getInstance rather than ms_session, so results are
        // forwarded even when the stored field is not yet set.
        Session session  = Session.getInstance();

        Log.e(TAG, "ZalvovanS.OnActivityResult : " + session);
        Log.e(TAG, "ZalvovanS.OnActivityResult ResultCode Value : " + Integer.toString(resultCode));

        if(null == session)
            return;
        session.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * This and the lifecycle forwarders that follow do nothing until CreateSession has stored
     * ms_session, so events from before session creation never reach the SDK.
     */
    public static void OnNewIntent(Intent intent) {
        if(ms_session != null)
            Session.onNewIntent(ms_context, intent);
    }


    public static void OnResume()
    {
        if(ms_session != null)
            ms_session.onResume();
    }


    public static void OnPause()
    {
        if(ms_session != null)
            ms_session.onPause();
    }


    public static void OnStop()
    {
        if(ms_session != null)
            ms_session.onStop();
    }


    /**
     * Also called from CreateSession right after ms_session is set, which is why that assignment
     * has to come first there.
     */
    public static void OnCreate()
    {
        if(ms_session != null)
            Session.onCreated(ms_context);
    }


    public static void OnDestroy()
    {
        if(ms_session != null)
            ms_session.onDestroy();
    }


    public static void OnConfigurationChanged(Configuration newConfig)
    {
        if(ms_session != null)
            ms_session.onConfigurationChanged(newConfig);
    }

    /************************************************************************
     * Net marble Management apis
     ***********************************************************************/

    public static void SetZone(String zone)
    {
        // Writes straight to SDK configuration with no session check; these settings are
        // presumably meant to be applied before CreateSession.
        com.zalvovan.Configuration.setZone(zone);
    }


    public static void SetUseLog(boolean value)
    {
        com.zalvovan.Configuration.setUseLog(value);
    }


    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException here
     * before anything else runs.
     */
    public static void CreateSession(Context context)
    {
        ms_context = (Activity) context;

        //For optioning AutoRegister
        if (!PushNotification.INSTANCE.isRegistered(ms_context)) {
            // When the device is not yet registered for push, auto-registration is turned off so
            // that registration happens only through SetRegisterForRemoteNotification.
            PushNotification.INSTANCE.disableAutoRegister((ms_context));
        }

        // ms_context has to be set before this post because _RunOnUiThread drops work while it is
        // null.
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {

                // On failure nothing is stored and OnSessionCreated is never sent; native code
                // only sees the log line, and the session-guarded entry points stay no-ops.
                if (Session.createSession(ms_context)){
                    // Assigned before OnCreate and the listener setup because OnCreate tests
                    // ms_session and _SetChannelSignInListener dereferences it.
                    ms_session = Session.getInstance();
                    OnCreate();
                    // Starts the background advertising ID lookup; it may finish after
                    // OnSessionCreated and after the first common log map is built.
                    getADID();
                    _SetChannelSignInListener();
                    _SetRewardListener();
                    _SetDeepLinkListener();
                    _SetCommonLogEventListener();
                    OnSessionCreated();
                }else{
                    Log.e(TAG, "ZalvovanS.CreateSession, Failed to create session.");
                }
            }
        });
    }


    /**
     * Posts the sign-in to the UI thread; the outcome arrives later through OnSignInSuccess or
     * OnSignInFailure.
     */
    public static void SignIn(){
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                _SignIn();
            }
        });
    }


    /**
     * The integer channel is turned into its SDK name on the UI thread, and the result arrives
     * later through OnConnectToChannel.
     */
    public static void ConnectToChannel(int channel) {
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                _ConnectToChannel(_GetNativeChannel(channel));
            }
        });
    }


    public static void DisconnectFromChannel(int channel)
    {
        _RunOnUiThread(new Runnable(){
            @Override
            public void run() {
                _DisconnectFromChannel(_GetNativeChannel(channel));
            }
        });

    }


    /**
     * Searches the options from the last connect for one whose type value equals channelOption and
     * selects only the first match; with no match nothing happens and no callback is sent.
     */
    public static void SelectChannelConnectOption(int channelOption)
    {
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Dereferences the list without a null check, so a connect result must have
                // arrived before this is called.
                int iSize = ms_channelConnectOptionList.size();
                for(int i = 0; i < iSize; i++)
                {
                    Session.ChannelConnectOption connectOption = ms_channelConnectOptionList.get(i);
                    if(connectOption.getType().getValue() == channelOption)
                    {
                        Session.SelectChannelConnectOptionListener listener =
                                new Session.SelectChannelConnectOptionListener() {
                                    @Override
                                    public void onSelect(Result result) {
                                        OnSelectChannelConnectOption(result.isSuccess());
                                    }
                                };

                        Session.getInstance().selectChannelConnectOption(connectOption, listener);
                        break;
                    }

                }
            }
        });

    }


    /**
     * Only the EmailAuth mapping opens a settings page; since unknown integers also map to
     * "EmailAuth", they open the email-auth settings as well.
     */
    public static void ShowAccountSetting(int channel)
    {
        String strChannel = _GetNativeChannel(channel);
        Log.e(TAG, "ZalvovanS.ShowAccountSetting [Channel: " + strChannel + "]");

        if (strChannel == "EmailAuth") {
            _ShowAccountSettingForEmailAuth();
        }
    }

    /************************************************************************
     * UI 표시 [ static ]
     * 1. 이용약관[ TOS_UI ]                     ShowTermsOfServiceView
     * 2. 프로모션                               ShowWithLocation
     * 3. 공지                                   ShowNoticeView
     * 4. 게임리뷰[ GameReview ]                 ShowGameReview
     ***********************************************************************/

    // ShowTermsOfServiceView
    // 이용약관 UI 표시 => _CheckTermsOfServiceView();
    public static void ShowTermsOfServiceView()
    {
        // The terms view is built and shown on the UI thread; its events arrive through the
        // OnShowView* callbacks with UI_VIEW_TYPE_TERMS_OF_SERVICE.
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                _CheckTermsOfServiceView();
            }
        });
    }

    // Notice
    public static void ShowNoticeView(int iLocation)
    {
        // Only locations 1 and 2 show a notice; any other value shows nothing and sends no
        // callback, so native code must not wait for one.
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnWebViewEventListener listener = new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState webViewState, WebViewResult webViewResult) {
                        switch (webViewState) {
                            case OPENED:
                                // IntroNoticeLayer, InGameNoticeLayer
                                OnShowViewOpened(UI_VIEW_TYPE_NOTICE);
                                break;

                            case CLOSED:
                                // IntroNoticeLayer, InGameNoticeLayer
                                OnShowViewClosed(UI_VIEW_TYPE_NOTICE);
                                break;

                            case FAILED:
                                Log.e(TAG, "###### ShowNoticeView FAILED Result Code : "+webViewResult.getResultCode());
                                Log.e(TAG, "###### ShowNoticeView FAILED Result Message : "+webViewResult.getMessage());
                                OnShowViewFailed(UI_VIEW_TYPE_NOTICE);
                                break;

                            case REWARDED:
                                OnShowViewRewarded(UI_VIEW_TYPE_NOTICE);
                                break;
                        }
                    }
                };

                // iLocation 1: Main Position, 2: In Game Position
                if (iLocation == 1)
                    WebView.contents(new Notice.Intro()).listener(listener).show();
                else if (iLocation == 2)
                    WebView.contents(new Notice.InGame()).listener(listener).show();

            }
        });

    }


    // Promotion
    public static void ShowWithLocation(int iLocation){
        // Locations 1, 2, 3 and 801 pick named promotion positions; any other value, such as 5, is
        // handed to the Promotion constructor as is.
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
            // Main Position
            if (iLocation == 1){
                _ShowWithLocation(new Promotion.Main());
            }
            // Event Position
            else if (iLocation == 2){
                _ShowWithLocation(new Promotion.Event());
            }
            // ETC Position
            else if (iLocation == 3){
                _ShowWithLocation(new Promotion.Etc());
            }
            // Monitoring
            else if (iLocation == 801){
                _ShowWithLocation(new Promotion.Monitoring());
            }
            else {
                _ShowWithLocation(new Promotion(iLocation));
            }
            }
        });
    }


    // 쿠폰 WebView
    public static void ShowCouponView() {
        // Coupon view events are reported under UI_VIEW_TYPE_COUPON, and failures also log the
        // SDK's result code and message.
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnWebViewEventListener listener = new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState webViewState, WebViewResult webViewResult) {
                        switch (webViewState) {
                            case OPENED:
                                OnShowViewOpened(UI_VIEW_TYPE_COUPON);
                                break;

                            case CLOSED:
                                OnShowViewClosed(UI_VIEW_TYPE_COUPON);
                                break;

                            case FAILED:
                                Log.e(TAG, "###### ShowCouponView FAILED Result Code : "+webViewResult.getResultCode());
                                Log.e(TAG, "###### ShowCouponView FAILED Result Message : "+webViewResult.getMessage());
                                OnShowViewFailed(UI_VIEW_TYPE_COUPON);
                                break;

                            case REWARDED:
                                OnShowViewRewarded(UI_VIEW_TYPE_COUPON);
                                break;
                        }
                    }
                };

                WebView.contents(new Coupon()).listener(listener).show();
            }
        });
    }


    // ShowGameReview UI 표시
    public static void ShowGameReview()
    {
        // Uses UIView rather than WebView, so all four events come from UIViewListener methods and
        // are still reported through the OnShowView* callbacks.
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIView.show(GameReview.GAME_REVIEW, new UIView.UIViewListener() {
                    @Override
                    public void onRewarded() {
                        OnShowViewRewarded(UI_VIEW_TYPE_GAME_REVIEW);
                    }

                    @Override
                    public void onOpened() {
                        OnShowViewOpened(UI_VIEW_TYPE_GAME_REVIEW);
                    }

                    @Override
                    public void onFailed() {
                        OnShowViewFailed(UI_VIEW_TYPE_GAME_REVIEW);
                    }

                    @Override
                    public void onClosed() {
                        OnShowViewClosed(UI_VIEW_TYPE_GAME_REVIEW);
                    }
                });
            }
        });
    }


    /**
     * Opens an arbitrary URL with no listener, so native code receives no open, close or failure
     * callback for it.
     */
    public static void ShowCommonView(final String url) {
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView.contents(url).show();
            }
        });
    }


    /**
     * The listener only logs failures; no state for this view reaches native code, and locations
     * outside 1 to 5 show nothing.
     */
    public static void ShowCustomerSupportView(final int location) {
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnWebViewEventListener listener = new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState webViewState, WebViewResult webViewResult) {
                        if (webViewState == WebViewState.FAILED) {
                                Log.e(TAG, "###### ShowCustomerSupportView FAILED location : "+location);
                                Log.e(TAG, "###### ShowCustomerSupportView FAILED Result Code : "+webViewResult.getResultCode());
                                Log.e(TAG, "###### ShowCustomerSupportView FAILED Result Message : "+webViewResult.getMessage());
                        }
                    }
                };

                // location 1: home, 2: faq, 3: guide, 4: inquiry, 5: InquiryHistory
                if (location == 1)
                    WebView.contents(new CustomerSupport.Home()).listener(listener).show();
                else if (location == 2)
                    WebView.contents(new CustomerSupport.Faq()).listener(listener).show();
                else if (location == 3)
                    WebView.contents(new CustomerSupport.Guide()).listener(listener).show();
                else if (location == 4)
                    WebView.contents(new CustomerSupport.Inquiry()).listener(listener).show();
                else if (location == 5)
                    WebView.contents(new CustomerSupport.InquiryHistory()).listener(listener).show();
            }
        });
    }


    /**
     * Shown without a listener, so no view callbacks are sent for the game guide either.
     */
    public static void ShowGameGuideView(final String menuId) {
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView.contents(new GameGuide(menuId)).show();
            }
        });
    }


    /**
     * Location 1 and 2 pick the default and guest pages, while every other value, including 0 or
     * negatives, falls through to the link page.
     */
    public static void ShowChannelConnectView(final int iLocation) {
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnWebViewEventListener listener = new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState webViewState, WebViewResult webViewResult) {
                        switch (webViewState) {
                            case OPENED:
                                OnShowViewOpened(UI_VIEW_TYPE_CHANNEL_CONNECT);
                                break;

                            case CLOSED:
                                OnShowViewClosed(UI_VIEW_TYPE_CHANNEL_CONNECT);
                                break;

                            case FAILED:
                                Log.e(TAG, "###### ShowChannelConnectView FAILED Result Code : "+webViewResult.getResultCode());
                                Log.e(TAG, "###### ShowChannelConnectView FAILED Result Message : "+webViewResult.getMessage());
                                OnShowViewFailed(UI_VIEW_TYPE_CHANNEL_CONNECT);
                                break;

                            case REWARDED:
                                OnShowViewRewarded(UI_VIEW_TYPE_CHANNEL_CONNECT);
                                break;
                        }
                    }
                };

                // iLocation 1: Main Position, 2: Guest Position, 그 외: Link
                if (iLocation == 1)
                    WebView.contents(new ChannelConnect.Default()).listener(listener).show();
                else if (iLocation == 2)
                    WebView.contents(new ChannelConnect.Guest()).listener(listener).show();
                else
                    WebView.contents(new ChannelConnect.Link()).listener(listener).show();
            }
        });
    }


    /**
     * Only CLOSED is forwarded; opening, failure and reward events for the forum are dropped.
     */
    public static void ShowForumView()
    {
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnWebViewEventListener listener = new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState webViewState, WebViewResult webViewResult) {
                        if (webViewState == WebViewState.CLOSED) {
                                OnShowViewClosed(UI_VIEW_TYPE_FORUM);
                        }
                    }
                };

                WebView.contents(new Forum.Official()).listener(listener).show();
            }
        });

    }


    /**
     * Reports closing with the same UI_VIEW_TYPE_FORUM as the official forum, so native code
     * cannot tell the two forum views apart by their callbacks.
     */
    public static void ShowGuildForumView(final String guildId)
    {
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnWebViewEventListener listener = new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState webViewState, WebViewResult webViewResult) {
                        if (webViewState == WebViewState.CLOSED) {
                                OnShowViewClosed(UI_VIEW_TYPE_FORUM);
                        }
                    }
                };

                WebView.contents(new Forum.Guild(guildId)).listener(listener).show();
            }
        });

    }



    /************************************************************************
     * Push Notification
     ***********************************************************************/

    // Remote Register
    public static void SetRegisterForRemoteNotification() {

        // The permission code is read on the calling thread before posting; its value is captured
        // in the runnable.
        final int permissionCurrentCode = PushNotification.getCurrentNotificationPermissionCode(ms_context);

        _RunOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Only a code of -1 triggers the permission request, and its result listener is
                // empty, so registration below starts without waiting for the user's answer.
                if(permissionCurrentCode == -1)
                {
                    PushNotification.requestNotificationPermission(ms_context, new PushNotification.NotificationPermissionResultListener()
                    {
                        @Override
                        public void onRequestPermissionResult(int result)
                        {
                        }
                    });
                }

                // Registration runs whether or not permission was requested, and its result is
                // only logged; native code is not told the outcome.
                PushNotification.INSTANCE.registerForRemoteNotification(ms_context,
                    new Function1<Result, Unit>() {
                        @Override
                        public Unit invoke(Result result){
                            Log.e(TAG, "RegisterForRemoteNotification result : " + result.toString());
                            return null;
                        }
                    }
                );
            }
        });
    }


    // SetAllowPushNotification
    public static void SetAllowPushNotification(final boolean bNotice, final boolean bGame, final boolean bNightNotice)
    {
        // Each boolean is turned into ON or OFF before posting, so the runnable captures final
        // enum values rather than the raw flags.
        final PushNotification.AllowType isAllowNotice = bNotice ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF;
        final PushNotification.AllowType isAllowGame = bGame ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF;
        final PushNotification.AllowType isAllowMidnight = bNightNotice ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF;

        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                PushNotification.AllowTypes isAllowPushNotification = new PushNotification.AllowTypes(isAllowNotice, isAllowGame, isAllowMidnight);
                PushNotification.INSTANCE.setAllowPushNotification(ms_context, isAllowPushNotification, new Function1<Result, Unit>() {

                    @Override
                    public Unit invoke(Result result) {
                        Log.e(TAG, "SetAllowPushNotification : " + result.toString());
                        OnSetAllowPushNotification(result.isSuccess());
                        return null;
                    }
                });
            }
        });

    }


    // GetAllowPushNotification
    public static void GetAllowPushNotification(){
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each allow type is compared with ON, so any state other than ON reaches native
                // code as false.
                PushNotification.INSTANCE.getAllowPushNotification(ms_context, new Function2<Result, PushNotification.AllowTypes, Unit>() {
                    @Override
                    public Unit invoke(Result result, PushNotification.AllowTypes allowTypes) {
                        Log.e(TAG, "GetAllowPushNotification : " + result.toString());
                        OnGetAllowPushNotification(result.isSuccess(),
                                allowTypes.getNotice().equals(PushNotification.AllowType.ON),
                                allowTypes.getGame().equals(PushNotification.AllowType.ON),
                                allowTypes.getNightNotice().equals(PushNotification.AllowType.ON));
                        return null;
                    }
                });
            }
        });
    }


    /************************************************************************
     * 정보제공
     ***********************************************************************/

    // GetNMDeviceKey
    public static String GetNMDeviceKey() {
        // Reads the device key straight from the SDK utility with no session check.
        return Util.getNMDeviceKey();
    }


    // GetGameToken
    public static String GetGameToken() {

        // This getter and the similar ones below return an empty string rather than null while no
        // session exists, so native code can treat empty as not available.
        if(ms_session == null)
            return new String();

        return ms_session.getGameToken();
    }


    // GetPlayerId
    public static String GetPlayerId(){

        if(ms_session == null)
            return new String();

        return ms_session.getPlayerID();
    }


    // GetChannelId
    public static String GetChannelId(int channel)
    {

        if(ms_session == null)
            return new String();

        return ms_session.getChannelID(_GetNativeChannel(channel));
    }


    // GetLanguage              [ static ]
    public static String GetLanguage() {

        // Maps the configured SDK language to a short code; any language outside the listed cases,
        // such as NONE, returns "ko_KR", which has a different form from the other results.
        com.zalvovan.Configuration.Language Language = com.zalvovan.Configuration.getLanguage();

        switch(Language){
            case KOREAN:
                return "ko";
            case ENGLISH:
                return "en";
            case JAPANESE:
                return "ja";
            case THAI:
                return "th";
            case SIMPLIFIED_CHINESE:
                return "zh-CN";
            case TRADITIONAL_CHINESE:
                return "zh-TW";
            case TURKISH:
                return "tr";
            case ARABIC:
                return "ar";
            case FRENCH:
                return "fr";
            case ITALIAN:
                return "it";
            case GERMAN:
                return "de";
            case SPANISH:
                return "es";
            case PORTUGUESE:
                return "pt";
            case INDONESIAN:
                return "id";
            case RUSSIAN:
                return "ru";
            default:
                return "ko_KR";
        }
    }


    // GetCountryCode [ static ]
    public static String GetCountryCode() {

        if(ms_session == null)
            return new String();

        return ms_session.getCountryCode();
    }


    // GetJoinedCountryCode
    public static String GetJoinedCountryCode() {

        if(ms_session == null)
            return new String();

        return ms_session.getJoinedCountryCode();
    }


    public static String GetCityCode() {

        // Reads the city from the SessionImpl singleton instead of ms_session, so it follows that
        // instance's state rather than the guard used by the other getters.
        if(SessionImpl.getInstance() == null)
            return new String();

        return SessionImpl.getInstance().getCity();
    }


    // GetTimeZone
    public static String GetTimeZone() {
        return Util.getTimeZone();
    }


    // IsConnectedChannel
    public static boolean IsConnectedChannel() {

        // Returns true when any of the five channel keys in the auth server's JSON has a non-empty
        // value; optString yields an empty string for a missing key, and a parse error leaves the
        // result false.
        if (ms_session == null)
            return false;

        boolean bResult = false;
        String cChannelResult = ms_session.getConnectedChannelsByAuthServer();
        try {
            JSONObject oResult = new JSONObject(cChannelResult);
            String cFacebook = oResult.optString("facebook");
            String cGoogle = oResult.optString("googleId");
            String cEmail = oResult.optString("mailUser");
            String cTwitter = oResult.optString("twitter");
            String cApple = oResult.optString("signInWithApple");
            bResult = !TextUtils.isEmpty(cFacebook);
            bResult |= !TextUtils.isEmpty(cGoogle);
            bResult |= !TextUtils.isEmpty(cEmail);
            bResult |= !TextUtils.isEmpty(cTwitter);
            bResult |= !TextUtils.isEmpty(cApple);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return bResult;
    }


    // SetWorldId
    public static void SetWorldId(String world){

        if(ms_session == null)
            return;

        ms_session.setWorld(world);
    }


    // RemoveWorldId
    public static void RemoveWorld(){

        if(ms_session == null)
            return;

        ms_session.removeWorld();
    }


    // SetCharacterId
    public static void SetCharacterId(String characterID){

        // The same character ID is written to the network cache, the log cache under an
        // "I_"-prefixed key like those in _GetCommonLog, and the profile, without any session
        // check.
        NetworkExtensionCache.getInstance().put("NMCharacterID", characterID);
        LogExtensionCache.getInstance().put("I_NMCharacterID", characterID);
        Profile.setCharacterID(characterID);
    }


    // SetLanguage
    public static void SetLanguage(String localeStr) {
        Log.i(TAG, "### SetLanguage : " + localeStr);
        
        // Starts at NONE so an unrecognised string such as "xx" sets NONE; both "ja" and "jp"
        // select Japanese, and the comparisons are case-sensitive.
        com.zalvovan.Configuration.Language Language = com.zalvovan.Configuration.Language.NONE;

        if(localeStr.equals("ko"))
            Language = com.zalvovan.Configuration.Language.KOREAN;
        else if (localeStr.equals("en"))
            Language = com.zalvovan.Configuration.Language.ENGLISH;
        else if (localeStr.equals("ja"))
            Language = com.zalvovan.Configuration.Language.JAPANESE;
        else if (localeStr.equals("jp"))
            Language = com.zalvovan.Configuration.Language.JAPANESE;
        else if (localeStr.equals("th"))
            Language = com.zalvovan.Configuration.Language.THAI;
        else if (localeStr.equals("zh-CN"))
            Language = com.zalvovan.Configuration.Language.SIMPLIFIED_CHINESE;
        else if(localeStr.equals("zh-TW"))
            Language = com.zalvovan.Configuration.Language.TRADITIONAL_CHINESE;
        else if(localeStr.equals("tr"))
            Language = com.zalvovan.Configuration.Language.TURKISH;
        else if(localeStr.equals("ar"))
            Language = com.zalvovan.Configuration.Language.ARABIC;
        else if(localeStr.equals("fr"))
            Language = com.zalvovan.Configuration.Language.FRENCH;
        else if(localeStr.equals("it"))
            Language = com.zalvovan.Configuration.Language.ITALIAN;
        else if(localeStr.equals("de"))
            Language = com.zalvovan.Configuration.Language.GERMAN;
        else if(localeStr.equals("es"))
            Language = com.zalvovan.Configuration.Language.SPANISH;
        else if(localeStr.equals("pt"))
            Language = com.zalvovan.Configuration.Language.PORTUGUESE;
        else if(localeStr.equals("id"))
            Language = com.zalvovan.Configuration.Language.INDONESIAN;
        else if(localeStr.equals("ru"))
            Language = com.zalvovan.Configuration.Language.RUSSIAN;

        // The language is logged before and after the set call, the second time read back through
        // GetLanguage, and any exception is printed and swallowed so native code never sees a
        // failure.
        try{
            Log.e(TAG, "ZalvovanS.AOS REQUEST SET LANGUAGE: " + Language.toString());
            com.zalvovan.Configuration.setLanguage(Language);
            Log.e(TAG, "ZalvovanS.AOS REQUEST SET LANGUAGE: " + GetLanguage().toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /************************************************************************
     * 단말기 정보 수집
     ***********************************************************************/

    private static String capitalize(String s) {
        // Upper-cases only the first character; for example "abc" becomes "Abc", while an already
        // capitalised or empty input is returned as is, with null giving "".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Avoids repeating the manufacturer when the model string already starts with it,
     * case-sensitively; manufacturer "abc" with model "X1" gives "Abc X1", while a model "abc X1"
     * gives "Abc X1" alone.
     */
    private static String getDeviceModelName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /************************************************************************
     * 로그 수집
     ***********************************************************************/

    // 웹 로그 연계를 위한 채널 타입 데이터 입력
    private static String getChannelTypeData() {
        // Builds a comma-separated list of channel codes in a fixed order, one code per channel
        // with a non-empty ID, for example "2,3" when GoogleSignIn and EmailAuth are linked; these
        // codes differ from the _GetIntChannel numbering.
        StringBuffer sb = new StringBuffer();
        boolean isExistGuestID  = true;
        if(TextUtils.isEmpty(ms_session.getChannelID("GoogleSignIn")) == false)
        {
            sb.append("2");
            isExistGuestID  = false;
        }
        if(TextUtils.isEmpty(ms_session.getChannelID("Facebook")) == false)
        {
            if(sb.length() > 0 )
            {
                sb.append(",");
            }
            sb.append("1");
            isExistGuestID  = false;
        }
        if(TextUtils.isEmpty(ms_session.getChannelID("EmailAuth")) == false)
        {
            if(sb.length() > 0 )
            {
                sb.append(",");
            }
            sb.append("3");
            isExistGuestID  = false;
        }
        if(TextUtils.isEmpty(ms_session.getChannelID("SignInWithApple")) == false)
        {
            if(sb.length() > 0 )
            {
                sb.append(",");
            }
            sb.append("4");
            isExistGuestID  = false;
        }
        if(TextUtils.isEmpty(ms_session.getChannelID("Twitter")) == false)
        {
            if(sb.length() > 0 )
            {
                sb.append(",");
            }
            sb.append("5");
            isExistGuestID  = false;
        }

        // Appended only when none of the five channels had an ID, so the result is either the
        // channel list or "100", never both.
        if(isExistGuestID == true)
        {
            sb.append("100");
        }

        return sb.toString();
    }


    /**
     * First call reads key "TID" from preferences "NK_PREF" and, if it is empty, generates an
     * upper-case 32-character hex string from a random UUID with its four hyphens removed; commit
     * writes it synchronously so later launches reuse the same ID.
     */
    public static String getTrackingID(){
        if(ms_trackingID != null)
            return ms_trackingID;

        SharedPreferences prefs = ms_context.getSharedPreferences("NK_PREF", 0);
        ms_trackingID = prefs.getString("TID", null);
        if(TextUtils.isEmpty(ms_trackingID))
        {
            ms_trackingID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
            prefs.edit().putString("TID", ms_trackingID).commit();
        }
        return ms_trackingID;
    }


    /**
     * Returns the installed package's versionName, or an empty string when no Activity is stored
     * or the package lookup fails.
     */
    private static String getAppVersion()
    {
        if(ms_context == null)
            return "";

        String strVersionName = "";
        try {
            PackageInfo _PInfo = ms_context.getApplicationContext().getPackageManager().getPackageInfo(ms_context.getApplicationContext().getPackageName(), 0);
            strVersionName = _PInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            strVersionName = "";
        }
        return strVersionName;
    }


    /**
     * Builds the property map sent with OnSignInSuccess; with no session it returns an empty map,
     * otherwise every key carries an "I_" prefix and mixes session, device and app data.
     */
    public static Map<String, Object> _GetCommonLog() {
        Map<String, Object> elementMap = new HashMap<String, Object>();

        if(ms_session == null)
            return elementMap;

        elementMap.put("I_PID", ms_session.getPlayerID());
        elementMap.put("I_CountryCD", ms_session.getCountryCode());
        // Taken from the JVM default locale, for example "en_US", not from the SDK language set
        // through SetLanguage.
        elementMap.put("I_LanguageCD", Locale.getDefault().toString());
        elementMap.put("I_OS", "1");

        elementMap.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
        elementMap.put("I_DeviceModel", getDeviceModelName());

        elementMap.put("I_TimeZone", Util.getTimeZone());
        elementMap.put("I_SDKVersion", com.zalvovan.Configuration.getSDKVersion());
        elementMap.put("I_ChannelType", getChannelTypeData());
        elementMap.put("I_TID", getTrackingID());
        elementMap.put("I_JoinedCountryCode", ms_session.getJoinedCountryCode());

        elementMap.put("I_Region", ms_session.getRegion());

        elementMap.put("I_UDID", Util.getNMDeviceKey());
        elementMap.put("I_ConnectIP", ms_session.getIPAddress());

        // May be null if the background advertising ID lookup has not finished yet.
        elementMap.put("I_PlatformADID", ms_platformADID);

        // A null world is replaced by an empty string so the key is always present with a string
        // value.
        elementMap.put("I_World", ms_session.getWorld() == null ? new String() : ms_session.getWorld());

        // For AppInfo
        elementMap.put("I_GameVersion", getAppVersion());

        elementMap.put("I_Market", "google");

        return elementMap;
    }

    // SDK Log API
    public static void SendGameLog(int logType, int categoryIdx, String title, HashMap map)
    {

        // Dropped silently while no session exists; the raw map is passed to the SDK unchanged on
        // the UI thread.
        if(ms_session == null)
            return;

        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                com.zalvovan.Log.sendGameLog(logType, categoryIdx, title, map);
            }
        });

    }

    /**
     * Only triggers the fetch; the elements reach native code later through OnCommonLogElements.
     */
    public static void GetCommonLog()
    {

        if(ms_session == null)
            return;

        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                _GetElements();
            }
        });
    }

    /**
     * Registered once in CreateSession so that each SDK update to the common log elements is
     * pushed to native code without native polling.
     */
    private static void _SetCommonLogEventListener()
    {
        CommonLog.setCommonLogEventListener(new CommonLog.CommonLogEventListener() {
            @Override
            public void onUpdated() {
                Log.d(TAG, "Updated Elements");
                _GetElements();
            }
        });
    }

    /**
     * Shared by sign-in, GetCommonLog and the update listener; every call sends a fresh elements
     * string through OnCommonLogElements.
     */
    public static void _GetElements()
    {
        CommonLog.getElements(new CommonLog.ElementListener() {
            @Override
            public void onGetElements(String elements) {
                Log.d(TAG, "elements: " + elements);
                OnCommonLogElements(elements);
            }
        });
    }


    /************************************************************************
     * Local Push Notification - Support simple notification
     ***********************************************************************/

    public static void SetLocalPushNotification(final int localPushType, int sec, String message)
    {
        // The payload is built on the calling thread with type 0, the given message and an empty
        // extras map; only the scheduling runs on the UI thread.
        HashMap extras = new HashMap<>();
        final PushNotificationPayload payload = new PushNotificationPayload();
        payload.setType(0);
        payload.setMessage(message);
        payload.setExtras(extras);

        final int _sec = sec;

        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The SDK returns its own notification ID, which is sent back together with the
                // caller's type so native code can match the two for a later cancel.
                int iZalvovanLocalPushID = LocalPushNotification.INSTANCE.setLocalNotification(ms_context, _sec, 1, payload);
                OnSetLocalPushNotification(localPushType, iZalvovanLocalPushID);
            }
        });
    }


    public static void CancelLocalPushNotification(final int localPushId)
    {
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancel success or failure is only logged; native code receives no callback.
                if (true == LocalPushNotification.INSTANCE.cancelLocalNotification(ms_context, localPushId)){
                    Log.e(TAG, "ZalvovanS.CancelLocalPushNotification, Success to Cancel LocalPush : " + localPushId);
                }else {
                    Log.e(TAG, "ZalvovanS.CancelLocalPushNotification, Failed to Cancel LocalPush : "+ localPushId);
                }
            }
        });
    }


    /************************************************************************
     * Initialize Facebook SDK
     ***********************************************************************/
    public static void InitializeFacebookSdk()
    {
        // The three flags are set before fullyInitialize so the SDK starts with auto
        // initialisation, automatic app event logging and advertiser ID collection already
        // enabled.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        FacebookSdk.fullyInitialize();
    }

}
