/*
 * A singleton profile plug-in: execute() takes a numeric action and an argument map, checks each
 * argument's type and pattern, and returns 1 once work starts or a negative ErrorCode at once.
 * Actions 1 and 2 set or clear a character ID mirrored into two extension caches, 3 and 4 set and
 * read tags through a gateway, and 5 to 8 fetch character, guild, member and extra key-value data
 * from the profile server or, with cache true, from SQLite. Server JSON becomes plain maps, is
 * copied into SQLite, and is posted with a Result to the one registered listener. The SQLite
 * helper exists only after onCreatedSession.
 */
package com.zalvovan.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.Profile;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session lifecycle hooks arrive through IRequest; only onCreatedSession and onInitializedSession
 * do work. Every other public entry point reads session state (game token, player ID, URLs) from
 * SessionImpl at call time rather than caching it, so a session change is seen by the next
 * request.
 */
public class ProfileImpl implements IRequest {
    private static final String TAG = ProfileImpl.class.getName();

    /**
     * Value of the "errorCode" field that the tag and profile servers send on success; any other
     * value, including the -1 used when the field is missing, is turned into a failure Result.
     */
    private final int ERROR_CODE_SUCCESS = 0;

    /**
     * The same character ID is stored under two keys, one in the network extension cache and one
     * in the log extension cache, so setCharacterID and removeCharacterID must touch both to keep
     * them in step.
     */
    private final String NETWORK_CHARACTER_ID_KEY = "NMCharacterID";
    private final String LOG_CHARACTER_ID_KEY = "I_NMCharacterID";

    /**
     * Bound to the main looper, so runnables posted from network or SQLite callbacks run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Default tag paths, used when the session has no configured path for the matching key; each
     * is appended to the gateway URL after a "/".
     */
    private static final String API_PATH_SET_TAG = "/tag/client/set";
    private static final String API_PATH_GET_TAG = "/tag/get";

    /**
     * Single listener slot for results of execute(); setting a new one replaces the old, and none
     * is stored until setProfileListener is called with a non-null value.
     */
    private Profile.ProfileListener profileListener;

    /**
     * Public and not final, so these patterns and the tag length can be changed at run time; an
     * empty or null pattern turns its check off, because isValid accepts any text then. Examples:
     * a player ID must be exactly 32 digits or capital letters, so 31 characters fail; "ab" fails
     * the game-code rule of 3 to 20 letters or digits, "abc" passes; a character ID allows
     * lowercase letters, digits, "-" and "_", up to 50.
     */
    public static String PLAYER_ID_PATTERN = "^[0-9A-Z]{32}$";
    public static String GAME_CODE_PATTERN = "^[0-9a-zA-Z]{3,20}$";
    public static String CHARACTER_ID_PATTERN = "^[0-9a-z-_]{1,50}$";
    /**
     * Tags are checked by length only, not by a pattern: 1 to 60 characters pass, so a
     * 61-character tag gives TAG_IS_INVALID.
     */
    public static int TAG_MAX_LENGTH = 60;
    /**
     * Because \W matches any character that is not a letter, digit or underscore, this rule
     * accepts lowercase letters, digits, underscore and punctuation or spaces, but rejects capital
     * letters.
     */
    public static String EXTRA_KEY_PATTERN = "^[0-9a-z_\\W]{1,}$";
    public static String WORLD_ID_PATTERN = "^[0-9a-z]{1,10}$";
    public static String GUILD_ID_PATTERN = "^[0-9a-z-_]{1,60}$";

    // SQLite
    private ProfileDataHelper profileDataHelper;

    /**
     * Negative codes returned synchronously by execute() and its request methods. For each field,
     * _NULL means the key is missing, _IS_NOT_STRING or _IS_NOT_BOOLEAN means the value has the
     * wrong type, and _INVALID covers both a key present with a null value and a value failing its
     * pattern.
     */
    interface ErrorCode {
        int GAME_TOKEN_IS_NULL_OR_EMPTY = -1;
        int MAP_IS_NULL = -2;
        int PLAYER_ID_IS_NULL = -3;
        int PLAYER_ID_IS_NOT_STRING = -4;
        int PLAYER_ID_IS_INVALID = -5;
        int GUILD_ID_IS_NULL = -6;
        int GUILD_ID_IS_NOT_STRING = -7;
        int GUILD_ID_IS_INVALID = -8;
        int EXTRA_KEY_IS_NULL = -9;
        int EXTRA_KEY_IS_NOT_STRING = -10;
        int EXTRA_KEY_IS_INVALID = -11;
        int GAME_CODE_IS_NULL = -12;
        int GAME_CODE_IS_NOT_STRING = -13;
        int GAME_CODE_IS_INVALID = -14;
        int CHARACTER_ID_IS_NULL = -15;
        int CHARACTER_ID_IS_NOT_STRING = -16;
        int CHARACTER_ID_IS_INVALID = -17;
        int WORLD_ID_IS_NULL = -18;
        int WORLD_ID_IS_NOT_STRING = -19;
        int WORLD_ID_IS_INVALID = -20;
        int CACHE_IS_NULL = -24;
        int CACHE_IS_NOT_BOOLEAN = -25;
        int CACHE_IS_INVALID = -26;
        int TAG_IS_NULL = -27;
        int TAG_IS_NOT_STRING = -28;
        int TAG_IS_INVALID = -29;

    }

    /**
     * Last character ID set through setCharacterID; onInitializedSession clears it together with
     * both cache entries.
     */
    private String characterID;
    /**
     * Drops the character ID from both extension caches; the field itself is left to the caller.
     */
    private void removeCharacterID() {
        NetworkExtensionCache.getInstance().remove(NETWORK_CHARACTER_ID_KEY);
        LogExtensionCache.getInstance().remove(LOG_CHARACTER_ID_KEY);
    }

    /**
     * Returns true when the whole text matches the regular expression. Text must be non-null;
     * every caller checks for null before this. An empty pattern means no rule, and a pattern that
     * does not compile is treated as a match, so a bad pattern assignment lets every value through
     * instead of rejecting every value.
     */
    private boolean isValid(String text, String pattern) {
        com.zalvovan.Log.v(TAG, "pattern : " + pattern);
        if (TextUtils.isEmpty(pattern)) {
           com.zalvovan.Log.v(TAG, "pattern is null or empty");
            return true;
        }

        try {
            // Pattern.matches compiles the pattern on each call and requires the entire string to
            // match, so the ^ and $ anchors in the patterns are not needed for the result.
            return Pattern.matches(pattern, text);
        }
        catch(PatternSyntaxException e) {
            com.zalvovan.Log.v(TAG, "pattern syntax error");
            return true;
        }
    }

    /**
     * Length check used for tags: null or "" gives false; otherwise the text passes when its
     * length is at most max, e.g. 60 characters with max 60 passes, 61 fails.
     */
    private boolean isValid(String text, int max) {
        com.zalvovan.Log.v(TAG, "length : " + max);
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        return text.length() <= max ?true : false;
    }

    /**
     * No validation happens here; execute() action 1 checks the pattern first, but direct callers
     * can store any string. A null or empty value clears both cache entries instead of storing an
     * empty one.
     */
    public void setCharacterID(String characterID) {
        com.zalvovan.Log.v(TAG,  "(before) CharacterID : " + this.characterID);
        this.characterID = characterID;
        com.zalvovan.Log.v(TAG, "(after) CharacterID : " + this.characterID);

        if (TextUtils.isEmpty(characterID)) {
            removeCharacterID();
        }
        else {
            NetworkExtensionCache.getInstance().put(NETWORK_CHARACTER_ID_KEY, characterID);
            LogExtensionCache.getInstance().put(LOG_CHARACTER_ID_KEY, characterID);
        }
    }

    /**
     * Shared by both setTag overloads and execute() action 3; callers check tag and game token
     * before this, and characterID may be null to tag the player without a character. The listener
     * receives the HTTP Result, or a replacement Result when the server body reports an error or
     * cannot be parsed.
     */
    private void requestSetTag(String tag, String characterID, final Profile.SetTagListener tagListener) {
        final String tagCode = tag;

        SessionImpl sessionImpl = SessionImpl.getInstance();
        // The path comes from the session key "profileSetTagPath" when set, else the default; e.g.
        // an empty session path gives gateway + "/" + "/tag/client/set", which is then
        // URI-normalized.
        String gatewayUrl = normalizeUrl(getGatewayUrl() + "/" + getApiPath(sessionImpl.getUrl("profileSetTagPath"), API_PATH_SET_TAG));

        // Game code comes from Configuration, while token, joined country and player ID come from
        // the current session at the moment of the call.
        ProfileNetwork.TagDetails details = new ProfileNetwork.TagDetails();
        details.appCode = Configuration.getGameCode();
        details.gameToken = sessionImpl.getGameToken();
        details.joinedCountryCode = sessionImpl.getJoinedCountryCode();
        details.playerId = sessionImpl.getPlayerID();
        details.tagCode = tagCode;
        details.characterId = characterID;

        // The callback leaves an HTTP-level failure Result untouched; only a successful HTTP
        // result has its body inspected.
        ProfileNetwork.setTag(gatewayUrl, details, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseData) {
                com.zalvovan.Log.v(TAG, "setTag response : " + responseData);

                if (result.isSuccess()) {
                    try {
                        JSONObject resultJSON = new JSONObject(responseData);
                        // A body without "errorCode" yields -1, so a reply missing the field
                        // counts as a server error rather than as success.
                        int errorCode = resultJSON.optInt("errorCode", -1);
                        if (errorCode != ERROR_CODE_SUCCESS) {
                            String errorMessage = "ZalvovanS.Tag Server error(" + errorCode + ") : " + resultJSON.optString("errorMessage");
                            com.zalvovan.Log.w(TAG, errorMessage);
                            result = new Result(65538, errorMessage);
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        // Any body that is not a JSON object, such as an empty string, ends here
                        // and replaces the result with a parse-error Result carrying the exception
                        // message.
                        result = new Result(196613, e.getMessage());
                    }
                }

                // The listener is called exactly once per request, on success and on every failure
                // path of this callback.
                tagListener.onReceived(result);
            }
        });
    }

    /**
     * Fails fast through the listener, not by exception: an empty tag is reported before the
     * session is consulted, then a missing game token. Unlike execute() action 3, no length limit
     * is applied to the tag here.
     */
    public void setTag(String tag, final Profile.SetTagListener tagListener) {
        if (TextUtils.isEmpty(tag)) {
            com.zalvovan.Log.e(TAG, "'tag' is null or empty");
            tagListener.onReceived(new Result(196610, "'tag' is null or empty"));
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        if (TextUtils.isEmpty(sessionImpl.getGameToken())) {
            com.zalvovan.Log.e(TAG, "'gameToken' is null or empty");
            tagListener.onReceived(new Result(196609, "'gameToken' is null or empty"));
            return;
        }

        // Null characterID sends the request with no character in its details.
        requestSetTag(tag, null, tagListener);
    }

    /**
     * Same checks as the single-argument overload plus a non-empty characterID; the characterID is
     * not matched against CHARACTER_ID_PATTERN, and an empty one is reported with the same code as
     * an empty tag.
     */
    public void setTag(String tag, String characterID, Profile.SetTagListener tagListener) {
        if (TextUtils.isEmpty(tag)) {
            com.zalvovan.Log.e(TAG, "'tag' is null or empty");
            tagListener.onReceived(new Result(196610, "'tag' is null or empty"));
            return;
        }

        if (TextUtils.isEmpty(characterID)) {
            com.zalvovan.Log.e(TAG, "'characterID' is null or empty");
            tagListener.onReceived(new Result(196610, "'characterID' is null or empty"));
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        if (TextUtils.isEmpty(sessionImpl.getGameToken())) {
            com.zalvovan.Log.e(TAG, "'gameToken' is null or empty");
            tagListener.onReceived(new Result(196609, "'gameToken' is null or empty"));
            return;
        }

        requestSetTag(tag, characterID, tagListener);
    }

    /**
     * Shared by both requestMyTag overloads and execute() action 4. The listener always gets a
     * list, empty on any failure, never null. Only app code, player ID and optional character ID
     * are sent; no game token goes into the details.
     */
    private void requestGetTag(String characterID, final Profile.RequestMyTagListener tagListener) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        // Path is chosen from the session key "profileGetTagPath" or the default, joined to the
        // gateway URL the same way as for set.
        String gatewayUrl = normalizeUrl(getGatewayUrl() + "/" + getApiPath(sessionImpl.getUrl("profileGetTagPath"), API_PATH_GET_TAG));

        ProfileNetwork.TagDetails details = new ProfileNetwork.TagDetails();
        details.appCode = Configuration.getGameCode();
        details.playerId = sessionImpl.getPlayerID();
        details.characterId = characterID;

        ProfileNetwork.getTag(gatewayUrl, details, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseData) {
                // Created before the result is examined so every branch, including HTTP failure
                // and server error, delivers a non-null list.
                List<String> tagCodeList = new ArrayList<>();

                if (result.isSuccess()) {
                    try {
                        JSONObject resultJSON = new JSONObject(responseData);
                        // A missing "errorCode" reads as -1 and is treated as a server error.
                        int errorCode = resultJSON.optInt("errorCode", -1);
                        if(errorCode != ERROR_CODE_SUCCESS) {
                            String errorMessage = "ZalvovanS.Tag Server error(" + errorCode + ") : " + resultJSON.optString("errorMessage");
                            com.zalvovan.Log.w(TAG, errorMessage);
                            result = new Result(65538, errorMessage);
                        }
                        else {
                            // getJSONArray throws when "resultData" is missing or not an array;
                            // the catch below then replaces the result. If a later element fails
                            // to parse, tags collected before it stay in the list that is
                            // delivered.
                            JSONArray resultDataJSONArray = resultJSON.getJSONArray("resultData");
                            for (int i = 0; i < resultDataJSONArray.length(); i++) {
                                JSONObject tagJSON = resultDataJSONArray.getJSONObject(i);
                                String tagCode = tagJSON.optString("tagCode");
                                // Entries without a tagCode, or with an empty one, are left out,
                                // so the list can be shorter than the server array.
                                if (!TextUtils.isEmpty(tagCode)) {
                                    tagCodeList.add(tagCode);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }

                tagListener.onReceived(result, tagCodeList);
            }
        });
    }

    /**
     * Reads tags for the player with no character filter; a missing game token is reported through
     * the listener with an empty list and no request is sent.
     */
    public void requestMyTag(final Profile.RequestMyTagListener tagListener) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        if (TextUtils.isEmpty(sessionImpl.getGameToken())) {
            com.zalvovan.Log.e(TAG, "'gameToken' is null or empty");
            tagListener.onReceived(new Result(196609, "'gameToken' is null or empty"), new ArrayList<String>());
            return;
        }

        requestGetTag(null, tagListener);
    }

    /**
     * Character-scoped variant; characterID is checked for emptiness only, not against
     * CHARACTER_ID_PATTERN.
     */
    public void requestMyTag(String characterID, Profile.RequestMyTagListener tagListener) {
        if (TextUtils.isEmpty(characterID)) {
            com.zalvovan.Log.e(TAG, "'characterID' is null or empty");
            tagListener.onReceived(new Result(196610, "'characterID' is null or empty"), new ArrayList<String>());
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        if (TextUtils.isEmpty(sessionImpl.getGameToken())) {
            com.zalvovan.Log.e(TAG, "'gameToken' is null or empty");
            tagListener.onReceived(new Result(196609, "'gameToken' is null or empty"), new ArrayList<String>());
            return;
        }

        requestGetTag(characterID, tagListener);
    }

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private ProfileImpl() {
        Log.i(TAG, "[Plug-in Version] Profile : 4.9.0.1.1");
    }

    /**
     * Holder idiom: the instance is built once, when this nested class is first initialized by the
     * first getInstance call, not when ProfileImpl itself loads.
     */
    private static class ProfileImplHolder {
        static final ProfileImpl instance = new ProfileImpl();
    }

    public static ProfileImpl getInstance() {
        return ProfileImplHolder.instance;
    }

    /**
     * Null is refused with false and leaves any earlier listener in place; a non-null listener
     * replaces the current one and returns true.
     */
    public boolean setProfileListener(Profile.ProfileListener listener){
        if (listener == null) {
            return false;
        }

        profileListener = listener;
        com.zalvovan.Log.v(TAG, "ProfileListener was set : " + listener);

        return true;
    }

    /**
     * Returns false when nothing is registered, true after clearing. Results already posted to the
     * handler are then dropped when they run.
     */
    public boolean removeProfileListener(){
        if (profileListener == null) {
            return false;
        }

        profileListener = null;
        com.zalvovan.Log.v(TAG, "ProfileListener removed");

        return true;
    }

    /**
     * Reads a value for database keys: a missing key, a null value or a non-String value all give
     * "", e.g. a worldId stored as Integer 3 yields "" rather than "3".
     */
    private String getStringFromMap(Map<String, Object> map, String key) {
        Object object = map.get(key);

        if (object == null) {
            return "";
        }

        String stringObject = null;
        try {
            // Casting an Object to String throws ClassCastException for other types; catching it
            // is what produces the "" fallback.
            stringObject = (String) object;
        } catch (ClassCastException e) {
            stringObject = "";
        }

        return stringObject;
    }

    /**
     * Upsert for one extra key-value row, keyed by extraKey and worldId. The lookup runs first and
     * its callback chooses update or insert, so the write starts only after the lookup has
     * finished.
     */
    private void saveExtraKV(final Map<String, Object> extraKV) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        String extraKey = getStringFromMap(extraKV, "extraKey");
        String worldId = getStringFromMap(extraKV, "worldId");
        profileDataHelper.getExtraKV(extraKey, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> result) {
                com.zalvovan.Log.v(TAG, "getExtraKV : " + result);

                // The helper's lookup result carries "resultData" when a matching row was found;
                // its absence means insert.
                if (result.containsKey("resultData")) {
                    profileDataHelper.updateExtraKV(extraKV, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                            com.zalvovan.Log.v(TAG, "updateExtraKV : " + result);
                        }
                    });
                }
                else {
                    profileDataHelper.insertExtraKV(extraKV, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                            com.zalvovan.Log.v(TAG, "insertExtraKV : " + result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the guild row and, when the map holds "members", replaces its member rows. The two
     * saves are started one after the other but each completes on its own callbacks, with no
     * ordering between them. The map handed to saveGuildDetails still contains the members list.
     */
    private void saveGuildMembers(final Map<String, Object> guild) {
        saveGuildDetails(guild);
        // Key presence is checked, so a map without members leaves stored members unchanged
        // instead of deleting them.
        if (guild.containsKey("members")) {
            saveGuildMembersInternal(getStringFromMap(guild, "guildId"), getStringFromMap(guild, "worldId"), (List<Map<String, Object>>) guild.get("members"));
        }
    }

    /**
     * Replaces all stored members of one guild and world: the old rows are deleted first, and
     * inserts start only in the delete callback so they cannot be wiped by a later delete of the
     * same call.
     */
    private void saveGuildMembersInternal(final String guildId, final String worldId, final List<Map<String, Object>> members) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        profileDataHelper.deleteGuildMembers(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> result) {
                com.zalvovan.Log.v(TAG, "deleteGuildMembers : " + result);

                // An empty list leaves the guild with no stored members after the delete; each
                // member is inserted with its own callback and no count of successes is kept.
                for (Map<String, Object> member : members) {
                    profileDataHelper.insertGuildMembers(guildId, worldId, member, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                            com.zalvovan.Log.v(TAG, "insertGuildMembers : " + result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Upsert for one guild row keyed by guildId and worldId; missing or non-String ids are looked
     * up as "".
     */
    private void saveGuildDetails(final Map<String, Object> guild) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        String guildId = getStringFromMap(guild, "guildId");
        String worldId= getStringFromMap(guild, "worldId");

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> result) {
                com.zalvovan.Log.v(TAG, "getGuild : " + result);

                // A found row is updated with the full guild map; otherwise the map is inserted as
                // a new row.
                if (result.containsKey("resultData")) {
                    profileDataHelper.updateGuild(guild, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                            com.zalvovan.Log.v(TAG, "updateGuild : " + result);
                        }
                    });
                }
                else {
                    profileDataHelper.insertGuild(guild, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                            com.zalvovan.Log.v(TAG, "insertGuild : " + result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Upserts each character map from a profile response. The maps are mutated here, which is why
     * the caller passes copies. Nothing is returned and results are only logged.
     */
    private void saveCharacterDetails(List<Map<String, Object>> resultData) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        // An empty list needs no work; the helper is not touched.
        if (resultData.size() == 0) {
            return;
        }

        // Each character gets its own lookup and write, started in list order; their completion
        // order is up to the helper.
        for (Map<String, Object> profile : resultData) {
            // guildSummary is stored as a JSON string
            if (profile.containsKey("guildSummary")) {
                Map<String, Object> guildSummary = (Map<String, Object>)profile.get("guildSummary");
                JSONObject guildSummaryJSON = new JSONObject();
                try {
                    for (Map.Entry<String, Object> entry : guildSummary.entrySet()) {
                        guildSummaryJSON.put(entry.getKey(), entry.getValue());
                    }
                    // The nested guildSummary map is replaced in place by its JSON text, e.g.
                    // {"guildId":"g1"} becomes the string "{\"guildId\":\"g1\"}", so the stored
                    // column holds a string.
                    profile.put("guildSummary", guildSummaryJSON.toString());
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // If the summary cannot be turned into JSON, the field is dropped so the row
                    // is still written without it.
                    profile.remove("guildSummary");
                }
            }

            String playerId = getStringFromMap(profile, "playerId");
            String characterId = getStringFromMap(profile, "characterId");
            // Lookup uses the ids read with getStringFromMap, so a character with no characterId
            // is looked up with "".
            profileDataHelper.getCharacter(playerId, characterId, new ProfileDataHelper.ProfileDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> result) {
                    com.zalvovan.Log.v(TAG, "get : " + result);

                    // An insert happens both when the lookup has no resultData key and when that
                    // key holds an empty list, or when the update finds no row of this id.
                    if (result.containsKey("resultData")) {
                        List<Map<String, Object>> resultData = (List<Map<String, Object>>)result.get("resultData");
                        if (resultData.size() == 0) {
                            profileDataHelper.insertCharacter(profile, new ProfileDataHelper.ProfileDataHelperListener() {
                                @Override
                                public void onResult(Map<String, Object> result) {
                                    com.zalvovan.Log.v(TAG, "insert : " + result);
                                }
                            });
                        }
                        else {
                            profileDataHelper.updateCharacter(profile, new ProfileDataHelper.ProfileDataHelperListener() {
                                @Override
                                public void onResult(Map<String, Object> result) {
                                    com.zalvovan.Log.v(TAG, "update : " + result);
                                    // a lookup with no characterId also finds the player's characters
                                    if (Integer.valueOf(0).equals(result.get("count"))) {
                                        profileDataHelper.insertCharacter(profile, this);
                                    }
                                }
                            });
                        }
                    }
                    else {
                        profileDataHelper.insertCharacter(profile, new ProfileDataHelper.ProfileDataHelperListener() {
                            @Override
                            public void onResult(Map<String, Object> result) {
                                com.zalvovan.Log.v(TAG, "insert : " + result);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Cache path for action 5. Without a helper the listener still gets a reply, an empty map with
     * no "result" key, so callers must not assume that key is present on cache reads.
     */
    private void getProfileDetailsFromSQLite(String playerId, String characterId) {
        if (profileDataHelper == null) {
            Map<String, Object> result = new HashMap<>();
            responseExecute(5, result);
            return;
        }

        profileDataHelper.getCharacter(playerId, characterId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> result) {
                com.zalvovan.Log.v(TAG, "get : " + result);
                responseExecute(5, result);
            }
        });
    }

    /**
     * Cache path for action 7. It first reads the guild row; only when that exists does it read
     * the members and attach them to the guild's data before replying, so one reply carries both.
     */
    private void getGuildMembersFromSQLite(final String guildId, final String worldId) {
        if (profileDataHelper == null) {
            Map<String, Object> result = new HashMap<>();
            responseExecute(7, result);
            return;
        }

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(final Map<String, Object> result) {
                com.zalvovan.Log.v(TAG, "getGuild : " + result);

                // When the guild row is missing the members are not read at all, and the reply is
                // the guild lookup result as is.
                if (result.containsKey("resultData")) {
                    profileDataHelper.getGuildMembers(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> result2) {
                            com.zalvovan.Log.v(TAG, "getGuildMembers : " + result2);

                            // The guild lookup's resultData is expected to be a map here; members
                            // from the second lookup are put into it, so the listener sees them
                            // under resultData.members.
                            Map<String, Object> resultData = (Map<String, Object>)result.get("resultData");

                            List<Map<String, Object>> members = (List<Map<String, Object>>)result2.get("members");

                            resultData.put("members", members);

                            responseExecute(7, result);
                        }
                    });
                }
                else {
                    // Reply for a missing guild; it carries whatever the helper's lookup returned,
                    // without members.
                    responseExecute(7, result);
                }
            }
        });
    }

    /**
     * Cache path for action 6; replies with the helper's guild lookup result directly, or an empty
     * map when there is no helper.
     */
    private void getGuildDetailsFromSQLite(String guildId, String worldId) {
        if (profileDataHelper == null) {
            Map<String, Object> result = new HashMap<>();
            responseExecute(6, result);
            return;
        }

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> result) {
                com.zalvovan.Log.v(TAG, "get : " + result);
                responseExecute(6, result);
            }
        });
    }

    /**
     * Cache path for action 8; replies with the helper's lookup for extraKey and worldId, or an
     * empty map when there is no helper.
     */
    private void getExtraKVFromSQLite(String extraKey, String worldId) {
        if (profileDataHelper == null) {
            Map<String, Object> result = new HashMap<>();
            responseExecute(8, result);
            return;
        }

        profileDataHelper.getExtraKV(extraKey, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> result) {
                com.zalvovan.Log.v(TAG, "get : " + result);
                responseExecute(8, result);
            }
        });
    }

    /**
     * Action 5. Returns a negative ErrorCode synchronously when validation fails and 1 once a
     * reply is on its way; every path that returns 1 later calls responseExecute with action 5
     * exactly once. playerId is required; characterId, cache, gameCode and worldId are optional
     * and checked in that order, so the first failing field decides the code.
     */
    private int requestProfileDetails(Map<String, Object> data) {
        if (data == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        // A missing playerId falls through to PLAYER_ID_IS_NULL at the end of the method.
        if (data.containsKey("playerId")) {
            Object playerIdObject = data.get("playerId");
            // A key present with a null value gives the _INVALID code, not _IS_NULL; the same rule
            // holds for every optional field below.
            if (playerIdObject == null) {
                return ErrorCode.PLAYER_ID_IS_INVALID;
            }

            String playerId = null;
            try {
                playerId = (String) playerIdObject;
                if (!isValid(playerId, PLAYER_ID_PATTERN)) {
                    return ErrorCode.PLAYER_ID_IS_INVALID;
                }
            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "playerId is not String");
                return ErrorCode.PLAYER_ID_IS_NOT_STRING;
            }

            // Stays null when the key is absent, which leaves the character filter off for both
            // the cache and the network path.
            String characterId = null;
            if (data.containsKey("characterId")) {
                Object characterIdObject = data.get("characterId");
                if (characterIdObject == null) {
                    return ErrorCode.CHARACTER_ID_IS_INVALID;
                }

                try {
                    characterId = (String) characterIdObject;
                    if (!isValid(characterId, CHARACTER_ID_PATTERN)) {
                        return ErrorCode.CHARACTER_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "characterId is not String");
                    return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                }
            }

            // Defaults to false, so data comes from the server unless the caller asks for the
            // cache.
            boolean cache = false;
            if (data.containsKey("cache")) {
                Object cacheObject = data.get("cache");
                if (cacheObject == null) {
                    return ErrorCode.CACHE_IS_INVALID;
                }

                try {
                    // Casting Object to boolean first casts to Boolean, so a String "true" or an
                    // Integer 1 throws and returns CACHE_IS_NOT_BOOLEAN.
                    cache = (boolean) cacheObject;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "cache is not boolean");
                    return ErrorCode.CACHE_IS_NOT_BOOLEAN;
                }
            }


            String gameCode = null;
            if (data.containsKey("gameCode")) {
                Object gameCodeObject = data.get("gameCode");
                if (gameCodeObject == null) {
                    return ErrorCode.GAME_CODE_IS_INVALID;
                }

                try {
                    gameCode = (String) gameCodeObject;
                    if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                        return ErrorCode.GAME_CODE_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "gameCode is not String");
                    return ErrorCode.GAME_CODE_IS_NOT_STRING;
                }
            }

            String worldId = null;
            if (data.containsKey("worldId")) {
                Object worldIdObject = data.get("worldId");
                if (worldIdObject == null) {
                    return ErrorCode.WORLD_ID_IS_INVALID;
                }

                try {
                    worldId = (String) worldIdObject;
                    if (!isValid(worldId, WORLD_ID_PATTERN)) {
                        return ErrorCode.WORLD_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "worldId is not String");
                    return ErrorCode.WORLD_ID_IS_NOT_STRING;
                }
            }


            // The cache path uses only playerId and characterId; gameCode and worldId are
            // validated but not used for the lookup.
            if (cache) {
                getProfileDetailsFromSQLite(playerId, characterId);
                return 1;
            }

            String url = getProfileUrl();
            // A missing server URL is reported through the listener, not as a return code, so the
            // call still returns 1.
            if (TextUtils.isEmpty(url)) {
                Result result = new Result(65538, "profile_api_url was not found.");

                Map<String, Object> responseData = new HashMap<>();
                responseData.put("result", result);

                responseExecute(5, responseData);
                return 1;
            }
            // The caller's gameCode overrides the configured one; worldId and characterId are set
            // only when given so that unset fields stay at their defaults.
            ProfileNetwork.CharacterDetails details = new ProfileNetwork.CharacterDetails();
            if (gameCode != null) details.gameCode = gameCode;
            else details.gameCode = Configuration.getGameCode();
            details.playerId = playerId;
            if (worldId != null) details.worldId = worldId;
            if (characterId != null) details.characterId = characterId;

            ProfileNetwork.requestCharacterDetails(url, details, new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String response) {
                    if (result.isSuccess()) {
                        try {
                            JSONObject resultJSON = new JSONObject(response);

                            // A missing "errorCode" reads as -1, so such replies are reported as
                            // server errors with errorCode -1 in the map.
                            int errorCode = resultJSON.optInt("errorCode", -1);
                            if (errorCode != ERROR_CODE_SUCCESS ) {
                                Result result2 = new Result(65538, "profile server error return");

                                Map<String, Object> responseData = new HashMap<>();
                                responseData.put("result", result2);
                                responseData.put("errorCode", errorCode);

                                responseExecute(5, responseData);
                                return;
                            }

                            Map<String, Object> responseData = new HashMap<>();
                            responseData.put("result", result);

                            // optJSONArray returns null when "resultData" is absent or not an
                            // array; the reply then carries only "result" and nothing is stored.
                            JSONArray resultDataJSON = resultJSON.optJSONArray("resultData");
                            if (resultDataJSON != null) {
                                List<Map<String, Object>> resultData = new ArrayList<>();
                                for (int i = 0; i < resultDataJSON.length(); i++) {
                                    Map<String, Object> character = new HashMap<>();
                                    JSONObject jsonObject = resultDataJSON.getJSONObject(i);

                                    parseCharacter(jsonObject, character);

                                    resultData.add(character);
                                }

                                responseData.put("resultData", resultData);

                                // Shallow copies of each character map go to storage because
                                // saveCharacterDetails replaces guildSummary with a JSON string in
                                // place; without them the listener's maps would change type
                                // underneath it.
                                List<Map<String, Object>> copyResultData = new ArrayList<>();
                                for (Map<String, Object> profile : resultData) {
                                    Map<String, Object> profileCopy = new HashMap<>(profile);
                                    copyResultData.add(profileCopy);
                                }

                                // Storage is started before the listener is notified and runs on
                                // its own; a failed store does not change the reply.
                                saveCharacterDetails(copyResultData);
                            }

                            responseExecute(5, responseData);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            Result result2 = new Result(196613, e.getMessage());

                            Map<String, Object> responseData = new HashMap<>();
                            responseData.put("result", result2);

                            responseExecute(5, responseData);
                        }
                    }
                    else {
                        Map<String, Object> responseData = new HashMap<>();
                        responseData.put("result", result);

                        responseExecute(5, responseData);
                    }
                }
            });

            return 1;
        }

        // Reached only when the map has no playerId key.
        return ErrorCode.PLAYER_ID_IS_NULL;
    }

    /**
     * Action 6. guildId is required; worldId, cache and gameCode are optional and checked in that
     * order. It returns a negative code at once on bad input, else 1, with the reply later posted
     * under action 6.
     */
    private int requestGuildDetails(Map<String, Object> data) {
        if (data == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        if (data.containsKey("guildId")) {
            Object guildIdObject = data.get("guildId");
            if (guildIdObject == null) {
                return ErrorCode.GUILD_ID_IS_INVALID;
            }

            String guildId = null;
            try {
                guildId = (String) guildIdObject;
                if (!isValid(guildId, GUILD_ID_PATTERN)) {
                    return ErrorCode.GUILD_ID_IS_INVALID;
                }
            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "guildId is not String");
                return ErrorCode.GUILD_ID_IS_NOT_STRING;
            }

            String worldId = null;
            if (data.containsKey("worldId")) {
                Object worldIdObject = data.get("worldId");
                if (worldIdObject == null) {
                    return ErrorCode.WORLD_ID_IS_INVALID;
                }

                try {
                    worldId = (String) worldIdObject;
                    if (!isValid(worldId, WORLD_ID_PATTERN)) {
                        return ErrorCode.WORLD_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "worldId is not String");
                    return ErrorCode.WORLD_ID_IS_NOT_STRING;
                }
            }

            boolean cache = false;
            if (data.containsKey("cache")) {
                Object cacheObject = data.get("cache");
                if (cacheObject == null) {
                    return ErrorCode.CACHE_IS_INVALID;
                }

                try {
                    cache = (boolean) cacheObject;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "cache is not boolean");
                    return ErrorCode.CACHE_IS_NOT_BOOLEAN;
                }
            }

            String gameCode = null;
            if (data.containsKey("gameCode")) {
                Object gameCodeObject = data.get("gameCode");
                if (gameCodeObject == null) {
                    return ErrorCode.GAME_CODE_IS_INVALID;
                }

                try {
                    gameCode = (String) gameCodeObject;
                    if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                        return ErrorCode.GAME_CODE_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "gameCode is not String");
                    return ErrorCode.GAME_CODE_IS_NOT_STRING;
                }
            }


            // Cache lookup uses guildId and the optional worldId; a validated worldId is never
            // empty, so here it is either null or a matching string.
            if (cache) {
                getGuildDetailsFromSQLite(guildId, worldId);
                return 1;
            }

            String url = getProfileUrl();
            if (TextUtils.isEmpty(url)) {
                Result result = new Result(65538, "profile_api_url was not found.");

                Map<String, Object> responseData = new HashMap<>();
                responseData.put("result", result);

                responseExecute(6, responseData);
                return 1;
            }
            ProfileNetwork.GuildDetails details = new ProfileNetwork.GuildDetails();

            if (gameCode != null) details.gameCode = gameCode;
            else details.gameCode = Configuration.getGameCode();
            details.guildId = guildId;
            // worldId is sent only when the caller gave one.
            if (!TextUtils.isEmpty(worldId)) details.worldId = worldId;

            ProfileNetwork.requestGuildDetails(url, details, new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String response) {
                    if (result.isSuccess()) {
                        try {
                            JSONObject resultJSON = new JSONObject(response);
                            int errorCode = resultJSON.optInt("errorCode", -1);
                            if (errorCode != ERROR_CODE_SUCCESS ) {
                                Result result2 = new Result(65538, "profile server error return");

                                Map<String, Object> responseData = new HashMap<>();
                                responseData.put("result", result2);
                                responseData.put("errorCode", errorCode);

                                responseExecute(6, responseData);
                                return;
                            }

                            Map<String, Object> responseData = new HashMap<>();
                            responseData.put("result", result);

                            // A guild reply carries a single object, not an array; without it the
                            // reply has only "result".
                            JSONObject resultDataJSON = resultJSON.optJSONObject("resultData");
                            if (resultDataJSON != null) {
                                Map<String, Object> resultData = new HashMap<>();

                                parseGuild(resultDataJSON, resultData);

                                responseData.put("resultData", resultData);

                                // The copy given to storage is shallow, so the stored map and the
                                // listener's map are separate top-level maps holding the same
                                // values.
                                Map<String, Object> copyResultData = new HashMap<>(resultData);
                                saveGuildDetails(copyResultData);
                            }

                            responseExecute(6, responseData);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            Result result2 = new Result(196613, e.getMessage());

                            Map<String, Object> responseData = new HashMap<>();
                            responseData.put("result", result2);

                            responseExecute(6, responseData);
                        }
                    }
                    else {
                        Map<String, Object> responseData = new HashMap<>();
                        responseData.put("result", result);

                        responseExecute(6, responseData);
                    }
                }
            });

            return 1;
        }

        return ErrorCode.GUILD_ID_IS_NULL ;
    }

    /**
     * Action 7. Validation matches action 6; the network reply adds a members list, and both the
     * guild row and its member rows are stored before the listener is notified.
     */
    private int requestGuildMembersDetails(final Map<String, Object> data) {
        if (data == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        if (data.containsKey("guildId")) {
            Object guildIdObject = data.get("guildId");
            if (guildIdObject == null) {
                return ErrorCode.GUILD_ID_IS_INVALID;
            }

            String guildId = null;
            try {
                guildId = (String) guildIdObject;
                if (!isValid(guildId, GUILD_ID_PATTERN)) {
                    return ErrorCode.GUILD_ID_IS_INVALID;
                }
            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "guildId is not String");
                return ErrorCode.GUILD_ID_IS_NOT_STRING;
            }

            String worldId = null;
            if (data.containsKey("worldId")) {
                Object worldIdObject = data.get("worldId");
                if (worldIdObject == null) {
                    return ErrorCode.WORLD_ID_IS_INVALID;
                }

                try {
                    worldId = (String) worldIdObject;
                    if (!isValid(worldId, WORLD_ID_PATTERN)) {
                        return ErrorCode.WORLD_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "worldId is not String");
                    return ErrorCode.WORLD_ID_IS_NOT_STRING;
                }
            }

            boolean cache = false;
            if (data.containsKey("cache")) {
                Object cacheObject = data.get("cache");
                if (cacheObject == null) {
                    return ErrorCode.CACHE_IS_INVALID;
                }

                try {
                    cache = (boolean) cacheObject;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "cache is not boolean");
                    return ErrorCode.CACHE_IS_NOT_BOOLEAN;
                }
            }

            String gameCode = null;
            if (data.containsKey("gameCode")) {
                Object gameCodeObject = data.get("gameCode");
                if (gameCodeObject == null) {
                    return ErrorCode.GAME_CODE_IS_INVALID;
                }

                try {
                    gameCode = (String) gameCodeObject;
                    if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                        return ErrorCode.GAME_CODE_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "gameCode is not String");
                    return ErrorCode.GAME_CODE_IS_NOT_STRING;
                }
            }


            // With cache set, the guild and its members are read together from SQLite.
            if (cache) {
                getGuildMembersFromSQLite(guildId, worldId);
                return 1;
            }

            String url = getProfileUrl();
            if (TextUtils.isEmpty(url)) {
                Result result = new Result(65538, "profile_api_url was not found.");

                Map<String, Object> responseData = new HashMap<>();
                responseData.put("result", result);

                responseExecute(7, responseData);
                return 1;
            }
            ProfileNetwork.GuildDetails details = new ProfileNetwork.GuildDetails();

            if (gameCode != null) details.gameCode = gameCode;
            else details.gameCode = Configuration.getGameCode();
            details.guildId = guildId;
            if (!TextUtils.isEmpty(worldId)) details.worldId = worldId;

            ProfileNetwork.requestGuildMembersDetails(url, details, new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String response) {
                    if (result.isSuccess()) {
                        try {
                            JSONObject resultJSON = new JSONObject(response);
                            int errorCode = resultJSON.optInt("errorCode", -1);
                            if (errorCode != ERROR_CODE_SUCCESS ) {
                                Result result2 = new Result(65538, "profile server error return");

                                Map<String, Object> responseData = new HashMap<>();
                                responseData.put("result", result2);
                                responseData.put("errorCode", errorCode);

                                responseExecute(7, responseData);
                                return;
                            }

                            Map<String, Object> responseData = new HashMap<>();
                            responseData.put("result", result);

                            // parseGuildMembers fills both the guild fields and, when present, the
                            // members list into one map.
                            JSONObject resultDataJSON = resultJSON.optJSONObject("resultData");
                            if (resultDataJSON != null) {
                                Map<String, Object> resultData = new HashMap<>();

                                parseGuildMembers(resultDataJSON, resultData);

                                responseData.put("resultData", resultData);

                                // saveGuildMembers reads guildId and worldId from this copy to key
                                // both the guild row and its member rows.
                                Map<String, Object> copyResultData = new HashMap<>(resultData);
                                saveGuildMembers(copyResultData);
                            }

                            responseExecute(7, responseData);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            Result result2 = new Result(196613, e.getMessage());

                            Map<String, Object> responseData = new HashMap<>();
                            responseData.put("result", result2);

                            responseExecute(7, responseData);
                        }
                    }
                    else {
                        Map<String, Object> responseData = new HashMap<>();
                        responseData.put("result", result);

                        responseExecute(7, responseData);
                    }
                }
            });

            return 1;
        }

        return ErrorCode.GUILD_ID_IS_NULL;
    }

    /**
     * The profile server base URL comes from the session key "profile_api_url" at each call; empty
     * means actions 5 to 8 answer with an error result instead of a request.
     */
    private String getProfileUrl() {
        SessionImpl sessionImpl = SessionImpl.getInstance();

        return sessionImpl.getUrl("profile_api_url");
    }

    /**
     * Copies known fields from one character JSON object into the map, only when the key is
     * present, so absent fields are absent from the map rather than null. A present value that
     * cannot be read as the needed type throws JSONException, which aborts the whole response and
     * makes the caller report a parse error.
     */
    private void parseCharacter(JSONObject characterJSON, Map<String, Object> character)  throws JSONException {
        if (characterJSON.has("joinedCountryCode")) {
            character.put("joinedCountryCode", characterJSON.getString("joinedCountryCode"));
        }
        if (characterJSON.has("region")) {
            character.put("region", characterJSON.getString("region"));
        }
        if (characterJSON.has("playerId")) {
            character.put("playerId", characterJSON.getString("playerId"));
        }
        if (characterJSON.has("worldId")) {
            character.put("worldId", characterJSON.getString("worldId"));
        }
        if (characterJSON.has("representative")) {
            character.put("representative", characterJSON.getString("representative"));
        }
        if (characterJSON.has("profileName")) {
            character.put("profileName", characterJSON.getString("profileName"));
        }
        if (characterJSON.has("greeting")) {
            character.put("greeting", characterJSON.getString("greeting"));
        }
        // Level is read as int and the time fields below as long, so the map holds Integer and
        // Long boxes for these keys.
        if (characterJSON.has("lv")) {
            character.put("lv", characterJSON.getInt("lv"));
        }
        if (characterJSON.has("characterId")) {
            character.put("characterId", characterJSON.getString("characterId"));
        }
        if (characterJSON.has("profileSeq")) {
            character.put("profileSeq", characterJSON.getString("profileSeq"));
        }
        if (characterJSON.has("profileId")) {
            character.put("profileId", characterJSON.getString("profileId"));
        }
        if (characterJSON.has("extraInfo")) {
            character.put("extraInfo", characterJSON.getString("extraInfo"));
        }
        if (characterJSON.has("profileImgURL")) {
            character.put("profileImgURL", characterJSON.getString("profileImgURL"));
        }
        if (characterJSON.has("accessTime")) {
            character.put("accessTime", characterJSON.getLong("accessTime"));
        }
        if (characterJSON.has("gameAccessUtcTimeStamp")) {
            character.put("gameAccessUtcTimeStamp", characterJSON.getLong("gameAccessUtcTimeStamp"));
        }
        if (characterJSON.has("pCreateUtcTimeStamp")) {
            character.put("pCreateUtcTimeStamp", characterJSON.getLong("pCreateUtcTimeStamp"));
        }
        if (characterJSON.has("pModifyUtcTimeStamp")) {
            character.put("pModifyUtcTimeStamp", characterJSON.getLong("pModifyUtcTimeStamp"));
        }
        if (characterJSON.has("createUtcTimeStamp")) {
            character.put("createUtcTimeStamp", characterJSON.getLong("createUtcTimeStamp"));
        }
        if (characterJSON.has("modifyUtcTimeStamp")) {
            character.put("modifyUtcTimeStamp", characterJSON.getLong("modifyUtcTimeStamp"));
        }
        if (characterJSON.has("syncTime")) {
            character.put("syncTime", characterJSON.getLong("syncTime"));
        }

        // guildSummary is kept as a nested map with up to three string fields;
        // saveCharacterDetails later turns it into JSON text for storage.
        if (characterJSON.has("guildSummary")) {
            JSONObject guildSummaryJSON = characterJSON.getJSONObject("guildSummary");

            Map<String, Object> guildSummary = new HashMap<>();
            if (guildSummaryJSON.has("guildId")) {
                guildSummary.put("guildId", guildSummaryJSON.getString("guildId"));
            }
            if (guildSummaryJSON.has("guildName")) {
                guildSummary.put("guildName", guildSummaryJSON.getString("guildName"));
            }
            if (guildSummaryJSON.has("guildAuth")) {
                guildSummary.put("guildAuth", guildSummaryJSON.getString("guildAuth"));
            }

            character.put("guildSummary", guildSummary);
        }
    }

    /**
     * Copies known guild fields that are present; unlike the character parser, the timestamp keys
     * here are spelled with a lowercase "stamp".
     */
    private void parseGuild(JSONObject guildJSON, Map<String, Object> guild) throws JSONException {
        if (guildJSON.has("worldId")) {
            guild.put("worldId", guildJSON.getString("worldId"));
        }
        if (guildJSON.has("name")) {
            guild.put("name", guildJSON.getString("name"));
        }
        if (guildJSON.has("guildId")) {
            guild.put("guildId", guildJSON.getString("guildId"));
        }
        if (guildJSON.has("markUrl")) {
            guild.put("markUrl", guildJSON.getString("markUrl"));
        }
        if (guildJSON.has("note")) {
            guild.put("note", guildJSON.getString("note"));
        }
        if (guildJSON.has("lv")) {
            guild.put("lv", guildJSON.getInt("lv"));
        }
        if (guildJSON.has("limit")) {
            guild.put("limit", guildJSON.getInt("limit"));
        }
        if (guildJSON.has("count")) {
            guild.put("count", guildJSON.getInt("count"));
        }
        if (guildJSON.has("createUtcTimestamp")) {
            guild.put("createUtcTimestamp", guildJSON.getLong("createUtcTimestamp"));
        }
        if (guildJSON.has("modifyUtcTimestamp")) {
            guild.put("modifyUtcTimestamp", guildJSON.getLong("modifyUtcTimestamp"));
        }
        if (guildJSON.has("region")) {
            guild.put("region", guildJSON.getString("region"));
        }
        if (guildJSON.has("syncTime")) {
            guild.put("syncTime", guildJSON.getLong("syncTime"));
        }
        if (guildJSON.has("extraInfo")) {
            guild.put("extraInfo", guildJSON.getString("extraInfo"));
        }
    }

    /**
     * Parses the guild fields first, then each member object; a missing "members" key leaves no
     * members entry, while an empty array gives an empty list.
     */
    private void parseGuildMembers(JSONObject guildJSON, Map<String, Object> guild) throws JSONException {
        parseGuild(guildJSON, guild);
        if (guildJSON.has("members")) {
            JSONArray membersJSON = guildJSON.getJSONArray("members");

            List<Map<String, Object>> members = new ArrayList<>();
            for (int i = 0; i < membersJSON.length(); i++) {
                JSONObject memberJSON = membersJSON.getJSONObject(i);

                Map<String, Object> member = new HashMap<>();
                parseMember(memberJSON, member);

                members.add(member);
            }

            guild.put("members", members);
        }
    }

    /**
     * Copies known member fields that are present; status and lv are read as int and the time
     * fields as long.
     */
    private void parseMember(JSONObject memberJSON, Map<String, Object> member) throws JSONException {
        if (memberJSON.has("playerId")) {
            member.put("playerId", memberJSON.getString("playerId"));
        }
        if (memberJSON.has("profileId")) {
            member.put("profileId", memberJSON.getString("profileId"));
        }
        if (memberJSON.has("representative")) {
            member.put("representative", memberJSON.getString("representative"));
        }
        if (memberJSON.has("profileName")) {
            member.put("profileName", memberJSON.getString("profileName"));
        }
        if (memberJSON.has("characterId")) {
            member.put("characterId", memberJSON.getString("characterId"));
        }
        if (memberJSON.has("authority")) {
            member.put("authority", memberJSON.getString("authority"));
        }
        if (memberJSON.has("greeting")) {
            member.put("greeting", memberJSON.getString("greeting"));
        }
        if (memberJSON.has("extraInfo")) {
            member.put("extraInfo", memberJSON.getString("extraInfo"));
        }
        if (memberJSON.has("createUtcTimestamp")) {
            member.put("createUtcTimestamp", memberJSON.getLong("createUtcTimestamp"));
        }
        if (memberJSON.has("modifyUtcTimestamp")) {
            member.put("modifyUtcTimestamp", memberJSON.getLong("modifyUtcTimestamp"));
        }
        if (memberJSON.has("gameAccessUtcTimeStamp")) {
            member.put("gameAccessUtcTimeStamp", memberJSON.getLong("gameAccessUtcTimeStamp"));
        }
        if (memberJSON.has("accessTime")) {
            member.put("accessTime", memberJSON.getLong("accessTime"));
        }
        if (memberJSON.has("syncTime")) {
            member.put("syncTime", memberJSON.getLong("syncTime"));
        }
        if (memberJSON.has("status")) {
            member.put("status", memberJSON.getInt("status"));
        }
        if (memberJSON.has("lv")) {
            member.put("lv", memberJSON.getInt("lv"));
        }
    }

    /**
     * Extra key-value reply: worldId, extraKey and extraInfo as strings and syncTime as long, each
     * only when present.
     */
    private void parseExtraKV(JSONObject resultDataJSON, Map<String, Object> resultData) throws JSONException {
        if (resultDataJSON.has("worldId")) {
            resultData.put("worldId", resultDataJSON.getString("worldId"));
        }
        if (resultDataJSON.has("extraKey")) {
            resultData.put("extraKey", resultDataJSON.getString("extraKey"));
        }
        if (resultDataJSON.has("extraInfo")) {
            resultData.put("extraInfo", resultDataJSON.getString("extraInfo"));
        }
        if (resultDataJSON.has("syncTime")) {
            resultData.put("syncTime", resultDataJSON.getLong("syncTime"));
        }

    }

    /**
     * Action 8. extraKey is required and must match EXTRA_KEY_PATTERN; worldId, cache and gameCode
     * are optional. It returns a negative code at once on bad input, else 1, with the reply later
     * posted under action 8.
     */
    private int requestExtraValue(final Map<String, Object> data) {
        if (data == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        if (data.containsKey("extraKey")) {
            Object extraKeyObject = data.get("extraKey");
            if (extraKeyObject == null) {
                return ErrorCode.EXTRA_KEY_IS_INVALID;
            }

            String extraKey = null;
            try {
                extraKey = (String) extraKeyObject;
                // Capital letters make the key fail; e.g. "coins" passes, "Coins" returns
                // EXTRA_KEY_IS_INVALID.
                if (!isValid(extraKey, EXTRA_KEY_PATTERN)) {
                    return ErrorCode.EXTRA_KEY_IS_INVALID;
                }
            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "extraKey is not String");
                return ErrorCode.EXTRA_KEY_IS_NOT_STRING;
            }

            String worldId = null;
            if (data.containsKey("worldId")) {
                Object worldIdObject = data.get("worldId");
                if (worldIdObject == null) {
                    return ErrorCode.WORLD_ID_IS_INVALID;
                }

                try {
                    worldId = (String) worldIdObject;
                    if (!isValid(worldId, WORLD_ID_PATTERN)) {
                        return ErrorCode.WORLD_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "worldId is not String");
                    return ErrorCode.WORLD_ID_IS_NOT_STRING;
                }
            }

            boolean cache = false;
            if (data.containsKey("cache")) {
                Object cacheObject = data.get("cache");
                if (cacheObject == null) {
                    return ErrorCode.CACHE_IS_INVALID;
                }

                try {
                    cache = (boolean) cacheObject;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "cache is not boolean");
                    return ErrorCode.CACHE_IS_NOT_BOOLEAN;
                }
            }


            String gameCode = null;
            if (data.containsKey("gameCode")) {
                Object gameCodeObject = data.get("gameCode");
                if (gameCodeObject == null) {
                    return ErrorCode.GAME_CODE_IS_INVALID;
                }

                try {
                    gameCode = (String) gameCodeObject;
                    if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                        return ErrorCode.GAME_CODE_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "gameCode is not String");
                    return ErrorCode.GAME_CODE_IS_NOT_STRING;
                }
            }


            // The cache lookup passes worldId as given, which may be null when the caller left it
            // out.
            if (cache) {
                getExtraKVFromSQLite(extraKey, worldId);
                return 1;
            }

            String url = getProfileUrl();
            if (TextUtils.isEmpty(url)) {
                Result result = new Result(65538, "profile_api_url was not found.");

                Map<String, Object> responseData = new HashMap<>();
                responseData.put("result", result);

                responseExecute(8, responseData);
                return 1;
            }
            ProfileNetwork.ExtraValueDetails details = new ProfileNetwork.ExtraValueDetails();

            if (gameCode != null) details.gameCode = gameCode;
            else details.gameCode = Configuration.getGameCode();
            details.extraKey = extraKey;
            if (!TextUtils.isEmpty(worldId)) details.worldId = worldId;

            ProfileNetwork.requestExtraValue(url, details, new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String response) {
                    if (result.isSuccess()) {
                        try {
                            JSONObject resultJSON = new JSONObject(response);
                            int errorCode = resultJSON.optInt("errorCode", -1);
                            if (errorCode != ERROR_CODE_SUCCESS ) {
                                Result result2 = new Result(65538, "profile server error return");

                                Map<String, Object> responseData = new HashMap<>();
                                responseData.put("result", result2);
                                responseData.put("errorCode", errorCode);

                                responseExecute(8, responseData);
                                return;
                            }

                            Map<String, Object> responseData = new HashMap<>();
                            responseData.put("result", result);

                            JSONObject resultDataJSON = resultJSON.optJSONObject("resultData");
                            if (resultDataJSON != null) {
                                Map<String, Object> resultData = new HashMap<>();

                                parseExtraKV(resultDataJSON, resultData);

                                responseData.put("resultData", resultData);

                                Map<String, Object> copyResultData = new HashMap<>(resultData);
                                saveExtraKV(copyResultData);
                            }

                            responseExecute(8, responseData);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            Result result2 = new Result(196613, e.getMessage());

                            Map<String, Object> responseData = new HashMap<>();
                            responseData.put("result", result2);

                            responseExecute(8, responseData);
                        }
                    }
                    else {
                        Map<String, Object> responseData = new HashMap<>();
                        responseData.put("result", result);

                        responseExecute(8, responseData);
                    }
                }
            });

            return 1;
        }

        return ErrorCode.EXTRA_KEY_IS_NULL;
    }

    /**
     * Every asynchronous result of execute() ends here, keyed by the same action number (3 to 8)
     * the caller passed in. When no listener is registered, the result is dropped without a
     * callback. Delivery is always posted to the main looper, so the listener runs on the UI
     * thread even when the network or SQLite callback fired elsewhere. The listener field is read
     * when the posted runnable runs, not when it is queued, so a result for a listener removed in
     * between is dropped.
     */
    private void responseExecute(final int action, final Map<String, Object> data) {
        if(profileListener == null) {
            com.zalvovan.Log.v(TAG, "'profileListener' is null");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                String msg = "action : " + action + ", map " + String.valueOf(data);

                com.zalvovan.Log.d(TAG, "onReceived_callback " + msg);
                com.zalvovan.Log.APICallback("void Profile.ProfileListener.onReceived()", msg);

                // Read once into a local so the null check and the call use the same value even if
                // the field changes in between.
                Profile.ProfileListener listener = profileListener;
                if (listener != null) {
                    listener.onReceived(action, data);
                }
            }
        });
    }

    /**
     * Public entry point: returns 1 when the action was accepted, a negative ErrorCode value for
     * bad input, and -999 for an action number outside 1 to 8. Actions 1 and 2 finish before
     * returning; actions 3 to 8 report later through the listener with the same action number.
     */
    public int execute(int action, Map<String, Object> data) {
        switch (action) {
            case 1:
                if (data == null) {
                    return ErrorCode.MAP_IS_NULL;
                }

                // Action 1 requires characterId; a missing key gives CHARACTER_ID_IS_NULL, a null
                // value or one failing the pattern gives CHARACTER_ID_IS_INVALID, and nothing is
                // stored in those cases.
                if (data.containsKey("characterId")) {
                    Object object = data.get("characterId");
                    if (object == null) {
                        return ErrorCode.CHARACTER_ID_IS_INVALID;
                    }
                    try {
                        String characterID = (String) object;
                        if (!isValid(characterID, CHARACTER_ID_PATTERN)) {
                            return ErrorCode.CHARACTER_ID_IS_INVALID;
                        }

                        // Stored only after the pattern check, so invalid IDs never reach the
                        // extension caches through this path.
                        setCharacterID(characterID);
                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "characterId is not String");
                        return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                    }
                } else {
                    return ErrorCode.CHARACTER_ID_IS_NULL;
                }
                return 1;

            case 2:
                // Action 2 needs no data; data may be null and is ignored.
                setCharacterID(null);
                return 1;

            case 3:
                // The game token is checked before the map, so an empty token with a null map
                // returns GAME_TOKEN_IS_NULL_OR_EMPTY, not MAP_IS_NULL.
                if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                    com.zalvovan.Log.e(TAG, "'gameToken' is null or empty");
                    return ErrorCode.GAME_TOKEN_IS_NULL_OR_EMPTY;
                }

                if (data == null) {
                    return ErrorCode.MAP_IS_NULL;
                }

                if (data.containsKey("tag")) {
                    Object object = data.get("tag");
                    if (object == null) {
                        return ErrorCode.TAG_IS_INVALID;
                    }
                    String tag = null;
                    try {
                        tag = (String) object;
                        // Tags are limited by length only: 1 to TAG_MAX_LENGTH characters.
                        if (!isValid(tag, TAG_MAX_LENGTH)) {
                            return ErrorCode.TAG_IS_INVALID;
                        }
                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "tag is not String");
                        return ErrorCode.TAG_IS_NOT_STRING;
                    }

                    // Optional; when absent the tag is set without a character.
                    String characterId = null;
                    if (data.containsKey("characterId")) {
                        Object characterIdValue = data.get("characterId");
                        if (characterIdValue == null) {
                            return ErrorCode.CHARACTER_ID_IS_INVALID;
                        }
                        try {
                            characterId = (String) characterIdValue;
                            if (!isValid(characterId, CHARACTER_ID_PATTERN)) {
                                return ErrorCode.CHARACTER_ID_IS_INVALID;
                            }
                        } catch (ClassCastException e) {
                            com.zalvovan.Log.w(TAG, "characterId is not String");
                            return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                        }
                    }

                    // The tag listener's Result is wrapped in a map under "result" and posted as
                    // action 3.
                    requestSetTag(tag, characterId, new Profile.SetTagListener() {
                        @Override
                        public void onReceived(Result result) {
                            Map<String, Object> responseData = new HashMap<>();
                            responseData.put("result", result);

                            responseExecute(3, responseData);
                        }
                    });
                } else {
                    return ErrorCode.TAG_IS_NULL;
                }
                return 1;

            case 4:
                String characterId = null;
                // data may be null here; it then means no character filter, and the tag request is
                // still sent.
                if (data != null && data.containsKey("characterId")) {
                    Object object = data.get("characterId");
                    if (object == null) {
                        return ErrorCode.CHARACTER_ID_IS_INVALID;
                    }
                    try {
                        characterId = (String) object;
                        if (!isValid(characterId, CHARACTER_ID_PATTERN)) {
                            return ErrorCode.CHARACTER_ID_IS_INVALID;
                        }
                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "characterId is not String");
                        return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                    }
                }

                // The reply map holds "result" and "tagList"; the list is never null, as
                // requestGetTag creates it before checking the result.
                requestGetTag(characterId, new Profile.RequestMyTagListener() {
                    @Override
                    public void onReceived(Result result, List<String> tagList) {
                        Map<String, Object> responseData = new HashMap<>();
                        responseData.put("result", result);
                        responseData.put("tagList", tagList);

                        responseExecute(4, responseData);
                    }
                });
                return 1;

            case 5:
                return requestProfileDetails(data);

            case 6:
                return requestGuildDetails(data);

            case 7:
                return requestGuildMembersDetails(data);

            case 8:
                return requestExtraValue(data);
        }

        // Reached for any action number outside 1 to 8.
        return -999;
    }


    /**
     * Prefers the session key "gatewayUrl_profile"; an empty or missing value falls back to the
     * platform gateway URL.
     */
    private String getGatewayUrl() {
        String gatewayUrl = SessionImpl.getInstance().getUrl("gatewayUrl_profile");
        if (!TextUtils.isEmpty(gatewayUrl)) {
            return gatewayUrl;
        }

        // fall back to the platform gateway URL when the session has none
        return PlatformDetails.INSTANCE.getGatewayUrl();
    }

    /**
     * Example: a configured path of "" or null gives the default, while "/v2/tag/set" is used as
     * given.
     */
    private String getApiPath(String configuredPath, String defaultPath) {
        return TextUtils.isEmpty(configuredPath) ? defaultPath : configuredPath;
    }

    /**
     * Applies URI normalization to the joined string, which resolves "." and ".." path segments; a
     * string that does not parse as a URI is returned unchanged, so the request still uses the raw
     * URL.
     */
    private String normalizeUrl(String url) {
        String normalized = url;
        try {
            normalized = new URI(url).normalize().toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return normalized;
    }

    /**
     * Compares the version stored by ProfileDataManager with this build's constant and, on a
     * mismatch, stores the constant, so it returns true once per version change and false on later
     * calls.
     */
    boolean isNewVersion(Context context) {
        final String VERSION = "4.9.0.1.1";
        boolean isNewVersion = !ProfileDataManager.getVersion(context).equals(VERSION);
        if (isNewVersion) {
            ProfileDataManager.setVersion(context, VERSION);
        }
        return isNewVersion;
    }

    @Override
    public void onCreatedSession() {
        // The application context is used both for the stored version and for the SQLite helper.
        Context context = ActivityManager.getInstance().getApplicationContext();

        // The new-version log is sent before the helper is created and does not affect it.
        if (isNewVersion(context)) {
            ProfileLog.sendNewVersion("Profile", Profile.VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        // Creates the SQLite helper; until this runs, every save is skipped with a warning and
        // every cache read replies with an empty map. Each call builds a new helper, replacing the
        // previous one.
        profileDataHelper = new ProfileDataHelper(context);
    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onUpdatedSession(int reason) {

    }

    @Override
    public void onInitializedSession() {
        // A new session starts without a character ID; the caches are cleared only when one was
        // set, so an unset ID causes no cache calls.
        if (!TextUtils.isEmpty(characterID)) {
            characterID = null;
            removeCharacterID();
        }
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
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }
}
