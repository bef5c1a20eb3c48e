/*
 * Builds the deep-link URIs that pass purchase, terms-of-service and buy-limit results between
 * kits, and launches them. Most links use getScheme, "nm" plus the game code, with an authority
 * naming a kit or event target. Purchase links use the "nmiap" scheme and carry store, game,
 * player, tracking and world data. startDeepLink routes by scheme: the game's own scheme is
 * delivered in-process through ActivityManager.onNewIntent, and any other scheme is started as an
 * activity. Caller-supplied extra parameters are appended after the fixed ones, skipping certain
 * reserved keys.
 */
package com.zalvovan.uiview.tos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.TermsOfService;

import java.util.Map;
import java.util.Set;

public class TosDeepLinkManager {
    private static final String TAG = TosDeepLinkManager.class.getName();

    public static Uri getRewardedUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("purchase");
        builder.appendQueryParameter("resultCode", "0");

        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * Carries no query and, unlike the other builders, is not logged.
     */
    public static Uri getParentCanceledUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("coppa/resetsession");

        Uri uri = builder.build();
        return uri;
    }

    public static Uri getPurchaseUri(String trackingId, String productCode) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getIAPScheme());
        builder.authority("purchase");
        // Parameters keep this order, and appendQueryParameter percent-encodes each value.
        // callbackUri is a fixed authority-and-path string with no scheme.
        builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
        builder.appendQueryParameter("productCode", productCode);
        builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        builder.appendQueryParameter("trackingId", trackingId);
        builder.appendQueryParameter("pMode", "WV");
        builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");

        // Each network-extension cache entry is appended as-is after the fixed parameters. A key
        // already used above then appears twice in the query.
        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if (keys != null) {
            for (String key : keys) {
                String value = NetworkExtensionCache.getInstance().get(key);
                builder.appendQueryParameter(key, value);
            }
        }

        String worldId = SessionImpl.getInstance().getWorld();
        // worldId is added only when the session's world is non-empty.
        if (!TextUtils.isEmpty(worldId)) {
            builder.appendQueryParameter("worldId", worldId);
        }

        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }


    public static Uri getCallbackUri(String kitName) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority(kitName);
        builder.path("callback");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static Uri getCloseUri(String kitName) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority(kitName);
        builder.path("close");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static Uri appendClose(String uriString) {
        // Keeps the existing query and adds close=termsofservice at the end.
        Uri.Builder builder = Uri.parse(uriString).buildUpon();
        builder.appendQueryParameter("close", "termsofservice");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static Uri appendCallback(String uriString, String string) {
        Uri.Builder builder = Uri.parse(uriString).buildUpon();
        builder.appendQueryParameter("callback", string);
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * 구매 레벨 변경 결과 deep link Uri를 생성한다.
     * @param kitName 호출 대상 키트 이름
     * @param result 결과 값
     * @param extraParameters deep link query에 추가할 추가 파라미터
     * @return 생성한 deep link Uri
     */
    public static Uri getLimitLevelUri(String kitName, int result, Map<String, String> extraParameters) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(getScheme())
                .authority(kitName)
                .path("buylimit")
                .appendPath("level")
                .appendQueryParameter("result", String.valueOf(result));
        if (extraParameters != null && extraParameters.size() > 0) {
            Set<String> keys = extraParameters.keySet();
            for (String key : keys) {
                // Skips null or empty keys and any key equal to "host", ignoring case.
                if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("host")) {
                    String value = extraParameters.get(key);
                    builder.appendQueryParameter(key, value);
                }
            }
        }
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * 구매 제한 레벨 showResult callback deep link Uri 생성
     * @param kitName 호출 대상 키트 이름
     * @param viewState 화면 동작 상태 값
     * @param buyLimit buy limit level 값
     * @param extraParameters deep link query에 추가할 추가 파라미터
     * @return 생성된 deep link Uri
     */
    public static Uri getShowResultCallbackUri(String kitName, String viewState, String buyLimit, Map<String, String> extraParameters) {
        // location is the string form of TermsOfService.BUY_LIMIT. level is added whenever
        // buyLimit is non-null, so an empty string still produces "level=".
        Uri.Builder builder = new Uri.Builder()
                .scheme(getScheme())
                .authority(kitName)
                .path("showResult")
                .appendQueryParameter("location", String.valueOf(TermsOfService.BUY_LIMIT))
                .appendQueryParameter("viewState", viewState);

        if (buyLimit != null) {
            builder.appendQueryParameter("level", buyLimit);
        }

        if (extraParameters != null && extraParameters.size() > 0) {
            Set<String> keys = extraParameters.keySet();
            for (String key : keys) {
                // Here the skipped keys are location and showResult, not host. A viewState or
                // level key in extraParameters is therefore appended a second time.
                if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("location") && !key.equalsIgnoreCase("showResult")) {
                    String value = extraParameters.get(key);
                    builder.appendQueryParameter(key, value);
                }
            }
        }
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * 구매 제한 레벨 유저 정보 조회 callback deep link Uri 생성
     * @param kitName 호출 대상 키트 이름
     * @param result 결과 값
     * @param extraParameters deep link query에 추가할 추가 파라미터
     * @return 생성된 deep link Uri
     */
    public static Uri getIsShowUri(String kitName, boolean result, Map<String, String> extraParameters) {
        // Same shape as getLimitLevelUri, with the path buylimit/isshow and result as "true" or
        // "false".
        Uri.Builder builder = new Uri.Builder()
                .scheme(getScheme())
                .authority(kitName)
                .path("buylimit")
                .appendPath("isshow")
                .appendQueryParameter("result", String.valueOf(result));
        if (extraParameters != null && extraParameters.size() > 0) {
            Set<String> keys = extraParameters.keySet();
            for (String key : keys) {
                if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("host")) {
                    String value = extraParameters.get(key);
                    builder.appendQueryParameter(key, value);
                }
            }
        }
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static void startDeepLink(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        // URIs from the getScheme-based builders stay in-process. nmiap purchase URIs and external
        // schemes go through startActivity on the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (uri.getScheme().equals(getScheme())) {
            ActivityManager.getInstance().onNewIntent(intent);
        } else {
            Context context = ActivityManager.getInstance().getApplicationContext();
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                // When no activity handles the URI, only the stack trace is printed and the caller
                // gets no signal.
                exception.printStackTrace();
            }
        }
    }

    /**
     * "nm" followed by the configured game code, for example nmg1 for game code g1; getIAPScheme
     * uses the prefix "nmiap" instead.
     */
    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getIAPScheme() {
        return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
    }
}
