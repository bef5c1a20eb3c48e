package platform.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform's terms servers. Terms (the constant tosApiUrl, /tos): the game's terms (setting
 * "terms", code to title; "tosVersion") with each player's agreements, which it keeps, and the
 * terms page. Buy limit (buyLimitUrl, /buylimit): each player's buy-limit level and its expiry,
 * given by the age page. COPPA (coppaUrl, /coppa): each player's status (1 until the player
 * registers one) under the age limit (setting "coppaAge"), and the parent e-mail page. The
 * settings "termsErrorCode" and "buyLimitResultCode" make the terms and buy-limit answers fail.
 */
public final class TermsApi implements PlatformServer.Api {
    /** A player's buy-limit level and when it expires (ms). */
    private static final class Level {
        final int level;
        final long expiration;

        Level(int level, long expiration) {
            this.level = level;
            this.expiration = expiration;
        }
    }

    private final Map<String, Map<String, Boolean>> agreements = new ConcurrentHashMap<>();
    private final Map<String, Level> levels = new ConcurrentHashMap<>();
    private final Map<String, Integer> coppaStatus = new ConcurrentHashMap<>();
    /** The parent e-mail that each player under the age limit gave. */
    public final Map<String, String> parentEmails = new ConcurrentHashMap<>();
    private PlatformServer server;

    @Override
    public void register(PlatformServer server) {
        this.server = server;
        server.constant("tosApiUrl", "/tos");
        server.constant("buyLimitUrl", "/buylimit");
        server.constant("useBuyLimit", "true");
        server.constant("buyLimitCountries", "KR,JP");
        server.constant("coppaUrl", "/coppa");
        server.constant("coppaBackButton", "true");
        server.route("/tos/v1/terms", this::terms);
        server.route("/tos/v1/agreements", this::agree);
        server.route("/tos/terms", this::termsPage);
        server.route("/buylimit/v1/buylimit/user", this::buyLimitLevel);
        server.route("/buylimit/buylimit", this::buyLimitPage);
        server.route("/buylimit/buylimit/confirm", this::buyLimitConfirm);
        server.route("/coppa/v1/coppa/status", this::coppaStatus);
        server.route("/coppa/v1/coppa/register", this::coppaRegister);
        server.route("/coppa/email", this::coppaEmail);
        server.set(TermsApi.class.getName(), this);
    }

    /** The terms area of the running server. */
    public static TermsApi of(PlatformServer server) {
        return server.setting(TermsApi.class.getName(), null);
    }

    /** The level that the buy-limit page gives the player, as the page stores it. */
    public void putBuyLimit(String playerId, int level, long expiration) {
        levels.put(playerId, new Level(level, expiration));
    }

    private Map<String, String> gameTerms() {
        Map<String, String> terms = new LinkedHashMap<>();
        terms.put("TOS", "Terms of Service");
        terms.put("PRIVACY", "Privacy Policy");
        return server.setting("terms", terms);
    }

    /** The player that the game token in the gameToken header or parameter holds, if it is the playerId's. */
    private SessionApi.Player player(PlatformServer.Request request) {
        String token = request.headers.getOrDefault("gametoken", request.param("gameToken"));
        SessionApi.Player player = SessionApi.of(server).playerOfToken(token);
        return player != null && player.playerId.equals(request.param("playerId")) ? player : null;
    }

    private PlatformServer.Response terms(PlatformServer.Request request) throws Exception {
        SessionApi.Player player = player(request);
        if (player == null || server.setting("termsErrorCode", 0) != 0) {
            return error(player == null ? 1010 : server.setting("termsErrorCode", 0), "terms are not available");
        }
        Map<String, Boolean> agreed = agreements.getOrDefault(player.playerId, Map.of());
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> terms : gameTerms().entrySet()) {
            list.put(new JSONObject().put("termsCode", terms.getKey()).put("title", terms.getValue())
                    .put("agreed", agreed.getOrDefault(terms.getKey(), false)));
        }
        return ok(new JSONObject().put("tosVersion", server.setting("tosVersion", "1")).put("terms", list));
    }

    private PlatformServer.Response agree(PlatformServer.Request request) throws Exception {
        SessionApi.Player player = player(request);
        if (player == null || !"POST".equals(request.method)) {
            return error(1010, "game token is not valid");
        }
        JSONObject given = new JSONObject(request.param("agreements"));
        Map<String, Boolean> agreed = agreements.computeIfAbsent(player.playerId, id -> new ConcurrentHashMap<>());
        for (String code : given.keySet()) {
            if (!gameTerms().containsKey(code)) {
                return error(1004, "no terms " + code);
            }
        }
        for (String code : given.keySet()) {
            agreed.put(code, given.getBoolean(code));
        }
        return ok(new JSONObject(agreed));
    }

    private PlatformServer.Response termsPage(PlatformServer.Request request) {
        if (player(request) == null) {
            return PlatformServer.Response.status(401, "the game token is not the player's");
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Terms</title></head><body><h1>Terms</h1>");
        StringBuilder agree = new StringBuilder("nm" + request.param("gameCode") + "://termsofservice/agree?");
        for (String code : request.param("termsCodes").split(",")) {
            html.append("<h2>").append(gameTerms().getOrDefault(code, code)).append("</h2><p>The terms ").append(code).append(" of the game.</p>");
            agree.append(agree.charAt(agree.length() - 1) == '?' ? "" : "&").append(code).append("=true");
        }
        return PlatformServer.Response.html(html.append("<p><a href=\"").append(agree).append("\">Agree</a></p></body></html>").toString());
    }

    private PlatformServer.Response buyLimitLevel(PlatformServer.Request request) throws Exception {
        int failure = server.setting("buyLimitResultCode", 0);
        Level level = levels.get(request.param("playerId"));
        if (failure != 0) {
            return PlatformServer.Response.json(new JSONObject().put("resultCode", failure).put("resultMessage", "buy limit is not available"));
        }
        if (level == null) {
            return PlatformServer.Response.json(new JSONObject().put("resultCode", 1000).put("resultMessage", "the player's age is not confirmed"));
        }
        JSONObject data = new JSONObject().put("userLevel", level.level).put("expiration", level.expiration);
        return PlatformServer.Response.json(new JSONObject().put("resultCode", 200).put("resultData", data));
    }

    private PlatformServer.Response buyLimitPage(PlatformServer.Request request) {
        if (player(request) == null) {
            return PlatformServer.Response.status(401, "the game token is not the player's");
        }
        return PlatformServer.Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Age</title></head><body>"
                + "<form action=\"/buylimit/buylimit/confirm\"><p>Date of birth (yyyyMMdd) <input name=\"birthDate\"></p>"
                + hidden(request, "gameCode", "playerId", "gameToken") + "<button>Confirm</button></form></body></html>");
    }

    /** The age page's form: the level of the age (0: 20 or over, 1: under 16, 2: 16 to 19), kept 30 days. */
    private PlatformServer.Response buyLimitConfirm(PlatformServer.Request request) {
        SessionApi.Player player = player(request);
        if (player == null) {
            return PlatformServer.Response.status(401, "the game token is not the player's");
        }
        int age = Period.between(LocalDate.parse(request.param("birthDate"), DateTimeFormatter.BASIC_ISO_DATE), LocalDate.now()).getYears();
        Level level = new Level(age >= 20 ? 0 : age < 16 ? 1 : 2, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        levels.put(player.playerId, level);
        return closePage(request.param("gameCode"), "resultCode=1&level=" + level.level + "&expiration=" + level.expiration);
    }

    private PlatformServer.Response coppaStatus(PlatformServer.Request request) throws Exception {
        if (SessionApi.of(server).player(request.param("playerId")) == null) {
            return PlatformServer.Response.json(new JSONObject().put("resultCode", 1001).put("resultMessage", "no such player"));
        }
        return coppaAnswer(request.param("playerId"));
    }

    private PlatformServer.Response coppaRegister(PlatformServer.Request request) throws Exception {
        String level = request.param("level");
        if (SessionApi.of(server).player(request.param("playerId")) == null || !level.matches("[02]") || !"GAME".equals(request.param("serviceType"))) {
            return PlatformServer.Response.json(new JSONObject().put("resultCode", 1002).put("resultMessage", "cannot register " + level));
        }
        coppaStatus.put(request.param("playerId"), Integer.parseInt(level));
        return coppaAnswer(request.param("playerId"));
    }

    private PlatformServer.Response coppaAnswer(String playerId) throws Exception {
        JSONObject data = new JSONObject().put("status", coppaStatus.getOrDefault(playerId, 1)).put("coppaAge", server.setting("coppaAge", 13));
        return PlatformServer.Response.json(new JSONObject().put("resultCode", 200).put("resultData", data));
    }

    /** The parent e-mail page: GET asks for it, POST keeps it and closes the page. */
    private PlatformServer.Response coppaEmail(PlatformServer.Request request) {
        if ("POST".equals(request.method) && request.param("email").contains("@")) {
            parentEmails.put(request.param("playerId"), request.param("email"));
            return closePage(request.param("gameCode"), "resultCode=1");
        }
        return PlatformServer.Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Parent</title></head><body>"
                + "<form method=\"post\" action=\"/coppa/email\"><p>Your parent's e-mail <input name=\"email\" type=\"email\"></p>"
                + hidden(request, "gameCode", "playerId") + "<button>Send</button></form></body></html>");
    }

    private static String hidden(PlatformServer.Request request, String... names) {
        StringBuilder html = new StringBuilder();
        for (String name : names) {
            html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(request.param(name).replace("\"", "&quot;")).append("\">");
        }
        return html.toString();
    }

    private static PlatformServer.Response closePage(String gameCode, String query) {
        String link = "nm" + gameCode + "://nmwebview/close?" + query;
        return PlatformServer.Response.html("<!DOCTYPE html><html><body><p><a id=\"close\" href=\"" + link + "\">Done</a></p>"
                + "<script>location.href = document.getElementById('close').href;</script></body></html>");
    }

    private static PlatformServer.Response ok(JSONObject data) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("errorMessage", "success").put("resultData", data));
    }

    private static PlatformServer.Response error(int code, String message) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("errorCode", code).put("errorMessage", message));
    }
}
