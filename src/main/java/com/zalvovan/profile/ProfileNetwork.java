/*
 * Builds requests for a remote profile service and hands each one to an HttpAsyncTask, which
 * reports the response to the caller's listener. Each request method takes a base URL and a small
 * holder of package-private fields. It copies those fields into a JSON body, or into a string map
 * for getTag, sets JSON Accept and Content-Type headers and executes the task. Optional
 * identifiers are sent only when non-empty. setTag and getTag use baseUrl exactly as given, while
 * the other methods append a fixed path to it.
 */
package com.zalvovan.profile;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNetwork {
    private static final String TAG = ProfileNetwork.class.getCanonicalName();


    /**
     * Shared by setTag and getTag; getTag reads only appCode, playerId and characterId. The fields
     * are package-private, so only code in this package can fill them.
     */
    public static class TagDetails {
        String appCode;
        String tagCode;
        String gameToken;
        String playerId;
        String characterId;
        String joinedCountryCode;
    }

    /**
     * Posts straight to baseUrl with no path added; when characterId is null or empty the body
     * carries only the other five keys.
     */
    public static void setTag(String baseUrl, TagDetails tagDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "setTag");
        JSONObject params = new JSONObject();
        try {
            params.put("appCode", tagDetails.appCode);
            params.put("tagCode", tagDetails.tagCode);
            params.put("gameToken", tagDetails.gameToken);
            params.put("playerId", tagDetails.playerId);
            if (!TextUtils.isEmpty(tagDetails.characterId)) {
                params.put("characterId", tagDetails.characterId);
            }
            params.put("joinedCountryCode", tagDetails.joinedCountryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask(baseUrl, "POST");
        asyncTask.addHeader("Accept", "application/json");
        asyncTask.addHeader("Content-Type", "application/json");
        asyncTask.execute(params, listener);
    }

    /**
     * Unlike the other requests, parameters travel as a String map on a GET, and HttpAsyncTask
     * decides how that map is encoded.
     */
    public static void getTag(String baseUrl, TagDetails tagDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "getTag");
        Map<String, String> params = new HashMap<>();
        params.put("appCode", tagDetails.appCode);
        params.put("playerId", tagDetails.playerId);
        if (!TextUtils.isEmpty(tagDetails.characterId)) {
            params.put("characterId", tagDetails.characterId);
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask(baseUrl, "GET");
        asyncTask.addHeader("Accept", "application/json");
        asyncTask.addHeader("Content-Type", "application/json");
        asyncTask.execute(params, listener);
    }


    /**
     * worldId and characterId are optional; gameCode and playerId are always put into the body.
     */
    public static class CharacterDetails {
        String gameCode;
        String playerId;
        String worldId;
        String characterId;
    }

    public static void requestCharacterDetails(String baseUrl, CharacterDetails characterDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestCharacterDetails");
        // A base of "X" gives the URL "X/profile/v4/get".
        String url = String.format("%s/profile/v4/get", baseUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("gameCode", characterDetails.gameCode);
            params.put("playerId", characterDetails.playerId);
            if (!TextUtils.isEmpty(characterDetails.worldId)) {
                params.put("worldId", characterDetails.worldId);
            }
            if (!TextUtils.isEmpty(characterDetails.characterId)) {
                params.put("characterId", characterDetails.characterId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask(url, "POST");
        asyncTask.addHeader("Accept", "application/json");
        asyncTask.addHeader("Content-Type", "application/json");
        asyncTask.execute(params, listener);
    }


    /**
     * Used by both guild requests; worldId is the only optional field.
     */
    public static class GuildDetails {
        String gameCode;
        String worldId;
        String guildId;
    }

    public static void requestGuildDetails(String baseUrl, GuildDetails guildDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestGuildDetails");
        // A base of "X" gives "X/guild/get".
        String url = String.format("%s/guild/get", baseUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("gameCode", guildDetails.gameCode);
            params.put("guildId", guildDetails.guildId);
            if (!TextUtils.isEmpty(guildDetails.worldId)) {
                params.put("worldId", guildDetails.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask(url, "POST");
        asyncTask.addHeader("Accept", "application/json");
        asyncTask.addHeader("Content-Type", "application/json");
        asyncTask.execute(params, listener);
    }

    /**
     * Sends exactly the same body as requestGuildDetails; only the path differs, ending in
     * "/guild/members/get".
     */
    public static void requestGuildMembersDetails(String baseUrl, GuildDetails guildDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestGuildMembersDetails");
        String url = String.format("%s/guild/members/get", baseUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("gameCode", guildDetails.gameCode);
            params.put("guildId", guildDetails.guildId);
            if (!TextUtils.isEmpty(guildDetails.worldId)) {
                params.put("worldId", guildDetails.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask(url, "POST");
        asyncTask.addHeader("Accept", "application/json");
        asyncTask.addHeader("Content-Type", "application/json");
        asyncTask.execute(params, listener);
    }

    /**
     * worldId is optional; gameCode and extraKey are always sent.
     */
    public static class ExtraValueDetails {
        String gameCode;
        String extraKey;
        String worldId;
    }

    public static void requestExtraValue(String baseUrl, ExtraValueDetails extraValueDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestExtraValue");
        // A base of "X" gives "X/extrakv/get", and the body names the key to look up.
        String url = String.format("%s/extrakv/get", baseUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("gameCode", extraValueDetails.gameCode);
            params.put("extraKey", extraValueDetails.extraKey);
            if (!TextUtils.isEmpty(extraValueDetails.worldId)) {
                params.put("worldId", extraValueDetails.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask(url, "POST");
        asyncTask.addHeader("Accept", "application/json");
        asyncTask.addHeader("Content-Type", "application/json");
        asyncTask.execute(params, listener);
    }
}
