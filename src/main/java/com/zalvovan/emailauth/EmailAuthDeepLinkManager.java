/*
 * Builds the deep-link URIs used by the email-auth flow and dispatches them. The in-app scheme is
 * "nm" plus the game code and the purchase scheme is "nmiap" plus the game code, so links are
 * specific to the running game. Callback and close URIs are built per kit name; the append helpers
 * add close or callback query parameters to an existing URI. startDeepLink routes a URI either
 * back into the app's own ActivityManager or out to the system, depending on whether its scheme
 * matches the in-app scheme. Every built URI is logged.
 */
package com.zalvovan.emailauth;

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

import java.util.Set;

public class EmailAuthDeepLinkManager {
    private static final String TAG = EmailAuthDeepLinkManager.class.getName();

    public static Uri getPurchaseUri(String trackingId, String productCode) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getIAPScheme()).authority("purchase");
        builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());

        builder.appendQueryParameter("productCode", productCode);

        builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        builder.appendQueryParameter("trackingId", trackingId);
        builder.appendQueryParameter("pMode", "WV");
        builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");

        // Each cached key/value pair becomes an extra query parameter, in the cache's key-set
        // iteration order.
        Set<String> keys = NetworkExtensionCache.getInstance().keySet();

        if( keys != null ){
            for(String key: keys){
                builder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key));
            }
        }

        String worldId = SessionImpl.getInstance().getWorld();
        if (!TextUtils.isEmpty(worldId)) {
            builder.appendQueryParameter("worldId", worldId);
        }

        Uri uri = builder.build();
        Log.i(TAG,uri.toString());
        return uri;
    }

    public static Uri getCallbackUri(String kitName) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme()).authority(kitName).path("callback");
        Uri uri = builder.build();
        Log.i(TAG,uri.toString());
        return uri;
    }

    public static Uri getCloseUri(String kitName) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme()).authority(kitName).path("close");
        Uri uri = builder.build();
        Log.i(TAG,uri.toString());
        return uri;
    }

    /**
     * Keeps the parsed URI's existing parts and adds close=emailauth after any query parameters
     * already present.
     */
    public static Uri appendClose(String uriString)
    {
        Uri.Builder uriBuilder = Uri.parse(uriString).buildUpon();
        uriBuilder.appendQueryParameter("close","emailauth");
        Uri uri = uriBuilder.build();
        Log.i(TAG,uri.toString());
        return uri;
    }

    /**
     * The callback URI is added as a single query value, so Uri.Builder percent-encodes its ":"
     * and "/" characters.
     */
    public static Uri appendCallback(String uriString, String callbackUriString) {
        Uri.Builder uriBuilder = Uri.parse(uriString).buildUpon();
        uriBuilder.appendQueryParameter("callback", callbackUriString);
        Uri uri = uriBuilder.build();
        Log.i(TAG,uri.toString());
        return uri;
    }

    public static void startDeepLink(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Required because the intent may be started from the application context rather than an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        // Links with the game's own scheme are handled in-app; others go to the system
        if (uri.getScheme().equals(EmailAuthDeepLinkManager.getScheme())) {
            ActivityManager.getInstance().onNewIntent(intent);
        } else {
            Context applicationContext = ActivityManager.getInstance().getApplicationContext();
            // A link with no app able to handle it is logged via the stack trace and otherwise
            // ignored, so the caller gets no error.
            try {
                applicationContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For game code "abc" this returns "nmabc"; startDeepLink compares against this exact string,
     * so case differences send a link to the system instead.
     */
    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getIAPScheme() {
        return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
    }
}
