/*
 * Keeps tags, character profiles, guilds and extra values in concurrent maps keyed by slash-joined
 * strings, and answers the routes that register binds under /profile with an
 * errorCode/errorMessage envelope. register has to run first: of() finds this area only through
 * the setting it stores, and setTag reaches SessionApi through the server it keeps. Setting a tag
 * needs a game token that SessionApi maps to the named player, while reading tags, profiles,
 * guilds or extra values checks no token. A profile answer copies each stored character whose key
 * starts with the game and player, and whose worldId and characterId match when the request gives
 * them. It adds a guildSummary from any guild of that game that lists the character as a member,
 * so a later match overwrites an earlier one, then stamps syncTime. Guild and extra reads also
 * answer copies, so the stamps and the removed members never change what is stored.
 */
package platform.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the platform's profile server: the tags that players set on themselves or their
 * characters, and the character profiles, guilds and extra values that the game's server keeps
 * there (a test puts them in through putCharacter, putGuild and putExtra), each per game.
 */
public final class ProfileApi implements PlatformServer.Api {
    static final String BASE = "/profile";

    /** Tags by "game/player/character" ("" for the player's own). */
    private final Map<String, Set<String>> tags = new ConcurrentHashMap<>();
    /** Characters by "game/player/character", guilds by "game/guild/world", extra values by "game/key/world". */
    private final Map<String, JSONObject> characters = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> guilds = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> extras = new ConcurrentHashMap<>();
    private PlatformServer server;

    @Override
    public void register(PlatformServer server) {
        this.server = server;
        server.constant("gatewayUrl_profile", BASE);
        server.constant("profile_api_url", BASE);
        // paths under the gateway, kept as given
        server.constants().put("profileSetTagPath", "/tag/client/set");
        server.constants().put("profileGetTagPath", "/tag/get");
        server.route(BASE + "/tag/client/set", this::setTag);
        server.route(BASE + "/tag/get", this::getTag);
        server.route(BASE + "/profile/v4/get", this::getProfiles);
        server.route(BASE + "/guild/get", request -> getGuild(request, false));
        server.route(BASE + "/guild/members/get", request -> getGuild(request, true));
        server.route(BASE + "/extrakv/get", this::getExtra);
        server.set(ProfileApi.class.getName(), this);
    }

    /** The profile area of the running server. */
    public static ProfileApi of(PlatformServer server) {
        return server.setting(ProfileApi.class.getName(), null);
    }

    /** The tags kept for a player ("" as characterId for the player's own). */
    public Set<String> tags(String gameCode, String playerId, String characterId) {
        return tags.getOrDefault(gameCode + "/" + playerId + "/" + characterId, Set.of());
    }

    /** The game's server writes a character's profile: playerId, characterId, worldId, profileName, lv... */
    public void putCharacter(String gameCode, JSONObject character) {
        characters.put(gameCode + "/" + character.optString("playerId") + "/" + character.optString("characterId"), character);
    }

    /** The game's server writes a guild: guildId, worldId, name, lv, limit... and members[]. */
    public void putGuild(String gameCode, JSONObject guild) {
        guilds.put(gameCode + "/" + guild.optString("guildId") + "/" + guild.optString("worldId"), guild);
    }

    public void putExtra(String gameCode, String worldId, String extraKey, String extraInfo) throws Exception {
        extras.put(gameCode + "/" + extraKey + "/" + worldId, new JSONObject().put("worldId", worldId).put("extraKey", extraKey).put("extraInfo", extraInfo));
    }

    private PlatformServer.Response setTag(PlatformServer.Request request) throws Exception {
        String playerId = request.param("playerId");
        if (request.param("appCode").isEmpty() || request.param("tagCode").isEmpty()) {
            return error(2001, "appCode and tagCode are required");
        }
        SessionApi.Player player = SessionApi.of(server).playerOfToken(request.param("gameToken"));
        if (player == null || !player.playerId.equals(playerId)) {
            return error(2003, "game token is not valid for " + playerId);
        }
        tags.computeIfAbsent(request.param("appCode") + "/" + playerId + "/" + request.param("characterId"), key -> new CopyOnWriteArraySet<>())
                .add(request.param("tagCode"));
        return ok(null);
    }

    private PlatformServer.Response getTag(PlatformServer.Request request) throws Exception {
        JSONArray result = new JSONArray();
        for (String tag : tags(request.param("appCode"), request.param("playerId"), request.param("characterId"))) {
            result.put(new JSONObject().put("tagCode", tag).put("characterId", request.param("characterId")));
        }
        return ok(result);
    }

    /** The player's characters in the game, narrowed to a world and a character when asked, each with its guild. */
    private PlatformServer.Response getProfiles(PlatformServer.Request request) throws Exception {
        String gameCode = request.param("gameCode");
        String prefix = gameCode + "/" + request.param("playerId") + "/";
        JSONArray result = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : characters.entrySet()) {
            JSONObject character = new JSONObject(entry.getValue().toString());
            if (!entry.getKey().startsWith(prefix) || !matches(request, character, "worldId") || !matches(request, character, "characterId")) {
                continue;
            }
            for (Map.Entry<String, JSONObject> guild : guilds.entrySet()) {
                JSONArray members = guild.getValue().optJSONArray("members");
                for (int i = 0; guild.getKey().startsWith(gameCode + "/") && members != null && i < members.length(); i++) {
                    JSONObject member = members.getJSONObject(i);
                    if (member.optString("playerId").equals(character.optString("playerId"))
                            && member.optString("characterId").equals(character.optString("characterId"))) {
                        character.put("guildSummary", new JSONObject().put("guildId", guild.getValue().optString("guildId"))
                                .put("guildName", guild.getValue().optString("name")).put("guildAuth", member.optString("authority")));
                    }
                }
            }
            result.put(character.put("syncTime", System.currentTimeMillis()));
        }
        return ok(result);
    }

    private PlatformServer.Response getGuild(PlatformServer.Request request, boolean withMembers) throws Exception {
        JSONObject kept = guilds.get(request.param("gameCode") + "/" + request.param("guildId") + "/" + request.param("worldId"));
        if (kept == null) {
            return error(2004, "no guild " + request.param("guildId"));
        }
        JSONObject guild = new JSONObject(kept.toString());
        JSONArray members = guild.optJSONArray("members");
        guild.put("count", members == null ? 0 : members.length()).put("syncTime", System.currentTimeMillis());
        if (!withMembers) {
            guild.remove("members");
        }
        return ok(guild);
    }

    private PlatformServer.Response getExtra(PlatformServer.Request request) throws Exception {
        JSONObject kept = extras.get(request.param("gameCode") + "/" + request.param("extraKey") + "/" + request.param("worldId"));
        if (kept == null) {
            return error(2004, "no extra value " + request.param("extraKey"));
        }
        return ok(new JSONObject(kept.toString()).put("syncTime", System.currentTimeMillis()));
    }

    private static boolean matches(PlatformServer.Request request, JSONObject character, String key) {
        return request.param(key).isEmpty() || request.param(key).equals(character.optString(key));
    }

    private static PlatformServer.Response ok(Object resultData) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("errorMessage", "success").putOpt("resultData", resultData));
    }

    private static PlatformServer.Response error(int code, String message) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("errorCode", code).put("errorMessage", message));
    }
}
