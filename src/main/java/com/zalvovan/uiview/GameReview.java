/*
 * Runs a single in-app review prompt from start to finish. Each show request first checks the
 * INTERNET permission, the session URLs and the game token, then asks the server for review
 * information. The reply is gated by the open flag, by the market URL, and by a per-player status
 * and count stored under the reply's version. If all checks pass, the ask dialog appears. From
 * there the flow leads either to the opinion web page or to an external activity, and it ends in
 * the reward dialog or the error dialog. Requests come from the static show methods or from the
 * "/show" deep link. All of them share the singleton's listener, dialog fields, reviewInfo and
 * pinId, so initializeRewardReview must set pinId before a reply is handled.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.gamereview.GameReviewDeepLinkManager;
import com.zalvovan.uiview.gamereview.GameReviewLog;
import com.zalvovan.uiview.gamereview.GameReviewNetwork;
import com.zalvovan.uiview.gamereview.OpinionContents;
import com.zalvovan.uiview.gamereview.ReviewUtil;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.util.Utils;

import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance serves both as an IUIView plugin (show, close and lifecycle hooks) and as an
 * IDeepLink handler. That is why the two entry routes share every field below.
 */
public class GameReview implements IUIView, IDeepLink {
    /**
     * Sent with each review-info request and compared with the stored value in isNewVersion, so
     * changing it triggers one new-version log on the next created session.
     */
    public static final String VERSION = "4.9.0.2.1";
    /**
     * Location id that the "/show" deep link must match. It starts at 0 and is overwritten by
     * setLocation. Being static, it belongs to the class rather than to the instance.
     */
    public static int GAME_REVIEW = 0;
    /**
     * onActivityResult reacts only to this request code; results arriving with any other code are
     * ignored here.
     */
    public static final int GAME_REVIEW_REQUEST_CODE = 40407;
    private static final String TAG = GameReview.class.getName();
    /**
     * Stays null until setViewConfiguration is called. Both show paths build a default
     * configuration in its place just before the ask dialog, so showOpinionDialog and
     * toWebViewConfig can read it without a null check.
     */
    private GameReviewViewConfiguration configuration;
    /**
     * Receives the events of the dialog currently on screen. showAskReviewDialog sets it, and it
     * is cleared when the reward or error dialog is dismissed, and in onDestroy.
     */
    private GameReviewEventListener listener;
    /**
     * Set only by showReview, never by the deep-link path. The "/callback" deep link sends CLOSED
     * through it, and it clears itself when CLOSED passes through.
     */
    private GameReviewEventListener savedListener;
    /**
     * Acts as the busy flag: while it is non-null, new requests fail. Its dismiss listener, or the
     * finishing-activity branch, sets it back to null.
     */
    private AskReviewDialog askReviewDialog;
    private ErrorReviewDialog errorDialog;
    private RewardReviewDialog rewardReviewDialog;
    /**
     * Base of the opinion page URL. Each show path copies it from the session key
     * "reviewConsultUrl" and rejects the request when it is empty.
     */
    private String reviewUrl;
    /**
     * Holds the callback parameter of the last deep-link show until a CLOSED event clears it;
     * getCallback reads it.
     */
    private String callbackKit;
    /**
     * Holds the last successful server reply, replaced on every request. The dialogs read it, and
     * its version keys the stored status and count.
     */
    private ReviewInformation reviewInfo;
    /**
     * Player id copied by initializeRewardReview. It keys the stored status and count, and it
     * fills several cookie and query fields for the opinion page.
     */
    private String pinId;

    /**
     * Runs once, when the holder class first builds the instance, so the version log appears a
     * single time per process.
     */
    private GameReview() {
        android.util.Log.i(TAG, "[Plug-in Version] GameReview : " + VERSION);
    }

    /**
     * The holder is initialised on the first getInstance call, and the JVM's class-initialisation
     * lock makes that creation happen once even under concurrent calls.
     */
    private static class GameReviewHolder {
        static final GameReview instance = new GameReview();
    }

    public static GameReview getInstance() {
        return GameReviewHolder.instance;
    }

    /**
     * Set view configuration.
     *
     * @param config Configuration
     */
    public static void setViewConfiguration(GameReviewViewConfiguration config) {
        // The new configuration takes effect the next time the ask dialog is built. Passing null
        // brings back the default builder configuration at that point.
        String parameters = "Parameters\nconfiguration : " + config;
        Log.APICalled("void GameReview.setViewConfiguration()", parameters);
        Log.d(TAG, parameters);
        getInstance().configuration = config;
    }

    @Override
    public void setLocation(int location, int screenOrientation) {
        // Only the location is kept, in the static field checked by the deep link;
        // screenOrientation is not stored.
        GAME_REVIEW = location;
    }

    /**
     * Shows the review view
     */
    public static void show(GameReviewEventListener listener) {
        // The activity comes from ActivityManager and may be null; showReview then reports FAILED
        // through the listener instead of throwing.
        Log.APICalled("void GameReview.show()", null);
        Activity activity = ActivityManager.getInstance().getActivity();
        getInstance().showReview(activity, listener);
    }

    @Override
    public void show(final int location, final UIView.UIViewListener listener) {
        // Maps each GameReviewState to the matching UIViewListener method. With a null listener
        // every event is dropped, and the location argument is not passed on.
        show(new GameReviewEventListener() {
            @Override
            public void onEvent(GameReviewState status) {
                if (listener == null) {
                    return;
                }
                switch (status) {
                    case OPENED:
                        listener.onOpened();
                        break;
                    case FAILED:
                        listener.onFailed();
                        break;
                    case CLOSED:
                        listener.onClosed();
                        break;
                    case REWARDED:
                        listener.onRewarded();
                        break;
                }
            }
        });
    }

    @Override
    public void close() {
        // Each dialog that exists is dismissed. Dismissing runs the dismiss listener installed
        // when that dialog was shown, and those listeners report to listener and clear their own
        // field.
        if (askReviewDialog != null) {
            askReviewDialog.dismiss();
        }
        if (rewardReviewDialog != null) {
            rewardReviewDialog.dismiss();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the same dialogs as close, then drops listener. Callbacks that read listener
        // after this point find null and report to nobody.
        if (askReviewDialog != null) {
            askReviewDialog.dismiss();
        }
        if (rewardReviewDialog != null) {
            rewardReviewDialog.dismiss();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        listener = null;
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onCreatedSession() {
        // isNewVersion both checks and stores the version, so the log is sent once for each plugin
        // version change and not on every session.
        boolean isNewVersion = isNewVersion(ActivityManager.getInstance().getApplicationContext());
        if (isNewVersion) {
            GameReviewLog.sendNewVersion("GameReview", VERSION,
                    ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onSignedSession() {
    }

    @Override
    public void onUpdatedSession(int status) {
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
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of RESULT_CANCELED with this request code counts as a completed review: the ask
        // dialog is closed if still showing, the reward dialog is posted, and REWARDED fires at
        // once. Any other result code shows the error dialog instead.
        if (requestCode == GAME_REVIEW_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "Comeback : review popup");
                if (askReviewDialog != null && askReviewDialog.isShowing()) {
                    askReviewDialog.dismiss();
                }
                showRewardReviewDialog();
                if (listener != null) {
                    listener.onEvent(GameReviewState.REWARDED);
                }
            } else {
                showErrorDialog();
            }
        }
    }

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public void onDeepLink(Uri uri) {
        // Failures on this path do not fire listener events; the user sees an alert dialog whose
        // message carries an error code. Without a current activity the method only logs a
        // warning.
        Log.d(TAG, "onDeepLink: " + uri);
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }
        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5610100");
            return;
        }
        // A null or empty path is rejected before the switch, so each case below works on a real
        // path string.
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5610101");
            return;
        }
        switch (path) {
            case "/show": {
                // The three query parameters may be absent. A missing location reaches parseInt as
                // null and throws NumberFormatException, which the catch below reports with the
                // same code as a location mismatch.
                String location = uri.getQueryParameter("location");
                final String callback = uri.getQueryParameter("callback");
                final String close = uri.getQueryParameter("close");
                Log.d(TAG, "/show location: " + location + ", callback: " + callback + ", close: " + close);
                try {
                    if (Integer.parseInt(location) != GAME_REVIEW) {
                        Log.w(TAG, "not defined location.");
                        showAlertDialog(activity, "-5611101");
                        return;
                    }

                    // Besides the permission check, this call sets the pinId field that the stored
                    // status and count lookups below rely on.
                    if (!initializeRewardReview(activity.getApplicationContext())) {
                        Log.w(TAG, "invalid configuration.");
                        showAlertDialog(activity, "-5611102");
                        return;
                    }

                    final SessionImpl session = SessionImpl.getInstance();
                    // The player id and game token are read now and captured by the request; an
                    // empty token ends the flow before any network call.
                    final String pinId = session.getPlayerID();
                    final String gameToken = session.getGameToken();
                    if (TextUtils.isEmpty(gameToken)) {
                        Log.w(TAG, "not authenticated.");
                        showAlertDialog(activity, "-5610001");
                        return;
                    }

                    // Both URLs are resolved before the request. reviewUrl is kept in the field
                    // because showOpinionDialog reads it later on the main thread.
                    String url = getReviewInfoUrl();
                    reviewUrl = session.getUrl("reviewConsultUrl");
                    if (TextUtils.isEmpty(reviewUrl)) {
                        Log.w(TAG, "reviewConsultUrl is null or empty.");
                        showAlertDialog(activity, "-5611002");
                        return;
                    }
                    // The request runs asynchronously. onReceive repeats the checks made by
                    // showReview, in the same order, but reports each failure through an alert
                    // instead of a listener.
                    GameReviewNetwork.requestGoodReview(url, pinId, gameToken, VERSION,
                            new HttpAsyncTask.HttpAsyncTaskListener() {
                                @Override
                                public void onReceive(Result result, String response) {
                                    if (result.isSuccess()) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            // Without an errorCode in the reply the default is -1,
                                            // which counts as failure and takes the else branch
                                            // showing the fetch-failure alert.
                                            int errorCode = jsonObject.optInt("errorCode", -1);

                                            if (errorCode == 0) {
                                                reviewInfo = new ReviewInformation(jsonObject);
                                                String currentMarket = Configuration.getMarket();
                                                if (currentMarket.equalsIgnoreCase("googleplay") ||
                                                        currentMarket.equalsIgnoreCase("google")) {
                                                    String packageName = reviewInfo.marketUrl.
                                                            replace("market://details?id=", "");
                                                    if (TextUtils.isEmpty(packageName)) {
                                                        Log.e(TAG, "Market url not supported" + reviewInfo.marketUrl + "\nPlease check your game config");
                                                        Log.w(TAG, "invalid reviewInfo configuration.");
                                                        showAlertDialog(activity, "-5611104");
                                                        return;
                                                    }
                                                }

                                                // Runs for every market, so an empty marketUrl from
                                                // an unsupported market is rejected here even if it
                                                // passed the check above.
                                                if (!Utils.isAvailableIntent(activity.getApplicationContext(), reviewInfo.marketUrl)) {
                                                    Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
                                                    Log.w(TAG, "invalid reviewInfo configuration.");
                                                    showAlertDialog(activity, "-5611104");
                                                    return;
                                                }
                                                // Both keys are optional. A missing accessCount
                                                // means only the first request shows, and a missing
                                                // open flag closes the prompt.
                                                int accessCount = jsonObject.optInt("accessCount", 0);
                                                boolean isOpened = jsonObject.optBoolean("open", false);

                                                if (!isOpened) {
                                                    Log.w(TAG, "Not Opend : Please check your game config");
                                                    Log.w(TAG, "invalid reviewInfo configuration.");
                                                    showAlertDialog(activity, "-5611104");
                                                    return;
                                                } else {
                                                    // Stored status 2 means the user declined and 3
                                                    // means the user was rewarded. Both are keyed by
                                                    // reviewInfo.version, so a reply with a new version
                                                    // starts over from a fresh status.
                                                    int status = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), GameReview.this.pinId, reviewInfo.version);

                                                    if (status == 2) {
                                                        Log.d(TAG, "User clicked \"Do not show review\"");
                                                        showAlertDialog(activity, "-5611105");
                                                        return;
                                                    } else if (status == 3) {
                                                        Log.d(TAG, "User already rewarded");
                                                        showAlertDialog(activity, "-5611106");
                                                        return;
                                                    }

                                                    // The count grows by one on each qualifying request:
                                                    // showAskReviewDialog saves count+1 when it shows,
                                                    // and the else branch below saves count+1 when it
                                                    // skips.
                                                    final int askReviewOpenCount = GameReviewDataManager.loadReviewCount(activity.getApplicationContext(), GameReview.this.pinId, reviewInfo.version);
                                                    // A stored count of 0 always shows the dialog; after
                                                    // that it shows only when the count is a multiple of
                                                    // the server's accessCount. Example: accessCount 3
                                                    // shows at counts 0, 3, 6 and skips 1, 2, 4, 5. An
                                                    // accessCount of 0 (or none) has no multiple but 0,
                                                    // so it shows only at count 0.
                                                    if (askReviewOpenCount == 0 || (accessCount != 0 && askReviewOpenCount % accessCount == 0)) {
                                                        // The dialog is shown from the bitmap callback
                                                        // whatever errorCode it reports, using whatever
                                                        // bitmap it delivers.
                                                        GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                                                            @Override
                                                            public void onGet(int errorCode, final Bitmap bitmap) {
                                                                reviewInfo.bgImgBitmap = bitmap;

                                                                // callbackKit is set only once the dialog is about
                                                                // to be shown. The close deep link, when given, is
                                                                // started before the dialog appears.
                                                                callbackKit = callback;
                                                                if (!TextUtils.isEmpty(close)) {
                                                                    Log.d(TAG, "start close deeplink.");
                                                                    GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getCloseUri(close));
                                                                }

                                                                if (GameReview.this.configuration == null) {
                                                                    configuration = new GameReviewViewConfiguration.Builder().build();
                                                                }
                                                                // This listener forwards outcomes as deep links and
                                                                // is not kept in savedListener, so a later
                                                                // "/callback" deep link does not reach it.
                                                                showAskReviewDialog(activity, askReviewOpenCount, configuration, new GameReviewEventListener() {
                                                                    @Override
                                                                    public void onEvent(GameReviewState status) {
                                                                        switch (status) {
                                                                            case OPENED: {
                                                                                Log.d(TAG, "onDeepLink GameReview Opened");
                                                                            }
                                                                            break;
                                                                            case FAILED: {
                                                                                Log.d(TAG, "onDeepLink GameReview Failed");
                                                                            }
                                                                            break;
                                                                            case CLOSED: {
                                                                                Log.d(TAG, "onDeepLink GameReview Closed");
                                                                                // The callback deep link starts only on CLOSED and
                                                                                // only when a callback parameter was given;
                                                                                // callbackKit is cleared in either case.
                                                                                if (!TextUtils.isEmpty(callback)) {
                                                                                    Log.d(TAG, "start callback deeplink.");
                                                                                    GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getCallbackUri(callback));
                                                                                }
                                                                                callbackKit = null;
                                                                            }
                                                                            break;
                                                                            case REWARDED: {
                                                                                Log.d(TAG, "onDeepLink GameReview Rewarded");
                                                                                GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getRewardedUri());
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    } else {
                                                        // A skipped request still raises the count. For
                                                        // example, with accessCount 3, a count of 1 is saved
                                                        // as 2 and a count of 2 as 3, and the request after
                                                        // that shows the dialog.
                                                        GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), GameReview.this.pinId, reviewInfo.version, askReviewOpenCount + 1);
                                                        Log.d(TAG, "Server Access Count : " + accessCount + " review open Count : " + askReviewOpenCount);
                                                        Log.w(TAG, "Skipped because of access count");
                                                        showAlertDialog(activity, "-5611107");
                                                    }
                                                }
                                            } else {
                                                // A non-zero errorCode, including the -1 default,
                                                // counts as a failed fetch.
                                                Log.w(TAG, "Fail to get reviewInfo data");
                                                showAlertDialog(activity, "-5611103");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.w(TAG, "Fail to get reviewInfo data");
                                            showAlertDialog(activity, "-5611103");
                                        }
                                    } else {
                                        Log.w(TAG, "Fail to get reviewInfo data");
                                        showAlertDialog(activity, "-5611103");
                                    }
                                }
                            });
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    Log.w(TAG, "wrong location.");
                    showAlertDialog(activity, "-5611101");
                }
            }
            break;
            // Forwards the closeId parameter, which may be null, to WebViewBroadcast, with null as
            // the first argument.
            case "/close": {
                String id = uri.getQueryParameter("closeId");
                WebViewBroadcast.requestClose(null, id);
            }
            break;
            // Works only after showReview has stored a listener. The wrapper then clears
            // savedListener and callbackKit before forwarding CLOSED.
            case "/callback": {
                if (savedListener != null) {
                    savedListener.onEvent(GameReviewState.CLOSED);
                }
            }
            break;
            // Any path other than /show, /close or /callback gets the undefined-path alert.
            default:
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5610102");
                break;
        }
    }

    /**
     * The message is the localized title string with the error code appended in brackets. If a
     * string resource cannot be found, the exception is caught and no dialog is shown. The dialog
     * is also skipped when the activity is finishing.
     */
    private void showAlertDialog(Activity activity, String errorCode) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_unexpected_error"));
            String buttonText = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_confirm"));
            title += " [" + errorCode + "]";
            builder.setMessage(title);
            builder.setPositiveButton(buttonText, null);
            if (!activity.isFinishing()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored version is overwritten as soon as it differs, so only the first call after a
     * version change returns true and later calls return false.
     */
    boolean isNewVersion(Context context) {
        if (!GameReviewDataManager.getVersion(context).equals(VERSION)) {
            GameReviewDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    /**
     * Checks run in this order: busy dialog, null activity, permission, consult URL, token, then
     * the server reply. Each failure fires FAILED once and stops. Unlike the deep-link path, the
     * consult URL is checked before the token.
     */
    private void showReview(final Activity activity, final GameReviewEventListener uiViewListener) {
        if (askReviewDialog != null) {
            Log.w(TAG, "Dialog already showing");
            if (uiViewListener != null) {
                uiViewListener.onEvent(GameReviewState.FAILED);
            }
            return;
        }
        if (activity == null) {
            Log.e(TAG, "Show review failed - Activity is null");
            if (uiViewListener != null) {
                uiViewListener.onEvent(GameReviewState.FAILED);
            }
            return;
        }


        if (!initializeRewardReview(activity.getApplicationContext())) {
            if (uiViewListener != null) {
                uiViewListener.onEvent(GameReviewState.FAILED);
            }
            return;
        }
        final SessionImpl session = SessionImpl.getInstance();
        String url = getReviewInfoUrl();
        reviewUrl = session.getUrl("reviewConsultUrl");
        if (TextUtils.isEmpty(reviewUrl)) {
            Log.e(TAG, "reviewConsultUrl is null or empty.");
            if (uiViewListener != null) {
                uiViewListener.onEvent(GameReviewState.FAILED);
            }
            return;
        }
        String pinId = session.getPlayerID();
        String token = session.getGameToken();
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "gameToken is null");
            Log.w(TAG, "not authenticated.");
            if (uiViewListener != null) {
                uiViewListener.onEvent(GameReviewState.FAILED);
            }
            return;
        }

        // onReceive gets the same reply fields as the deep-link path. Every rejection in it sends
        // FAILED to uiViewListener rather than showing an alert.
        GameReviewNetwork.requestGoodReview(url, pinId, token, VERSION, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Context context = activity.getApplicationContext();
                if (result.isSuccess()) {
                    JSONObject jsonObject;
                    // A reply that cannot be parsed fires FAILED and returns before any state
                    // changes.
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        if (uiViewListener != null) {
                            uiViewListener.onEvent(GameReviewState.FAILED);
                        }

                        return;
                    }

                    // The errorCode default of -1 makes a reply without that key fail.
                    // errorMessage is used only in the log line below.
                    int errorCode = jsonObject.optInt("errorCode", -1);
                    String errorMessage = jsonObject.optString("errorMessage", "");

                    if (errorCode == 0) {
                        // Replaced even when a later check rejects the reply, so reviewInfo always
                        // holds the last successful reply.
                        reviewInfo = new ReviewInformation(jsonObject);

                        String currentMarket = Configuration.getMarket();
                        if (currentMarket.equalsIgnoreCase("googleplay") ||
                                currentMarket.equalsIgnoreCase("google")) {
                            String packageName = reviewInfo.marketUrl.replace("market://details?id=", "");
                            if (TextUtils.isEmpty(packageName)) {
                                Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
                                if (uiViewListener != null) {
                                    uiViewListener.onEvent(GameReviewState.FAILED);
                                }
                                return;
                            }
                        }

                        // Checked for every market, so an empty marketUrl, which getMarketUrl
                        // returns for unsupported markets, also ends in FAILED.
                        if (!Utils.isAvailableIntent(context, reviewInfo.marketUrl)) {
                            Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
                            if (uiViewListener != null) {
                                uiViewListener.onEvent(GameReviewState.FAILED);
                            }
                            return;
                        }

                        int accessCount = jsonObject.optInt("accessCount", 0);
                        boolean isOpened = jsonObject.optBoolean("open", false);

                        // The server's open flag defaults to false, so a reply without it fails
                        // with no stored count being touched.
                        if (!isOpened) {
                            Log.w(TAG, "Not Opend : Please check your game config");
                            if (uiViewListener != null) {
                                uiViewListener.onEvent(GameReviewState.FAILED);
                            }
                            return;
                        } else {
                            // Status 2 (declined) and status 3 (rewarded) both give FAILED, so the
                            // prompt stays off for this player until the reply's version changes.
                            int status = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), GameReview.this.pinId, reviewInfo.version);

                            if (status == 2) {
                                Log.d(TAG, "User clicked \"Do not show review\"");
                                if (uiViewListener != null) {
                                    uiViewListener.onEvent(GameReviewState.FAILED);
                                }
                                return;
                            } else if (status == 3) {
                                Log.d(TAG, "User already rewarded");
                                if (uiViewListener != null) {
                                    uiViewListener.onEvent(GameReviewState.FAILED);
                                }
                                return;
                            }

                            final int askReviewOpenCount = GameReviewDataManager.loadReviewCount(context, GameReview.this.pinId, reviewInfo.version);
                            // Same gating as the deep-link path: count 0 always shows, otherwise
                            // only multiples of accessCount. Example: accessCount 2 shows at 0, 2,
                            // 4. An accessCount of 0 (or none) has no multiple but 0, so it shows
                            // only at count 0.
                            if (askReviewOpenCount == 0 || (accessCount != 0 && askReviewOpenCount % accessCount == 0)) {
                                GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                                    @Override
                                    public void onGet(int errorCode, final Bitmap bitmap) {
                                        reviewInfo.bgImgBitmap = bitmap;

                                        // On CLOSED, the wrapper clears savedListener and
                                        // callbackKit before forwarding, so the caller sees CLOSED
                                        // only after the shared state is reset. Other states are
                                        // passed through unchanged.
                                        GameReviewEventListener eventListener = new GameReviewEventListener() {
                                            @Override
                                            public void onEvent(GameReviewState status) {
                                                if (status == GameReviewState.CLOSED) {
                                                    savedListener = null;
                                                    callbackKit = null;
                                                }

                                                if (uiViewListener == null) {
                                                    return;
                                                }
                                                uiViewListener.onEvent(status);
                                            }
                                        };
                                        // Stored here so the "/callback" deep link can close this
                                        // flow while the dialog is up.
                                        savedListener = eventListener;

                                        if (GameReview.this.configuration == null) {
                                            configuration = new GameReviewViewConfiguration.Builder().build();
                                        }
                                        showAskReviewDialog(activity, askReviewOpenCount, configuration, eventListener);
                                    }
                                });
                            } else {
                                // Same skip bookkeeping as the deep-link path: the count moves one
                                // step toward the next multiple of accessCount, and the caller
                                // gets FAILED.
                                GameReviewDataManager.saveReviewCount(context, GameReview.this.pinId, reviewInfo.version, askReviewOpenCount + 1);
                                Log.d(TAG, "Server Access Count : " + accessCount + " review open Count : " + askReviewOpenCount);
                                if (uiViewListener != null) {
                                    uiViewListener.onEvent(GameReviewState.FAILED);
                                }
                                return;
                            }
                        }
                    } else {
                        // Error code and server message are logged together; the caller only
                        // receives FAILED.
                        Log.e(TAG, "CustomerSupport error code : " + errorCode + ", server error message : " + errorMessage);
                        if (uiViewListener != null) {
                            uiViewListener.onEvent(GameReviewState.FAILED);
                        }
                        return;
                    }
                } else {
                    if (uiViewListener != null) {
                        uiViewListener.onEvent(GameReviewState.FAILED);
                    }
                    return;
                }
            }
        });
    }

    /**
     * Returns false only when the INTERNET permission is missing. On success its one side effect
     * is refreshing pinId from the session.
     */
    private boolean initializeRewardReview(Context context) {
        if (!Utils.checkPermission(context, "android.permission.INTERNET")) {
            Log.e(TAG, "Permission Denied\n" +
                    "Please Check AndroidManifest\n" +
                    "<uses-permission android:name=\"android.permission.INTERNET\"/>\n");
            return false;
        }
        SessionImpl session = SessionImpl.getInstance();
        pinId = session.getPlayerID();
        return true;
    }

    private void showAskReviewDialog(final Activity activity, final int askReviewOpenCount,
                                     final GameReviewViewConfiguration configuration, final GameReviewEventListener uiViewListener) {
        // Called from network callbacks, so the work is posted to the main looper, where Android
        // dialogs must be created and shown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked again here because several requests can pass the earlier checks before
                // any of them posts. The deep-link path has no earlier check, so this is its only
                // guard.
                if (askReviewDialog != null) {
                    Log.w(TAG, "Dialog already showing");
                    if (uiViewListener != null) {
                        uiViewListener.onEvent(GameReviewState.FAILED);
                    }
                    return;
                }
                // Replaces any earlier listener, so every later event from this flow goes to the
                // listener of the dialog shown last: CLOSED, REWARDED, and the events of the
                // reward and error dialogs.
                listener = uiViewListener;
                askReviewDialog = new AskReviewDialog(activity, android.R.style.Theme_Material_NoActionBar, configuration);
                askReviewDialog.setReviewInformation(reviewInfo);
                askReviewDialog.setPinId(pinId);

                DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The flags from the dialog decide the outcome. Later and back both report
                        // CLOSED, review opens the opinion page, and market reports nothing and
                        // leaves listener set.
                        if (askReviewDialog.getIsUserClickLater()) {
                            Log.i(TAG, "User clicked later button");
                            if (listener != null) {
                                listener.onEvent(GameReviewState.CLOSED);
                            }
                        } else if (askReviewDialog.getIsUserClickReview()) {
                            Log.i(TAG, "User clicked Review button");
                            showOpinionDialog();
                        } else if (askReviewDialog.getIsUserClickMarket()) {
                            Log.i(TAG, "User clicked market button");
                        } else {
                            Log.i(TAG, "User clicked backpressed button");
                            if (listener != null) {
                                listener.onEvent(GameReviewState.CLOSED);
                            }
                        }
                        // Runs after every branch, freeing the busy flag. showOpinionDialog only
                        // posts its work, so it is unaffected.
                        askReviewDialog = null;
                    }
                };

                // With a finishing activity no window can be added, so the field is reset at once
                // and the caller gets FAILED instead of OPENED.
                if (!activity.isFinishing()) {
                    askReviewDialog.setOnDismissListener(onDismiss);
                    // The window is attached without taking focus and becomes focusable right
                    // after show; the reward and error dialogs use the same sequence.
                    askReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    askReviewDialog.show();
                    askReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    GameReviewLog.showReviewView();
                    // The count is saved only when the dialog is actually shown. For example, a
                    // stored 0 becomes 1, so with accessCount 2 the next request is skipped and
                    // the one after it shows.
                    GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), pinId, reviewInfo.version, askReviewOpenCount + 1);
                    if (listener != null) {
                        // OPENED fires only after show returns and the count has been saved.
                        listener.onEvent(GameReviewState.OPENED);
                    }
                } else {
                    askReviewDialog = null;
                    if (listener != null) {
                        listener.onEvent(GameReviewState.FAILED);
                    }
                }
            }
        });
    }

    private void showOpinionDialog() {
        // Runs on the main looper, reading the current activity, reviewUrl, configuration and
        // reviewInfo at run time rather than when posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = ActivityManager.getInstance().getActivity();
                final String gameCode = Configuration.getGameCode();
                // The reply page lives under the consult base URL, for example base + "/game/" +
                // gameCode + "/reply", before the query string is added.
                String url = reviewUrl + "/game/" + gameCode + "/reply";
                Log.d(TAG, "review url " + url);

                // Cookies are set on the bare URL before the query string is appended, so they
                // match the page that the WebView loads.
                setCookie(activity, url);

                url = getConsultUrl(activity.getApplicationContext(), url);

                // configuration is non-null here because both show paths fill it in before the ask
                // dialog that leads here.
                WebView.contents(new OpinionContents(url, configuration.isUseDetailTitleBar()))
                        .config(toWebViewConfig(configuration))
                        .listener(new OnWebViewEventListener() {
                            @Override
                            public void onEvent(WebViewState state, WebViewResult result) {
                                switch (state) {
                                    case OPENED:
                                        break;
                                    case FAILED:
                                        break;
                                    case CLOSED:
                                        // A result code of 1 from the opinion page counts as a
                                        // finished review and leads to the reward dialog and
                                        // REWARDED, as the market path; any other code counts
                                        // as an abandoned one.
                                        if (result.getResultCode() == 1) {
                                            Log.i(TAG, "Finished Review");
                                            showRewardReviewDialog();
                                            if (listener != null) {
                                                listener.onEvent(GameReviewState.REWARDED);
                                            }
                                        } else {
                                            if (listener != null) {
                                                listener.onEvent(GameReviewState.CLOSED);
                                            }
                                            // Raise the stored status by one, up to 2 ("do not show review")
                                            int status = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);
                                            // A status of 0 becomes 1 after the first abandoned
                                            // page, and 1 becomes 2 after the second. From then on
                                            // both show paths refuse with "do not show review"
                                            // until the version changes.
                                            if (status < 2) {
                                                GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, status + 1);
                                            }
                                        }
                                        break;
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Copies the flags one to one into the web view's builder. getControllerBarConfiguration must
     * return a non-null object, or this method throws.
     */
    private WebViewConfig toWebViewConfig(GameReviewViewConfiguration configuration) {
        GameReviewViewConfiguration.ControllerBarConfiguration bConfig = configuration.getControllerBarConfiguration();

        WebViewConfig.ControllerBarConfig controllerBarConfig = new WebViewConfig.ControllerBarConfig().useBack(bConfig.isUseBack())
                .useForward(bConfig.isUseForward())
                .useRefresh(bConfig.isUseRefresh())
                .useBrowser(bConfig.isUseBrowser())
                .useShare(bConfig.isUseShare())
                ;
        return new WebViewConfig().useTitleBar(configuration.isUseTitleBar())
                .useDim(configuration.isUseDim())
                .strokeColor(configuration.getStrokeColor())
                .useProgressBar(configuration.isUseProgressBar())
                .useControllerBar(configuration.isUseControllerBar())
                .controllerBarConfig(controllerBarConfig)
                ;
    }

    /**
     * The activity is read on the calling thread but used inside the posted runnable. If that
     * activity is finishing, nothing is shown and the status stays unchanged.
     */
    private void showRewardReviewDialog() {
        final Activity activity = ActivityManager.getInstance().getActivity();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.i(TAG, "User clicked : rewardReView Button");
                        // Status 3 is stored on any dismissal of this dialog, so later requests
                        // for the same version get the "already rewarded" result.
                        GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, 3);
                        if (listener != null) {
                            listener.onEvent(GameReviewState.CLOSED);
                        }
                        // CLOSED is the last event of the flow: listener is dropped after it, so
                        // later callbacks have no one to notify.
                        listener = null;
                        rewardReviewDialog = null;
                    }
                };
                if (!activity.isFinishing()) {
                    rewardReviewDialog = new RewardReviewDialog(activity, android.R.style.Theme_Material_NoActionBar, reviewInfo);
                    rewardReviewDialog.setOnDismissListener(onDismiss);
                    rewardReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    rewardReviewDialog.show();
                    rewardReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        });
    }

    /**
     * Shows the failure notice after a non-cancelled activity result. It leaves the stored status
     * alone, so the prompt can come back on a later request.
     */
    private void showErrorDialog() {
        final Activity activity = ActivityManager.getInstance().getActivity();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d(TAG, "User clicked : error reward confirm Button");
                        if (listener != null) {
                            listener.onEvent(GameReviewState.CLOSED);
                        }
                        listener = null;
                        errorDialog = null;
                    }
                };
                if (!activity.isFinishing()) {
                    errorDialog = new ErrorReviewDialog(activity, android.R.style.Theme_Material_NoActionBar);
                    // Not cancelable, so the back key and outside touches cannot close it; only
                    // the dialog's own dismissal reaches the listener.
                    errorDialog.setCancelable(false);
                    errorDialog.setOnDismissListener(onDismiss);
                    errorDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    errorDialog.show();
                    errorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    // The failure log is sent only when the dialog is actually shown.
                    GameReviewLog.rewardFail();
                }
            }
        });
    }

    /**
     * Builds name=value pairs joined by ";" for the opinion page. pinId is used as the value of
     * pinId, nickName and userId alike.
     */
    private void setCookie(final Context context, final String url) {
        final String device = Build.MODEL;
        final String lcLocale = Locale.getDefault().toString();
        final String gameVersion = Utils.getAppVersion(context);
        final String gameCode = Configuration.getGameCode();
        final String cookies = "pinId=" + pinId +
                ";device=" + device +
                ";osType=ANDROID" +
                ";gameVersion=" + gameVersion +
                ";nickName=" + pinId +
                ";nickNameOpenFlag=1" +
                ";gameCode=" + gameCode +
                ";userId=" + pinId +
                ";NS_Lang=" + lcLocale;

        final String[] cookieArr = cookies.split(";");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // getCookie returns the cookies already stored for this URL as one "a=1; b=2" string, or
        // null when there are none.
        final String beforeCookies = cookieManager.getCookie(url);

        if (beforeCookies != null) {
            String[] cookie = beforeCookies.split(";");
            // Each existing cookie is expired, by giving it a past date.
            for (int i = 0; i < cookie.length; i++) {
                // Only the part before "=" is kept as the cookie name, with spaces trimmed, and an
                // empty value is written with the past expiry.
                String[] beforCookie = cookie[i].split("=");
                if (beforCookie.length > 0) {
                    String buf = beforCookie[0].trim() + "=" + ";" + "expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                    cookieManager.setCookie(url, buf);
                }
            }
        }
        // The new cookies are set after the old ones have expired, so a cookie with the same name
        // ends up holding the new value.
        for (String apply : cookieArr) {
            cookieManager.setCookie(url, apply);
        }
        // Flushing writes the changed cookies to storage before the WebView loads the page.
        CookieManager.getInstance().flush();
    }

    /**
     * The session may give the path under "reviewInfoPath"; otherwise the default path is used.
     * The path is joined to the gateway URL with "/", so a path beginning with "/" produces a
     * doubled slash, and the joined string is then passed to normalizeUrl.
     */
    private String getReviewInfoUrl() {
        final SessionImpl session = SessionImpl.getInstance();
        String url = session.getUrl("reviewInfoPath");
        if (TextUtils.isEmpty(url)) {
            url = "/review/v2/goodReview";
        }
        url = ReviewUtil.INSTANCE.getGatewayUrl() + "/" + url;
        return ReviewUtil.INSTANCE.normalizeUrl(url);
    }

    /**
     * Appends the fixed query parameters, then the cached extension pairs. The language comes from
     * the configuration and falls back to the default locale string when empty.
     */
    private String getConsultUrl(Context context, String url) {
        final SessionImpl session = SessionImpl.getInstance();
        final String pinId = this.pinId;

        String language = ConfigurationImpl.getInstance().getLanguage();
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().toString();
        }

        // Either an empty string or JSON-like text built from the channel ids; it is URI-encoded
        // below like the other values.
        final String channelUserId = getChannelUserIDList();
        String builder =
                url
                        + "?gameCode=" + Uri.encode(Configuration.getGameCode())
                        + "&consultType=" + Uri.encode("SDTY0003")
                        + "&consultUserPinId=" + Uri.encode(pinId)
                        + "&pinId=" + Uri.encode(pinId)
                        + "&nickName=" + Uri.encode(pinId)
                        + "&userId=" + Uri.encode(pinId)
                        + "&partnerCode=" + Uri.encode("zalvovan")
                        + "&osType=" + Uri.encode("DVTY0001")
                        + "&osVersion=" + Uri.encode(android.os.Build.VERSION.RELEASE)
                        + "&gameVersion=" + Uri.encode(Utils.getAppVersion(context))
                        + "&lcCountry=" + Uri.encode(session.getCountryCode())
                        + "&lcLocale=" + Uri.encode(language)
                        + "&device=" + Uri.encode(android.os.Build.MODEL)
                        + "&channelUserId=" + Uri.encode(channelUserId)
                        + "&nickNameOpenFlag=1"
                        + "&store=" + Uri.encode(Configuration.getMarket())
                        + "&sdkVer=" + Uri.encode(Configuration.getSDKVersion())
                        + "&nmlocalizedlevel=" + Uri.encode(Configuration.getLocalizedLevel())
                ;

        // Extension pairs follow the fixed parameters; values are encoded with Uri.encode while
        // keys are used as they stand.
        Set<String> extension = NetworkExtensionCache.getInstance().keySet();
        if (extension != null) {
            for (String key : extension) {
                String value = NetworkExtensionCache.getInstance().get(key);
                builder += "&" + key + "=" + Uri.encode(value);
            }
        }

        return builder;
    }

    /**
     * Builds object text from the channel keys whose ids are not empty. For example, a→"1", b→""
     * and c→"3" give {"a":"1","c":"3"}: the first pair opens with {", b is skipped, c is joined
     * with ",", and "} closes the text. With no usable id the result is "".
     */
    private String getChannelUserIDList() {
        StringBuilder channelSb = new StringBuilder();
        Set<String> channelSet = ChannelManager.getInstance().getChannelKeys();
        if (channelSet != null) {
            for (String key : channelSet) {
                String channelUserID = ChannelManager.getInstance().getChannelID(key);
                if (TextUtils.isEmpty(channelUserID)) {
                    continue;
                }
                if (channelSb.length() == 0) {
                    channelSb.append("{\"");
                } else {
                    channelSb.append("\",\"");
                }
                channelSb.append(key);
                channelSb.append("\":\"");
                channelSb.append(channelUserID);
            }
        }
        if (channelSb.length() != 0) {
            channelSb.append("\"}");
        }
        return channelSb.toString();
    }

    /**
     * Returns the callback of the last deep-link show until a CLOSED event clears it, and null
     * before any deep-link show.
     */
    public String getCallback() {
        return callbackKit;
    }

    /**
     * Public, mutable holder for one server reply. Text fields default to "", version defaults to
     * 0, and bgImgBitmap stays null until the bitmap callback fills it.
     */
    public static class ReviewInformation {
        public String title;
        public String description;
        public String buttonMarket;
        public String buttonOpinion;
        public String buttonLater1;
        public String buttonLater2;
        public String rewardTitle;
        public String rewardDesc;
        public String buttonClose;
        public String marketUrl;
        public String bgImgUrl;
        public Bitmap bgImgBitmap;
        public String locale;
        public long version;

        public ReviewInformation(JSONObject obj) {
            title = obj.optString("title", "");
            description = obj.optString("description", "");
            buttonMarket = obj.optString("buttonMarket", "");
            buttonOpinion = obj.optString("buttonOpinion", "");
            buttonLater1 = obj.optString("buttonLater1", "");
            buttonLater2 = obj.optString("buttonLater2", "");
            rewardTitle = obj.optString("rewardTitle", "");
            rewardDesc = obj.optString("rewardDesc", "");
            buttonClose = obj.optString("buttonClose", "");
            // optJSONObject gives null when "marketUrl" is missing or not an object; getMarketUrl
            // then gives "", which the show paths reject.
            marketUrl = getMarketUrl(obj.optJSONObject("marketUrl"));
            bgImgUrl = obj.optString("bgImgUrl", "");
            // The version keys the stored status and count. A reply without it uses 0, so all such
            // replies share one status and count.
            version = obj.optLong("version", 0);
            locale = obj.optString("locale", "");
        }

        private String getMarketUrl(JSONObject obj) {
            String returnStr = "";
            String currentMarket = Configuration.getMarket();
            if (obj != null && !TextUtils.isEmpty(currentMarket)) {
                if (currentMarket.equalsIgnoreCase("googleplay") ||
                        currentMarket.equalsIgnoreCase("google")) {
                    returnStr = obj.optString("googlePackage");
                    if (!returnStr.contains("market://details?id=")) {
                        returnStr = "market://details?id=" + returnStr;
                    }
                } else if (currentMarket.equalsIgnoreCase("onestore") ||
                        currentMarket.equalsIgnoreCase("tStore")) {
                    returnStr = obj.optString("tStorePackage");
                } else {
                    Log.i(TAG, "Market not supported : " + currentMarket);
                }
            }

            return returnStr;
        }
    }
}
