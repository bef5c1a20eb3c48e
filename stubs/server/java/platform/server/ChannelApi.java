package platform.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The auth server's channel links: which channel account (a channel code and the account's id
 * there) belongs to which player. On authUrl, /channel/get tells who holds an account and
 * /channel/set unlinks; on the gateway, /mobileauth/v2/players/{playerId}/channels/{code} links
 * the account that its credential proves (an id token's "sub", a Facebook token's user, a Twitter
 * access token's user, the e-mail server's access token), and .../profiles lists the holders of
 * several accounts. Every call needs the player's game token (else HTTP 401).
 */
public final class ChannelApi implements PlatformServer.Api {
    private static final String GATEWAY_PLAYERS = "/gateway/mobileauth/v2/players/";
    /** The channels' keys in a sign-in answer, by code; in a profiles answer each gets "Key" added. */
    private static final Map<String, String> KEYS = Map.of("1", "facebook", "29", "googleId", "20", "mailUser",
            "12", "twitter", "26", "signInWithApple");

    /** The player that holds each account, by "code:id". */
    private final Map<String, String> holders = new ConcurrentHashMap<>();
    private PlatformServer server;

    @Override
    public void register(PlatformServer server) {
        this.server = server;
        server.route("/auth/channel/get", this::get);
        server.route("/auth/channel/set", this::set);
        server.route(GATEWAY_PLAYERS, this::link);
        server.set(ChannelApi.class.getName(), this);
    }

    public static ChannelApi of(PlatformServer server) {
        return server.setting(ChannelApi.class.getName(), null);
    }

    /** The accounts that the player holds, by the sign-in answer's keys. */
    public JSONObject channelsOf(String playerId) throws Exception {
        JSONObject channels = new JSONObject();
        for (Map.Entry<String, String> holder : holders.entrySet()) {
            String[] account = holder.getKey().split(":", 2);
            if (holder.getValue().equals(playerId)) {
                channels.put(KEYS.getOrDefault(account[0], account[0]), account[1]);
            }
        }
        return channels;
    }

    /** The signed-in player of this game token, when it is the player named; else null. */
    private SessionApi.Player player(PlatformServer.Request request, String playerId) {
        SessionApi.Player player = SessionApi.of(server).playerOfToken(request.param("gameToken"));
        return player != null && player.playerId.equals(playerId) ? player : null;
    }

    private PlatformServer.Response get(PlatformServer.Request request) throws Exception {
        SessionApi.Player player = player(request, request.param("playerId"));
        if (player == null) {
            return PlatformServer.Response.status(401, "game token is not valid");
        }
        String holder = holders.getOrDefault(request.param("channelCode") + ":" + request.param("channelId"), "");
        return answer(player, new JSONObject().put("playerId", holder));
    }

    private PlatformServer.Response set(PlatformServer.Request request) throws Exception {
        SessionApi.Player player = player(request, request.param("playerId"));
        if (player == null) {
            return PlatformServer.Response.status(401, "game token is not valid");
        }
        if (!request.param("channelId").isEmpty()) {
            return error(1102, "a link needs the account's credential: link on the gateway");
        }
        unlink(player.playerId, request.param("channelCode"));
        return answer(player, new JSONObject().put("playerId", ""));
    }

    private PlatformServer.Response link(PlatformServer.Request request) throws Exception {
        String[] path = request.path.substring(GATEWAY_PLAYERS.length()).split("/");
        SessionApi.Player player = player(request, path[0]);
        if (player == null || path.length < 3) {
            return PlatformServer.Response.status(401, "game token is not valid");
        }
        String code = path[2];
        if (path.length > 3) {
            JSONArray players = new JSONArray();
            JSONArray ids = new JSONObject(request.body).getJSONArray("channelIds");
            for (int i = 0; i < ids.length(); i++) {
                String holder = holders.get(code + ":" + ids.getString(i));
                if (holder != null) {
                    players.put(new JSONObject().put("playerId", holder).put(KEYS.getOrDefault(code, code) + "Key", ids.getString(i)));
                }
            }
            return PlatformServer.Response.json(new JSONObject().put("resultCode", 200)
                    .put("resultData", new JSONObject().put("players", players)));
        }
        String id = accountOf(code, request);
        if (id == null) {
            return error(1101, "the channel's credential is not valid");
        }
        String target = request.param("targetPlayerId");
        String holder = holders.get(code + ":" + id);
        if (target.equals(player.playerId)) {
            unlink(player.playerId, code);
            holders.put(code + ":" + id, player.playerId);
        } else if (target.equals(holder)) {
            SessionApi.of(server).moveToDevice(SessionApi.of(server).player(holder), request.param("deviceKey"));
        } else {
            return error(1103, "player " + target + " does not hold this account");
        }
        return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("errorMessage", "success"));
    }

    /** The account's id that the request's credential proves, null when it proves none. */
    private String accountOf(String code, PlatformServer.Request request) {
        try {
            switch (code) {
                case "1": {
                    // the Facebook stand-in's unexpired token, whose user id its Graph answers with
                    JSONObject token = new JSONObject(new String(Base64.getUrlDecoder().decode(request.param("channelAccessToken")), StandardCharsets.UTF_8));
                    return token.getLong("expires") > System.currentTimeMillis() / 1000 ? token.getString("user_id") : null;
                }
                case "12":
                    return TwitterApi.of(server).userOf(request.param("channelAccessToken"), request.param("channelAccessTokenSecret"));
                case "29": {
                    JSONObject claims = claims(request.param("googleIdToken"));
                    return claims.getString("aud").equals(request.param("googleClientId")) ? claims.getString("sub") : null;
                }
                case "26":
                    return claims(request.param("identityToken")).getString("sub");
                case "20":
                    return EmailAuthApi.of(server).userKeyOf(request.param("channelAccessToken"));
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The claims of a JWT (its signature is not checked here). */
    private static JSONObject claims(String jwt) throws Exception {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    private void unlink(String playerId, String code) {
        holders.entrySet().removeIf(holder -> holder.getKey().startsWith(code + ":") && holder.getValue().equals(playerId));
    }

    private PlatformServer.Response answer(SessionApi.Player player, JSONObject data) throws Exception {
        data.put("channels", channelsOf(player.playerId));
        return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("errorMessage", "success").put("resultData", data));
    }

    private static PlatformServer.Response error(int code, String message) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("errorCode", code).put("errorMessage", message));
    }
}
