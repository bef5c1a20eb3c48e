/*
 * Serves setting values by name. The values come from the XML resource, which is read once an
 * application context exists, and are merged on each call with the values set in code, which take
 * precedence. An empty value falls back to the getter's default.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.enngb.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the game's settings: res/xml/nmconfiguration.xml (one element per setting, its text the
 * value), read once a context is known, under what the game set in code.
 */
public class ConfigurationImpl {
    private static final String TAG = "ConfigurationImpl";
    private static final ConfigurationImpl instance = new ConfigurationImpl();

    private final Map<String, String> values = new HashMap<>();
    /**
     * Values set in code, such as through setZone; in values() they take precedence over the file.
     */
    private final Map<String, String> overrides = new HashMap<>();
    private boolean loaded = false;
    private Configuration.Language language = Configuration.Language.NONE;

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    private synchronized Map<String, String> values() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // loaded is set before parsing, so a file that fails to parse is not read again. Before a
        // context exists only the overrides are returned, and the file is read on a later call.
        if (!loaded && context != null) {
            loaded = true;
            try (XmlResourceParser parser = context.getResources().getXml(R.xml.nmconfiguration)) {
                String name = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // Stores each element's text under its tag name, so <zone>x</zone> gives
                        // zone = "x". END_TAG clears the name so that whitespace after an element
                        // is not stored.
                        name = parser.getName();
                    } else if (event == XmlPullParser.TEXT && name != null) {
                        values.put(name, parser.getText().trim());
                    } else if (event == XmlPullParser.END_TAG) {
                        name = null;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "nmconfiguration cannot be read: " + e);
            }
        }
        // Returns a fresh copy on every call, so later changes do not show in a copy a caller
        // already holds.
        Map<String, String> merged = new HashMap<>(values);
        merged.putAll(overrides);
        return merged;
    }

    public String getValue(String key, String defaultValue) {
        String value = values().get(key);
        // An empty value counts as missing, so after setZone("") getZone returns "real".
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public String getGameCode() {
        return getValue("gameCode", "");
    }

    public String getZone() {
        return getValue("zone", "real");
    }

    public synchronized void setZone(String zone) {
        overrides.put("zone", zone);
    }

    public String getMarket() {
        return getValue("market", "google");
    }

    public int getHttpTimeOutSec() {
        // A value that is not an integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(getValue("httpTimeOutSec", "30"));
    }

    public synchronized void setLanguage(Configuration.Language language) {
        this.language = language;
    }

    public synchronized Configuration.Language getLanguageType() {
        return language;
    }

    /** The language set through Configuration.setLanguage, as its code; empty when none is set. */
    public String getLanguage() {
        return getLanguageType().getCode();
    }
}
