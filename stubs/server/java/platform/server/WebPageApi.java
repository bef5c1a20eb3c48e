package platform.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The platform's web pages (notices, promotions, coupons, channel connect, forum, customer
 * support, game guide): one plain page at the path of each page constant, for the player whose
 * game token the query carries. Each page links to the web view's reward and close links.
 */
public final class WebPageApi implements PlatformServer.Api {
    /** The page constants' paths (registered by SessionApi) and the pages' titles. */
    private static final Map<String, String> PAGES = new LinkedHashMap<>();

    static {
        PAGES.put("/notice", "Notice");
        PAGES.put("/marblePop", "Promotion");
        PAGES.put("/coupon", "Coupon");
        PAGES.put("/webview", "Web page");
        PAGES.put("/cafe", "Forum");
        PAGES.put("/consult", "Customer support");
    }

    private PlatformServer server;

    @Override
    public void register(PlatformServer server) {
        this.server = server;
        for (String path : PAGES.keySet()) {
            server.route(path, this::page);
        }
    }

    private PlatformServer.Response page(PlatformServer.Request request) {
        SessionApi.Player player = SessionApi.of(server).playerOfToken(request.param("gameToken"));
        if (player == null || !player.playerId.equals(request.param("playerId"))) {
            return PlatformServer.Response.status(401, "the game token is not the player's");
        }
        String links = "nm" + request.param("gameCode") + "://nmwebview/";
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(PAGES.get(request.path)).append("</title></head><body><h1>").append(PAGES.get(request.path)).append("</h1><ul>");
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            if (!param.getKey().equals("gameToken")) {
                html.append("<li>").append(escape(param.getKey())).append(": ").append(escape(param.getValue())).append("</li>");
            }
        }
        html.append("</ul><p><a href=\"").append(links).append("reward\">Reward</a> <a href=\"").append(links)
                .append("close\">Close</a></p></body></html>");
        return PlatformServer.Response.html(html.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
