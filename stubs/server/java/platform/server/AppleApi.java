package platform.server;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Stand-in for Apple's sign-in page on the platform's Apple gateway (gatewayUrl_siwa, and the page
 * at siwaSignInViewPath, {gameCode} in the path), as the SDK's web view opens it. The page asks for
 * the Apple account and has a cancel link (nm<gameCode>://nmwebview/close); signing in ends on a
 * page that navigates to nm<gameCode>://nmwebview/authenticate with the account's id (user), a new
 * authorization code and its identity token: an unsigned JWT whose "sub" is the account's id,
 * which ChannelApi takes as the proof of the account (channel code 26).
 */
public final class AppleApi implements PlatformServer.Api {
    private static final String PAGE = "/applegw/v1/auth/siwa/";

    @Override
    public void register(PlatformServer server) {
        server.constant("gatewayUrl_siwa", "/applegw");
        // a path under that gateway, kept as given
        server.constants().put("siwaSignInViewPath", "/v1/auth/siwa/{gameCode}");
        server.route(PAGE, this::page);
    }

    private PlatformServer.Response page(PlatformServer.Request request) throws Exception {
        String gameCode = request.path.substring(PAGE.length());
        String links = "nm" + gameCode + "://nmwebview/";
        String user = request.param("user");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in with Apple</title></head><body>");
        if (user.isEmpty()) {
            html.append("<form method=\"get\"><label>Apple account <input name=\"user\"></label> <button>Sign in</button></form>")
                    .append("<p><a href=\"").append(links).append("close\">Cancel</a></p>");
        } else {
            // Apple's identity tokens also carry exp and iat; these claims have neither, so the
            // token never expires.
            String claims = new JSONObject().put("iss", "https://appleid.apple.com").put("aud", gameCode).put("sub", user).toString();
            // Apple signs its identity tokens (RS256); this one has alg none and an empty
            // signature part.
            String identityToken = base64("{\"alg\":\"none\"}") + "." + base64(claims) + ".";
            String callback = links + "authenticate?resultCode=200&resultMessage=success&user=" + encode(user)
                    + "&authorizationCode=" + UUID.randomUUID().toString().replace("-", "") + "&identityToken=" + identityToken;
            html.append("<p>Signed in as ").append(user.replace("<", "&lt;")).append(".</p><p><a id=\"callback\" href=\"")
                    .append(callback.replace("&", "&amp;")).append("\">Continue</a></p><script>location.replace(document.getElementById(\"callback\").href);</script>");
        }
        return PlatformServer.Response.html(html.append("</body></html>").toString());
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
