/*
 * Keeps session values as strings in one private shared-preferences file: city, country code,
 * client IP, player id, device key, and the server's constants for each service code, zone and
 * major version. Getters return "" for a missing value and setters store null as "", so callers
 * never get null. The constants are stored as raw text; loadConstants parses that text on each
 * call, and loadChecksum hashes the same text.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/** What the session keeps on the device: its keys, the player, the place and the server constants. */
public class SessionDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.Session";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        // A key never set reads as "".
        return prefs(context).getString(key, "");
    }

    private static void set(Context context, String key, String value) {
        // Storing null as "" means a cleared value cannot be told from one never set.
        prefs(context).edit().putString(key, value == null ? "" : value).apply();
    }

    public static String getCity(Context context) {
        return get(context, "City");
    }

    public static void setCity(Context context, String city) {
        set(context, "City", city);
    }

    public static String getCountryCode(Context context) {
        return get(context, "CountryCode");
    }

    public static void setCountryCode(Context context, String countryCode) {
        set(context, "CountryCode", countryCode);
    }

    public static String getClientIP(Context context) {
        return get(context, "ClientIP");
    }

    public static void setClientIP(Context context, String clientIP) {
        set(context, "ClientIP", clientIP);
    }

    public static String getPlayerID(Context context) {
        return get(context, "PlayerID");
    }

    public static void setPlayerID(Context context, String playerID) {
        set(context, "PlayerID", playerID);
    }

    public static String getDeviceKey(Context context) {
        return get(context, "DeviceKey");
    }

    public static void setDeviceKey(Context context, String deviceKey) {
        set(context, "DeviceKey", deviceKey);
    }

    private static String constantsKey(String serviceCode, String zone, String majorVersion) {
        // Service "S", zone "Z" and major version "1" give "Constants.S.Z.1", so each combination
        // has its own slot.
        return "Constants." + serviceCode + "." + zone + "." + majorVersion;
    }

    /** Keeps the server's "result" text (a JSON array of {key, value}) as it came. */
    public static void saveConstants(Context context, String serviceCode, String zone, String majorVersion, String rawResultJson) {
        set(context, constantsKey(serviceCode, zone, majorVersion), rawResultJson);
    }

    /** The saved constants, empty when none are saved. */
    public static Map<String, String> loadConstants(Context context, String serviceCode, String zone, String majorVersion) {
        Map<String, String> constants = new HashMap<>();
        // When nothing is saved, raw is "", and new JSONArray("") throws, which the catch turns
        // into an empty map.
        String raw = get(context, constantsKey(serviceCode, zone, majorVersion));
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // An entry without "key" throws; a missing "value" becomes "". A repeated key
                // keeps the later entry's value.
                constants.put(entry.getString("key"), entry.optString("value", ""));
            }
        } catch (JSONException e) {
            // Clearing drops the entries parsed before the bad one, so any unreadable entry
            // empties the whole result.
            constants.clear();
        }
        return constants;
    }

    /** The MD5 of the saved constants' text, empty when none are saved; the server compares it with its own. */
    public static String loadChecksum(Context context, String serviceCode, String zone, String majorVersion) {
        String raw = get(context, constantsKey(serviceCode, zone, majorVersion));
        // Empty text gives "" rather than the MD5 of an empty string, matching "no constants".
        return raw.isEmpty() ? "" : md5(raw);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // The 16-byte digest becomes a positive BigInteger, and %032x pads it to 32 hex
            // digits. A digest whose first byte is 0x00 would otherwise print only 30.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run; it
            // returns "", the same as no constants.
            return "";
        }
    }
}
