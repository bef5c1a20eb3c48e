/*
 * Registers one constant for each required key, whose path is the key without "Url", plus
 * gatewayUrl, then answers the constants, sign-in and refresh routes; other areas reach players
 * through of() and playerOfToken. The constants answer has resCode 1 unless the service code
 * matches its fixed name (case ignored) and a gameCode is given. It has resCode 2 when the
 * checksum equals the MD5 hex of the constant list's JSON text, and otherwise carries the list
 * itself. Sign-in with a playerId needs that player bound to that device; without one it reuses
 * the device's player or creates one with a random upper-case id. Each sign-in or refresh replaces
 * the game token, so an older token stops matching.
 */
package platform.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The constants server and the auth server's sign-in: players kept per device key, a new game
 * token per sign-in.
 */
public final class SessionApi implements PlatformServer.Api {
    /** The constants that the SDK requires (SessionNetwork.NETMARBLES_URLS), each a path here. */
    private static final String[] REQUIRED = {"attributionUrl", "applicationSignUrl", "authUrl", "consultUrl", "couponUrl",
            "gameInfoUrl", "loginUrl", "logUrl", "marblePopUrl", "noticeUrl", "pushUrl", "reviewInfoUrl", "reviewUrl",
            "webviewUrl", "cafeUrl", "latencyUrl", "columbusPushUrl", "eventCalendarUrl"};

    /** A player of the auth server. */
    public static final class Player {
        public final String playerId;
        public String deviceKey;
        public final String joinedCountryCode;
        public String gameToken = "";

        Player(String playerId, String deviceKey, String joinedCountryCode) {
            this.playerId = playerId;
            this.deviceKey = deviceKey;
            this.joinedCountryCode = joinedCountryCode;
        }
    }

    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, String> playerOfDevice = new ConcurrentHashMap<>();
    private PlatformServer server;

    @Override
    public void register(PlatformServer server) {
        this.server = server;
        for (String key : REQUIRED) {
            server.constant(key, "/" + key.replace("Url", ""));
        }
        server.constant("gatewayUrl", "/gateway");
        server.route("/v2/commonCs/getKey", this::constants);
        server.route("/auth/signin", this::signIn);
        server.route("/auth/refresh", this::refresh);
        server.set(SessionApi.class.getName(), this);
    }

    /** The session area of the running server. */
    public static SessionApi of(PlatformServer server) {
        return server.setting(SessionApi.class.getName(), null);
    }

    /** The player that holds this game token, null for none. */
    public Player playerOfToken(String gameToken) {
        for (Player player : players.values()) {
            if (!gameToken.isEmpty() && player.gameToken.equals(gameToken)) {
                return player;
            }
        }
        return null;
    }

    public Player player(String playerId) {
        return players.get(playerId);
    }

    /** Hands the player to this device: its next sign-in there is as this player. */
    public void moveToDevice(Player player, String deviceKey) {
        playerOfDevice.remove(player.deviceKey);
        player.deviceKey = deviceKey;
        playerOfDevice.put(deviceKey, player.playerId);
    }

    private PlatformServer.Response constants(PlatformServer.Request request) throws Exception {
        JSONObject answer = new JSONObject();
        answer.put("geoLocation", server.setting("country", "KR"));
        answer.put("clientIp", request.clientIp);
        answer.put("geoIPs", new JSONArray().put(new JSONObject().put("type", 1).put("isoCity", server.setting("city", "Seoul"))));
        if (!"netmarbles".equalsIgnoreCase(request.param("serviceCode")) || request.param("gameCode").isEmpty()) {
            return PlatformServer.Response.json(answer.put("resCode", 1));
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, String> constant : server.constants().entrySet()) {
            result.put(new JSONObject().put("key", constant.getKey()).put("value", constant.getValue()));
        }
        String text = result.toString();
        if (md5(text).equals(request.param("checksum"))) {
            return PlatformServer.Response.json(answer.put("resCode", 2));
        }
        // "result" goes last: the SDK keeps the raw text after its "result": marker
        return PlatformServer.Response.json(answer.put("resCode", 0).put("result", result));
    }

    private PlatformServer.Response signIn(PlatformServer.Request request) throws Exception {
        String deviceKey = request.param("deviceKey");
        String playerId = request.param("playerId");
        if (request.param("gameCode").isEmpty() || deviceKey.isEmpty()) {
            return error(1001, "gameCode and deviceKey are required");
        }
        Player player;
        if (!playerId.isEmpty()) {
            player = players.get(playerId);
            if (player == null) {
                return error(1008, "no player " + playerId);
            }
            if (!player.deviceKey.equals(deviceKey)) {
                return error(1009, "player " + playerId + " is not of this device");
            }
        } else {
            String known = playerOfDevice.get(deviceKey);
            player = known != null ? players.get(known) : null;
            if (player == null) {
                String country = request.param("countryCode").isEmpty() ? server.setting("country", "KR") : request.param("countryCode");
                player = new Player(UUID.randomUUID().toString().replace("-", "").toUpperCase(), deviceKey, country);
                players.put(player.playerId, player);
                playerOfDevice.put(deviceKey, player.playerId);
            }
        }
        player.gameToken = UUID.randomUUID().toString();
        return ok(player);
    }

    private PlatformServer.Response refresh(PlatformServer.Request request) throws Exception {
        Player player = playerOfToken(request.param("gameToken"));
        if (player == null || !player.playerId.equals(request.param("playerId"))) {
            return error(1010, "game token is not valid");
        }
        player.gameToken = UUID.randomUUID().toString();
        return ok(player);
    }

    private PlatformServer.Response ok(Player player) throws Exception {
        JSONObject data = new JSONObject();
        data.put("playerId", player.playerId);
        data.put("gameToken", player.gameToken);
        data.put("joinedCountryCode", player.joinedCountryCode);
        data.put("region", "KR".equals(player.joinedCountryCode) ? "KR" : "GLOBAL");
        data.put("channels", ChannelApi.of(server).channelsOf(player.playerId));
        return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("errorMessage", "success").put("resultData", data));
    }

    private static PlatformServer.Response error(int code, String message) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("errorCode", code).put("errorMessage", message));
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
