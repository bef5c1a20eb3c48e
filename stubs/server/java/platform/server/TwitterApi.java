package platform.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Twitter's OAuth 1.0a server (a sign-in service, not part of this project), where
 * the setting twitterUrl of res/xml/nmconfiguration.xml points the SDK. The app registered here is
 * the consumer key and secret of the app's res/values/strings.xml. POST /oauth/request_token and
 * /oauth/access_token answer a request whose HMAC-SHA1 signature is right for the consumer's
 * secret and the token's (else HTTP 401); GET /oauth/authorize?oauth_token= is the page where the
 * user signs in with a screen name (the form's GET adds screen_name) or cancels (deny), and which
 * then links back to the request's oauth_callback with oauth_token and oauth_verifier, or denied.
 * Tokens, secrets, verifiers and user ids are digests of the request's values.
 */
public final class TwitterApi implements PlatformServer.Api {
    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** The callback, secret and (once authorized) verifier, user id and screen name of each request token. */
    private final Map<String, Map<String, String>> requestTokens = new ConcurrentHashMap<>();
    /** The user id of each access token issued, by "token:secret". */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private String consumerKey;
    private String consumerSecret;

    @Override
    public void register(PlatformServer server) {
        consumerKey = appString("twitter_consumer_key");
        consumerSecret = appString("twitter_consumer_secret");
        server.route("/oauth/request_token", this::requestToken);
        server.route("/oauth/authorize", this::authorize);
        server.route("/oauth/access_token", this::accessToken);
        server.set(TwitterApi.class.getName(), this);
    }

    public static TwitterApi of(PlatformServer server) {
        return server.setting(TwitterApi.class.getName(), null);
    }

    /** The user of an access token that this server issued (with its secret, when given); else null. */
    public String userOf(String token, String secret) {
        for (Map.Entry<String, String> issued : accessTokens.entrySet()) {
            if (issued.getKey().startsWith(token + ":") && (secret.isEmpty() || issued.getKey().equals(token + ":" + secret))) {
                return issued.getValue();
            }
        }
        return null;
    }

    private PlatformServer.Response requestToken(PlatformServer.Request request) throws Exception {
        Map<String, String> oauth = signed(request, "");
        if (oauth == null || !oauth.containsKey("oauth_callback")) {
            return PlatformServer.Response.status(401, "Could not authenticate you.");
        }
        String token = digest("request", oauth.get("oauth_consumer_key"), oauth.get("oauth_nonce"), oauth.get("oauth_timestamp"));
        Map<String, String> kept = new ConcurrentHashMap<>();
        kept.put("callback", oauth.get("oauth_callback"));
        kept.put("secret", digest("request secret", token));
        requestTokens.put(token, kept);
        return form("oauth_token=" + token + "&oauth_token_secret=" + kept.get("secret") + "&oauth_callback_confirmed=true");
    }

    private PlatformServer.Response authorize(PlatformServer.Request request) throws Exception {
        String token = request.param("oauth_token");
        Map<String, String> kept = requestTokens.get(token);
        if (kept == null) {
            return PlatformServer.Response.status(401, "This page is no longer valid: the request token is not known.");
        }
        // A callback of oob gets a redirect here, not the verifier shown for the user to enter as
        // Twitter does.
        String callback = kept.get("callback") + "?";
        if (!request.param("deny").isEmpty()) {
            callback += "denied=" + token;
        } else if (!request.param("screen_name").isEmpty()) {
            // Any screen name signs in here with no password, unlike Twitter, which checks the
            // user's credentials.
            String screenName = request.param("screen_name");
            kept.put("screen_name", screenName);
            kept.put("user_id", Long.toString(Long.parseLong(digest("user", screenName).substring(0, 12), 16)));
            kept.put("verifier", digest("verifier", token, screenName));
            callback += "oauth_token=" + token + "&oauth_verifier=" + kept.get("verifier");
        } else {
            return PlatformServer.Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Authorize app</title></head><body>"
                    + "<form action=\"/oauth/authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                    + "<input name=\"screen_name\"><input type=\"submit\" value=\"Authorize app\">"
                    + "<input type=\"submit\" name=\"deny\" value=\"Cancel\"></form></body></html>");
        }
        return PlatformServer.Response.html("<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0;url=" + callback
                + "\"></head><body><a href=\"" + callback + "\">Back to the app</a></body></html>");
    }

    private PlatformServer.Response accessToken(PlatformServer.Request request) throws Exception {
        Map<String, String> kept = requestTokens.get(headerParams(request).getOrDefault("oauth_token", ""));
        Map<String, String> oauth = kept == null ? null : signed(request, kept.get("secret"));
        // The verifier is read only from the query or form parameters, not from the Authorization
        // header, where Twitter also accepts it.
        if (oauth == null || !request.param("oauth_verifier").equals(kept.get("verifier"))) {
            return PlatformServer.Response.status(401, "Invalid request token.");
        }
        requestTokens.remove(oauth.get("oauth_token"));
        String userId = kept.get("user_id");
        String token = userId + "-" + digest("access", consumerKey, userId);
        String secret = digest("access secret", token);
        accessTokens.put(token + ":" + secret, userId);
        return form("oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + userId + "&screen_name=" + kept.get("screen_name"));
    }

    /**
     * The request's OAuth parameters when they name the registered consumer and their signature is
     * the HMAC-SHA1 of the request (method, this server's URL, the OAuth, query and form parameters)
     * with the consumer's secret and this token secret; else null.
     */
    private Map<String, String> signed(PlatformServer.Request request, String tokenSecret) throws Exception {
        Map<String, String> oauth = headerParams(request);
        // The timestamp and nonce are only hashed into the token and never checked for age or
        // reuse, unlike Twitter, which rejects a stale timestamp.
        if (consumerKey == null || !consumerKey.equals(oauth.get("oauth_consumer_key")) || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            return null;
        }
        TreeMap<String, String> signedParams = new TreeMap<>();
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            signedParams.put(encode(param.getKey()), encode(param.getValue()));
        }
        for (Map.Entry<String, String> param : oauth.entrySet()) {
            if (!param.getKey().equals("oauth_signature")) {
                signedParams.put(encode(param.getKey()), encode(param.getValue()));
            }
        }
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> param : signedParams.entrySet()) {
            joined.append(joined.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
        }
        String base = request.method + "&" + encode("http://" + request.headers.get("host") + request.path) + "&" + encode(joined.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        return signature.equals(oauth.get("oauth_signature")) ? oauth : null;
    }

    /** The parameters of the request's Authorization: OAuth header. */
    private static Map<String, String> headerParams(PlatformServer.Request request) {
        Map<String, String> params = new TreeMap<>();
        String header = request.headers.getOrDefault("authorization", "");
        if (header.startsWith("OAuth ")) {
            for (Matcher m = HEADER_PARAM.matcher(header); m.find(); ) {
                params.put(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a signs. */
    private static String encode(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (Character.isLetterOrDigit(c) && c < 128 || "-._~".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append(String.format("%%%02X", b & 0xff));
            }
        }
        return out.toString();
    }

    private static String digest(String... parts) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(String.join("\n", parts).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static PlatformServer.Response form(String body) {
        return new PlatformServer.Response(200, "application/x-www-form-urlencoded", body);
    }

    /** A string of the app's res/values/strings.xml, as the app was registered with it; null when missing. */
    private static String appString(String name) {
        try {
            Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>")
                    .matcher(new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8));
            return m.find() ? m.group(1) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
