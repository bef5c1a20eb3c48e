package platform.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform's review server: GET gatewayUrl + reviewInfoPath (/review/v2/goodReview) answers
 * whether the game asks the player for a store review, how often (accessCount), with which texts,
 * store package and version, as it keeps them per player (a test changes them through review());
 * the player is the one whose game token comes in the gameToken header. Under reviewConsultUrl
 * (/reviewConsult/game/{gameCode}/reply) is the opinion page, whose send link closes the web view
 * with resultCode 1.
 */
public final class ReviewApi implements PlatformServer.Api {
    /** The review of each player by player id. */
    private final Map<String, JSONObject> reviews = new ConcurrentHashMap<>();
    private PlatformServer server;

    @Override
    public void register(PlatformServer server) {
        this.server = server;
        // a path under gatewayUrl, kept as given
        server.constants().put("reviewInfoPath", "/review/v2/goodReview");
        server.constant("reviewConsultUrl", "/reviewConsult");
        server.route("/gateway/review/v2/goodReview", this::goodReview);
        server.route("/reviewConsult/game/", this::opinionPage);
        server.set(ReviewApi.class.getName(), this);
    }

    /** The review area of the running server. */
    public static ReviewApi of(PlatformServer server) {
        return server.setting(ReviewApi.class.getName(), null);
    }

    /** What the server answers this player (open, accessCount, version, the texts...), to change. */
    public JSONObject review(String playerId) {
        return reviews.computeIfAbsent(playerId, id -> {
            try {
                return new JSONObject().put("open", true).put("accessCount", 1).put("version", 1).put("locale", "en_US")
                        .put("title", "Enjoying the game?").put("description", "Rate it in the store and get a reward.")
                        .put("buttonMarket", "Rate it").put("buttonOpinion", "Tell us").put("buttonLater1", "Later")
                        .put("buttonLater2", "Do not ask again").put("rewardTitle", "Thank you!")
                        .put("rewardDesc", "Your reward is in the mailbox.").put("buttonClose", "OK");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private PlatformServer.Response goodReview(PlatformServer.Request request) throws Exception {
        SessionApi.Player player = SessionApi.of(server).playerOfToken(request.headers.getOrDefault("gametoken", ""));
        if (player == null || !player.playerId.equals(request.param("userKey"))) {
            return error(1010, "game token is not valid for " + request.param("userKey"));
        }
        if (request.param("serviceCode").isEmpty()) {
            return error(1001, "serviceCode is required");
        }
        JSONObject answer = new JSONObject(review(player.playerId).toString());
        if (!answer.has("marketUrl")) {
            // the game's own store page: its package is com.zalvovan.<gameCode>
            answer.put("marketUrl", new JSONObject().put("googlePackage", "com.zalvovan." + request.param("serviceCode")));
        }
        return PlatformServer.Response.json(answer.put("errorCode", 0).put("errorMessage", "success"));
    }

    private PlatformServer.Response opinionPage(PlatformServer.Request request) {
        if (SessionApi.of(server).player(request.param("pinId")) == null) {
            return PlatformServer.Response.status(401, "no player " + request.param("pinId"));
        }
        String closeLink = "nm" + request.param("gameCode") + "://nmwebview/close";
        return PlatformServer.Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Opinion</title></head><body>"
                + "<h1>Your opinion</h1><textarea></textarea><p><a href=\"" + closeLink + "?resultCode=1\">Send</a> <a href=\""
                + closeLink + "\">Cancel</a></p></body></html>");
    }

    private static PlatformServer.Response error(int code, String message) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("errorCode", code).put("errorMessage", message));
    }
}
