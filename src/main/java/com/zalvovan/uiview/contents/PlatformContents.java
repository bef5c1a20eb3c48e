/*
 * Turns a server URL constant into a full page address. onLoadUrl refuses when there is no game
 * token, then looks up the base address under urlKey. It appends the game's, player's and network
 * extension values, then the page's own values, as query parameters. Subclasses fill their own
 * values with put in their constructors, before the web view calls onLoadUrl.
 */
package com.zalvovan.uiview.contents;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.WebViewResult;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A page of the platform: the address of a server constant, with the signed-in player's values
 * and the page's own as its query.
 */
abstract class PlatformContents extends UrlContents {
    /**
     * onLoadUrl returns this as the error when the session has no game token, so
     * WebViewController.show reports FAILED with this code.
     */
    static final int RESULT_NOT_SIGNED_IN = -6500012;

    private final String urlKey;
    /**
     * The LinkedHashMap keeps put order in the query. Putting a key again replaces its value
     * without moving it.
     */
    private final Map<String, String> query = new LinkedHashMap<>();

    PlatformContents(String name, String urlKey) {
        // The url passed up is null because onLoadUrl is overridden here, so UrlContents never
        // reads it for these pages.
        super(name, null);
        this.urlKey = urlKey;
    }

    /** Adds a value of the page's own to the query. */
    void put(String key, String value) {
        query.put(key, value);
    }

    @Override
    public URLResult onLoadUrl(Context context) {
        SessionImpl session = SessionImpl.getInstance();
        if (TextUtils.isEmpty(session.getGameToken())) {
            return new URLResult(null, new WebViewResult(RESULT_NOT_SIGNED_IN, "Session is not signed in"));
        }
        String url = session.getUrl(urlKey);
        if (TextUtils.isEmpty(url)) {
            // With no error and no address, WebViewController.show fails with RESULT_URL_EMPTY.
            return new URLResult(null, null);
        }
        // An empty configured language falls back to the device locale's string, for example
        // en_US.
        String language = ConfigurationImpl.getInstance().getLanguage();
        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode())
                .appendQueryParameter("playerId", session.getPlayerID())
                .appendQueryParameter("gameToken", session.getGameToken())
                .appendQueryParameter("countryCode", session.getCountryCode())
                .appendQueryParameter("languageCode", TextUtils.isEmpty(language) ? Locale.getDefault().toString() : language);
        if (!TextUtils.isEmpty(session.getWorld())) {
            builder.appendQueryParameter("worldId", session.getWorld());
        }
        for (String key : NetworkExtensionCache.getInstance().keySet()) {
            builder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key));
        }
        for (Map.Entry<String, String> entry : query.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return new URLResult(builder.build().toString(), null);
    }
}
