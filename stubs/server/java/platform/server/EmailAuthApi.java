/*
 * Serves e-mail sign-in for the SDK through the shared PlatformServer: register publishes URL
 * constants and a per-instance random AES key and IV, then routes the web login and manage pages,
 * the gateway token refresh and profile calls, and the older JSON calls. Accounts, tokens and
 * mails live only in concurrent in-memory maps, so each new server start builds a new instance
 * that begins empty with a new key. Sign-up and password change only record a mail entry under an
 * authorization code, without sending any message; confirm marks it done and verifies the account,
 * and check reports its state. Tokens from issue last one hour (access) or thirty days (refresh)
 * and are bound to the device key given.
 */
package platform.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The platform's e-mail account server (stand-in) and its pages. It keeps the accounts (by mail
 * address), the tokens it gave out and the mails it "sent" (kept here; their link is
 * /mail/email/confirm?authorizationCode=[&password=]).
 * Pages on emailAuthViewUrl: /emailauth/login (a form; its POST signs the account in, or up when
 * the address is new, and answers a page that goes to
 * nm<gameCode>://emailauth/callback?emailAddress=&accessToken=&refreshToken=&userKey=&loginType=&expiresIn=;
 * loginType 1 sign-in, 2 sign-up) and /emailauth/manage (the account, whose POST sets the recovery
 * address subMailAddress); both link to nm<gameCode>://emailauth/close?closeId=emailauth.
 * On the gateway: the token refresh (emailauthAccessTokenPath) and the profile (emailauthProfilePath).
 * The older calls on emailAuthUrl: /email/user, /login/email and /email/signup (address and
 * password AES/CBC-encrypted with the constants KEY_1 and IV_1), /email/send/changePassword,
 * /email/check, /email/profile, /email/token/refresh.
 */
public final class EmailAuthApi implements PlatformServer.Api {
    private static final String VIEW = "/mailview";
    private static final String API = "/mail";
    private static final String TOKEN_PATH = "oauth2/oauth/email/access_token";
    private static final String PROFILE_PATH = "accounts/1.1/email/user/get-profile";
    private static final long EXPIRES_IN = 3600;
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Account {
        final String userKey = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        final String mailAddress;
        String password;
        String subMailAddress = "";
        boolean verified;

        Account(String mailAddress, String password) {
            this.mailAddress = mailAddress;
            this.password = password;
        }
    }

    /** A token given out: its account, the device it was given to ("" for none) and its end (ms). */
    private static final class Token {
        final Account account;
        final String deviceKey;
        final long end;

        Token(Account account, String deviceKey, long end) {
            this.account = account;
            this.deviceKey = deviceKey;
            this.end = end;
        }
    }

    /** A mail sent for a sign-up (REGISTRATION) or a password change (MODIFICATION). */
    private static final class Mail {
        final Account account;
        final String type;
        final long end = System.currentTimeMillis() + 600_000;
        boolean done;

        Mail(Account account, String type) {
            this.account = account;
            this.type = type;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Mail> mails = new ConcurrentHashMap<>();
    private final byte[] key = random(16);
    private final byte[] iv = random(16);

    @Override
    public void register(PlatformServer server) {
        server.constant("emailAuthUrl", API);
        server.constant("emailAuthViewUrl", VIEW);
        server.constant("emailPrivacyPolicyUrl", VIEW + "/privacy");
        server.constant("emailTOSUrl", VIEW + "/terms");
        server.constant("gatewayUrl_emailauth", "/gateway");
        server.constant("emailauthAccessTokenPath", TOKEN_PATH);
        server.constant("emailauthProfilePath", PROFILE_PATH);
        // Base64 that may start with '/': not a path, so put as it is
        server.constants().put("KEY_1", Base64.getEncoder().encodeToString(key));
        server.constants().put("IV_1", Base64.getEncoder().encodeToString(iv));
        server.constant("showRecoveryEmail", "true");
        server.constant("recoveryEmailIntervalHour", "72");
        server.route(VIEW + "/emailauth/login", this::loginPage);
        server.route(VIEW + "/emailauth/manage", this::managePage);
        server.route(VIEW + "/privacy", request -> page("Privacy policy", "", request));
        server.route(VIEW + "/terms", request -> page("Terms of service", "", request));
        server.route("/gateway/" + TOKEN_PATH, this::refresh);
        server.route("/gateway/" + PROFILE_PATH, request -> profile(request, 4001));
        server.route(API + "/email/user", request -> answer(accounts.containsKey(request.param("mailAddress")) ? 20001 : 20000, null));
        server.route(API + "/login/email", this::signIn);
        server.route(API + "/email/signup", this::signUp);
        server.route(API + "/email/send/changePassword", this::changePassword);
        server.route(API + "/email/check", this::check);
        server.route(API + "/email/confirm", this::confirm);
        server.route(API + "/email/profile", request -> profile(request, 20007));
        server.route(API + "/email/token/refresh", this::refreshOld);
        server.set(EmailAuthApi.class.getName(), this);
    }

    public static EmailAuthApi of(PlatformServer server) {
        return server.setting(EmailAuthApi.class.getName(), null);
    }

    /** The key of the account whose unexpired access token this is, null for none. */
    public String userKeyOf(String accessToken) {
        Token token = accessTokens.get(accessToken == null ? "" : accessToken);
        return token == null || token.end < System.currentTimeMillis() ? null : token.account.userKey;
    }

    private Account accountOf(String accessToken) {
        String userKey = userKeyOf(accessToken);
        return userKey == null ? null : accessTokens.get(accessToken).account;
    }

    private PlatformServer.Response loginPage(PlatformServer.Request request) throws Exception {
        if (!"zalvovan".equals(request.param("serviceCode")) || request.param("clientId").isEmpty() || request.param("nmDeviceKey").isEmpty()) {
            return PlatformServer.Response.status(400, "serviceCode, clientId and nmDeviceKey are required");
        }
        String form = "<form method=\"post\"><input name=\"mailAddress\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button>Sign in</button></form>";
        if (!request.method.equals("POST")) {
            return page("E-mail sign-in", form, request);
        }
        String mailAddress = request.param("mailAddress");
        Account account = accounts.get(mailAddress);
        if (mailAddress.isEmpty() || request.param("password").isEmpty()
                || account != null && !account.password.equals(request.param("password"))) {
            return page("E-mail sign-in", "<p>The address or the password is wrong.</p>" + form, request);
        }
        String loginType = account == null ? "2" : "1";
        if (account == null) {
            account = new Account(mailAddress, request.param("password"));
            account.verified = true;
            accounts.put(mailAddress, account);
        }
        String[] tokens = issue(account, request.param("nmDeviceKey"));
        String callback = "nm" + request.param("gameCode") + "://emailauth/callback?emailAddress=" + encode(mailAddress)
                + "&accessToken=" + tokens[0] + "&refreshToken=" + tokens[1] + "&userKey=" + account.userKey
                + "&loginType=" + loginType + "&expiresIn=" + EXPIRES_IN;
        return page("Signed in", "<a id=\"callback\" href=\"" + escape(callback) + "\">Continue</a><script>location.href = \""
                + callback + "\";</script>", request);
    }

    private PlatformServer.Response managePage(PlatformServer.Request request) throws Exception {
        Account account = accountOf(request.param("accessToken"));
        if (account == null) {
            return PlatformServer.Response.status(401, "the access token is not valid");
        }
        if (request.method.equals("POST")) {
            account.subMailAddress = request.param("subMailAddress");
        }
        return page("Your e-mail account", "<p>" + escape(account.mailAddress) + "</p><p>Recovery e-mail: "
                + escape(account.subMailAddress) + "</p><form method=\"post\"><input name=\"subMailAddress\" type=\"email\">"
                + "<button>Save</button></form>", request);
    }

    /** A page with the kit's close link. */
    private static PlatformServer.Response page(String title, String body, PlatformServer.Request request) {
        return PlatformServer.Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "<p><a href=\"nm" + escape(request.param("gameCode"))
                + "://emailauth/close?closeId=emailauth\">Close</a></p></body></html>");
    }

    private PlatformServer.Response refresh(PlatformServer.Request request) throws Exception {
        String token = request.param("token");
        Token given = "jwt".equals(request.param("token_type")) ? accessTokens.get(token) : refreshTokens.get(token);
        if (!"refresh_token".equals(request.param("grant_type")) || request.param("client_id").isEmpty()) {
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 4000).put("error_description", "invalid request"));
        }
        if (given == null || given.end < System.currentTimeMillis()) {
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 4001).put("error_description", "invalid token"));
        }
        if (!given.deviceKey.isEmpty() && !given.deviceKey.equals(request.param("device_key"))) {
            return PlatformServer.Response.json(new JSONObject().put("errorCode", 4002).put("error_description", "token of another device"));
        }
        String[] tokens = issue(given.account, request.param("device_key"));
        return PlatformServer.Response.json(new JSONObject().put("errorCode", 0).put("access_token", tokens[0])
                .put("refresh_token", tokens[1]).put("user_key", given.account.userKey).put("expires_in", EXPIRES_IN));
    }

    private PlatformServer.Response profile(PlatformServer.Request request, int invalid) throws Exception {
        Account account = accountOf(request.param("accessToken"));
        if (account == null) {
            return answer(invalid, null);
        }
        return answer(200, new JSONObject().put("userKey", account.userKey).put("serviceCode", "zalvovan")
                .put("mailAddress", account.mailAddress).put("subMailAddress", account.subMailAddress).put("passwordYn", "Y"));
    }

    private PlatformServer.Response signIn(PlatformServer.Request request) throws Exception {
        Account account = accounts.get(decrypt(request.param("mailAddress")));
        if (request.param("clientId").isEmpty()) {
            return answer(30000, null);
        }
        if (account == null || !account.password.equals(decrypt(request.param("password")))) {
            return answer(20002, null);
        }
        if (!account.verified) {
            return answer(20004, null);
        }
        String accessToken = issue(account, "")[0];
        return answer(200, new JSONObject().put("accessToken", accessToken).put("userKey", account.userKey));
    }

    private PlatformServer.Response signUp(PlatformServer.Request request) throws Exception {
        String mailAddress = decrypt(request.param("mailAddress"));
        Account account = accounts.get(mailAddress);
        if (account != null && account.verified) {
            return answer(20001, null);
        }
        account = new Account(mailAddress, decrypt(request.param("password")));
        accounts.put(mailAddress, account);
        return mail(account, "REGISTRATION");
    }

    private PlatformServer.Response changePassword(PlatformServer.Request request) throws Exception {
        Account account = accounts.get(request.param("mailAddress"));
        return account == null ? answer(20000, null) : mail(account, "MODIFICATION");
    }

    /** Sends a mail: the app shows the verification code; the mail's link carries the authorization code. */
    private PlatformServer.Response mail(Account account, String type) throws Exception {
        String authorizationCode = UUID.randomUUID().toString().substring(0, 8) + "0" + RANDOM.nextInt(10);
        mails.put(authorizationCode, new Mail(account, type));
        return answer(200, new JSONObject().put("expiredInterval", 600_000).put("refreshInterval", 1)
                .put("verificationCode", String.format("%06d", RANDOM.nextInt(1_000_000))).put("authorizationCode", authorizationCode));
    }

    /** The mail's link: confirms the sign-up, or sets the password given. */
    private PlatformServer.Response confirm(PlatformServer.Request request) throws Exception {
        Mail mail = mails.get(request.param("authorizationCode"));
        if (mail == null || mail.end < System.currentTimeMillis()) {
            return PlatformServer.Response.status(404, "no such mail");
        }
        mail.done = true;
        mail.account.verified = true;
        if (mail.type.equals("MODIFICATION") && !request.param("password").isEmpty()) {
            mail.account.password = request.param("password");
        }
        return PlatformServer.Response.html("<p>Confirmed</p>");
    }

    private PlatformServer.Response check(PlatformServer.Request request) throws Exception {
        Mail mail = mails.get(request.param("authorizationCode"));
        if (mail != null && (!mail.account.mailAddress.equals(request.param("mailAddress"))
                || !request.param("mailType").isEmpty() && !request.param("mailType").equals(mail.type))) {
            mail = null;
        }
        Account account = accounts.get(request.param("mailAddress"));
        String status = mail == null ? "NONE" : mail.done ? "DONE" : mail.end < System.currentTimeMillis() ? "EXPIRED" : "WAIT";
        return answer(200, new JSONObject().put("authorizationStatus", status)
                .put("verificationStatus", account == null ? "NONE" : account.verified ? "DONE" : "WAIT")
                .put("authorizationCode", mail == null ? "" : request.param("authorizationCode")));
    }

    private PlatformServer.Response refreshOld(PlatformServer.Request request) throws Exception {
        Account account = accountOf(request.param("accessToken"));
        if (account == null || request.param("clientId").isEmpty()) {
            return answer(20007, null);
        }
        return answer(200, new JSONObject().put("accessToken", issue(account, "")[0]).put("userKey", account.userKey));
    }

    /** A new access token and refresh token of the account, for that device. */
    private String[] issue(Account account, String deviceKey) {
        String[] tokens = {UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", "")};
        accessTokens.put(tokens[0], new Token(account, deviceKey, System.currentTimeMillis() + EXPIRES_IN * 1000));
        refreshTokens.put(tokens[1], new Token(account, deviceKey, System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        return tokens;
    }

    private static PlatformServer.Response answer(int resultCode, JSONObject resultData) throws Exception {
        JSONObject body = new JSONObject().put("resultCode", resultCode).put("resultMessage", resultCode == 200 ? "success" : "failed: " + resultCode);
        return PlatformServer.Response.json(resultData == null ? body : body.put("resultData", resultData));
    }

    /** An address or password that the SDK sent AES/CBC-encrypted with KEY_1 and IV_1, Base64. */
    private String decrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String encode(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
