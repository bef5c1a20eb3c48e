package platform.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The push server (the constant pushUrl, /push): the push token of each device of a signed-in
 * player, and each player's three allow settings. A request names its player by the game token
 * of its sign-in, in the gameToken header; an unknown game token is refused.
 */
public final class PushApi implements PlatformServer.Api {
    private static final String[] ALLOW_TYPES = {"notice", "game", "nightNotice"};

    /** Push tokens by player id, then by device key. */
    private final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();
    /** Allow settings by player id. */
    private final Map<String, Map<String, String>> allows = new ConcurrentHashMap<>();
    private PlatformServer server;

    @Override
    public void register(PlatformServer server) {
        this.server = server;
        server.route("/push/device", this::device);
        server.route("/push/allow", this::allow);
        server.set(PushApi.class.getName(), this);
    }

    /** The push area of the running server. */
    public static PushApi of(PlatformServer server) {
        return server.setting(PushApi.class.getName(), null);
    }

    /** The push token registered for this player's device, null for none. */
    public String token(String playerId, String deviceKey) {
        return tokens.getOrDefault(playerId, Map.of()).get(deviceKey);
    }

    /** The player's allow settings, ON or OFF by name. */
    public Map<String, String> allows(String playerId) {
        // unless the player says otherwise: notices and game news on, nothing at night
        return allows.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>(Map.of("notice", "ON", "game", "ON", "nightNotice", "OFF")));
    }

    private PlatformServer.Response device(PlatformServer.Request request) throws Exception {
        SessionApi.Player player = SessionApi.of(server).playerOfToken(request.headers.getOrDefault("gametoken", ""));
        if (player == null) {
            return error(1010, "game token is not valid");
        }
        if (request.param("deviceKey").isEmpty() || request.param("pushToken").isEmpty()) {
            return error(1001, "deviceKey and pushToken are required");
        }
        tokens.computeIfAbsent(player.playerId, id -> new ConcurrentHashMap<>()).put(request.param("deviceKey"), request.param("pushToken"));
        return ok(new JSONObject());
    }

    private PlatformServer.Response allow(PlatformServer.Request request) throws Exception {
        SessionApi.Player player = SessionApi.of(server).playerOfToken(request.headers.getOrDefault("gametoken", ""));
        if (player == null) {
            return error(1010, "game token is not valid");
        }
        Map<String, String> allow = allows(player.playerId);
        if ("POST".equals(request.method)) {
            for (String type : ALLOW_TYPES) {
                if (!request.param(type).matches("ON|OFF")) {
                    return error(1001, type + " must be ON or OFF");
                }
            }
            for (String type : ALLOW_TYPES) {
                allow.put(type, request.param(type));
            }
        }
        return ok(new JSONObject(allow));
    }

    private static PlatformServer.Response ok(JSONObject data) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("errorMessage", "success").put("resultData", data));
    }

    private static PlatformServer.Response error(int code, String message) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("errorCode", code).put("errorMessage", message));
    }
}
