/*
 * Exercises the engine-facing e-mail account calls under Robolectric against a local
 * PlatformServer. Each test starts signed in with ZalvovanSEmailAuth initialized, opens a page or
 * sends a Request, and checks the engine call, the logged line or the Response that comes back.
 * Pages are never rendered: loaded() reads the URL that the dialog's WebView last loaded, http()
 * fetches or posts it directly, and follow() hands a link to the WebView's client as a tap would.
 * Every wait goes through await, which idles the main looper between polls, and closeAll runs
 * after each test.
 */
package com.zalvovan.enngb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;
import com.zalvovan.Configuration;
import com.zalvovan.EmailAuth;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.emailauth.EmailAuthDataManager;
import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;
import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import platform.server.PlatformServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The e-mail account kit as the engine calls it (ZalvovanSEmailAuth) and as Session connects its
 * channel. The web view loads no page here: the test fetches the stand-in's page and follows its
 * links as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAuthTest {
    /**
     * Deep link that closes the e-mail view; the tests deliver it both as an incoming intent and
     * as a followed link.
     */
    private static final String CLOSE = "nmenngb://emailauth/close?closeId=emailauth";
    private PlatformServer server;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // a device has an Android id, which Robolectric leaves unset
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3e9a1c2b7d4e60");
        signIn();
    }

    private void signIn() throws Exception {
        EngineNatives.clear();
        ZalvovanS.CreateSession(activity);
        EngineNatives.await("OnSessionCreated");
        ZalvovanS.SignIn();
        EngineNatives.await("OnSignInSuccess");
        EngineNatives.clear();
        ZalvovanSEmailAuth.Initialize(activity);
    }

    @After
    public void closeAll() {
        // Runs after each test, so a dialog that the test opened does not stay showing into the
        // next one.
        WebViewBroadcast.requestClose(null);
    }

    @Test
    public void loginPageSignsInAndTheNextShowAuthenticationRefreshes() throws Exception {
        ZalvovanSEmailAuth.ShowAuthentication();
        // The callback link is kept before following it, so its userKey can be compared with the
        // token's later.
        String callback = loginOnPage("ann@example.com", "secret12");
        Uri page = loaded();
        assertEquals("/mailview/emailauth/login", page.getPath());
        assertEquals("enngb_emailauth_aos", page.getQueryParameter("clientId"));
        // Following the callback completes sign-in: the engine then gets OnResponseSignIn with
        // code 0, the new access token and the user key.
        follow(callback);
        String token = EmailAuth.getToken().accessToken;
        String userKey = EmailAuth.getToken().userKey;
        assertEquals("OnResponseSignIn(0, " + token + ", " + userKey + ")", awaitCall());
        assertEquals(Uri.parse(callback).getQueryParameter("userKey"), userKey);
        assertEquals(token, EmailAuthDataManager.getAccessToken(activity));

        // A fresh session with the saved token. This time ShowAuthentication opens no dialog and
        // refreshes the token instead, so the dialog count stays put and the server sees the POST
        // to the access-token path.
        signIn();
        int dialogs = ShadowDialog.getShownDialogs().size();
        ZalvovanSEmailAuth.ShowAuthentication();
        String refreshed = awaitCall();
        assertNotEquals(token, EmailAuth.getToken().accessToken);
        assertEquals("OnResponseSignIn(0, " + EmailAuth.getToken().accessToken + ", " + userKey + ")", refreshed);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(server.requests.contains("POST /gateway/oauth2/oauth/email/access_token"));
    }

    @Test
    public void closeLinkWithoutLoginCancels() throws Exception {
        ZalvovanSEmailAuth.ShowAuthentication();
        await(() -> ShadowDialog.getLatestDialog() != null);
        // The close link arrives as an incoming intent before any login; the engine gets the
        // cancel code with an empty token and key, and the dialog is dismissed.
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(CLOSE)));
        assertEquals("OnResponseSignIn(-2021004, , )", awaitCall());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void accountPageAndRecoveryEmailGates() throws Exception {
        login("bob@example.com");
        ZalvovanSEmailAuth.ShowAccountSetting();
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("/mailview/emailauth/manage", loaded().getPath());
        assertEquals(EmailAuth.getToken().accessToken, loaded().getQueryParameter("accessToken"));
        // Back closes the manage page; assertNoFailureLogged waits for the dismissal and checks
        // that no failure was logged.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertNoFailureLogged();
        // The generic ZalvovanS entry, called with 2, reaches the same manage page as the e-mail
        // kit's own call.
        ZalvovanS.ShowAccountSetting(2);
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("/mailview/emailauth/manage", loaded().getPath());
        ShadowDialog.getLatestDialog().onBackPressed();
        assertNoFailureLogged();

        // Once the recovery dialog has been shown, a second request within the interval fails as
        // not accessible. Resetting the stored last-shown time to 0 opens it again.
        recoveryDialogButton("nm_email_auth_recovery_close");
        assertNoFailureLogged();
        ZalvovanSEmailAuth.ShowRecoveryEmailSetting();
        assertEquals("RecoveryEmailSetting_OnReceived_Fail: -2023402, it's not accessible time", awaitLog());
        EmailAuthDataManager.setLastShownRecoveryEmail(activity, EmailAuth.getToken().userKey, 0);
        // Confirm replaces the recovery dialog with a web page; its form is posted with a backup
        // address and the page is then closed by link.
        recoveryDialogButton("nm_email_auth_recovery_confirm");
        await(() -> !(ShadowDialog.getLatestDialog() instanceof RecoveryEmailDialog));
        http(loaded().toString(), "subMailAddress=bob.backup@example.com");
        follow(CLOSE);
        assertNoFailureLogged();
        ZalvovanSEmailAuth.ShowRecoveryEmailSetting();
        // With a recovery address registered, the gate answers with the already-registered code
        // instead.
        assertEquals("RecoveryEmailSetting_OnReceived_Fail: -2023401, recovery email already registered", awaitLog());

        // a session starts on the constants that the last one saved; the server's new ones are saved for the next
        server.constant("showRecoveryEmail", "false");
        signIn();
        // Polls the stored constants, under the same keys the session saves them with, until the
        // server's false has been written.
        await(() -> "false".equals(SessionDataManager.loadConstants(activity, "netmarbles", "real", Configuration.getMajorVersion()).get("showRecoveryEmail")));
        // Only this second session starts from the saved false, so the next request is refused by
        // the setting.
        signIn();
        ZalvovanSEmailAuth.ShowRecoveryEmailSetting();
        assertEquals("RecoveryEmailSetting_OnReceived_Fail: -2023403, showRecoveryEmail setting is false", awaitLog());
    }

    @Test
    public void valuesAndTheOlderAccountCalls() throws Exception {
        // getValues answers each requested name and gives NotFound for one it does not know. The
        // TreeMap sorts the keys so the whole map can be compared as one string.
        Map<String, Object> values = new TreeMap<>(EmailAuth.getValues(new HashSet<>(Arrays.asList("serviceCode", "emailAuthClientId",
                "aesKey", "showRecoveryEmail", "recoveryEmailIntervalHour", "accessTokenPath", "emailTOSUrl", "other"))));
        // aesKey comes from the server's KEY_1 constant and the terms URL from
        // PlatformServer.BASE, so the expected text follows the server's own values.
        assertEquals("{accessTokenPath=oauth2/oauth/email/access_token, aesKey=" + server.constants().get("KEY_1")
                + ", emailAuthClientId=enngb_emailauth_aos, emailTOSUrl=" + PlatformServer.BASE + "/mailview/terms?locale=ko, other=NotFound, "
                + "recoveryEmailIntervalHour=72, serviceCode=zalvovan, showRecoveryEmail=true}", values.toString());

        String mail = "cat@example.com";
        // The authorizationCode returned here is reused by every later step of this chain.
        Response signUp = execute(17, "mailAddress", mail, "password", "secret12", "gameName", "Enngb");
        String code = (String) signUp.resultData.get("authorizationCode");
        assertEquals("WAIT", execute(14, "mailAddress", mail, "authorizationCode", code, "mailType", 1).resultData.get("authorizationStatus"));
        // Fetching the confirm link verifies the address, which turns the status from WAIT to
        // DONE.
        http(PlatformServer.BASE + "/mail/email/confirm?authorizationCode=" + code, null);
        assertEquals("DONE", execute(14, "mailAddress", mail, "authorizationCode", code).resultData.get("verificationStatus"));
        // This token is passed to action 15, which returns its mail address, and to action 16,
        // which returns a different token.
        String token = (String) execute(12, "mailAddress", mail, "password", "secret12").resultData.get("accessToken");
        assertEquals(mail, execute(15, "accessToken", token).resultData.get("mailAddress"));
        assertNotEquals(token, execute(16, "accessToken", token).resultData.get("accessToken"));
        assertEquals(true, execute(11, "mailAddress", mail).resultData.get("isExist"));
        assertEquals(0, execute(13, "mailAddress", mail, "gameName", "Enngb").resultCode);
    }

    @Test
    public void emailChannelConnectLinksTheAccountToThePlayer() throws Exception {
        final String[] answer = new String[1];
        // Connects the EmailAuth channel through Session directly; the listener stores the code
        // and options, and await polls for them.
        Session.getInstance().connectToChannel("EmailAuth", (result, options) -> answer[0] = result.getCode() + " " + options);
        follow(loginOnPage("dan@example.com", "secret12"));
        await(() -> answer[0] != null);
        assertEquals("0 []", answer[0]);
        String userKey = EmailAuth.getToken().userKey;
        assertEquals(userKey, Session.getInstance().getChannelID("EmailAuth"));
        // After linking, the auth server's view of connected channels holds the account's user key
        // under mailUser.
        assertEquals("{\"mailUser\":\"" + userKey + "\"}", Session.getInstance().getConnectedChannelsByAuthServer());
    }

    @Test
    public void validationAndTransportErrors() throws Exception {
        // A null request is refused at once with -2 and no callback, so it is called directly
        // rather than through execute, which would wait for one.
        assertEquals(-2, EmailAuth.execute(null));
        // The checks run from local validation (no address, a malformed one, a short password) to
        // server answers: an address never signed up, a routed 503 passed through as the result
        // code, and the code given once the server is stopped.
        assertEquals(-2099006, execute(5).resultCode);
        assertEquals(-2011016, execute(11).resultCode);
        assertEquals(-2011036, execute(11, "mailAddress", "not an address").resultCode);
        assertEquals(-2012034, execute(12, "mailAddress", "eve@example.com", "password", "short").resultCode);
        assertEquals(20002, execute(12, "mailAddress", "eve@example.com", "password", "secret12").resultCode);
        server.route("/mail/email/user", request -> PlatformServer.Response.status(503, "down"));
        assertEquals(503, execute(11, "mailAddress", "eve@example.com").resultCode);
        server.stop();
        assertEquals(-2011007, execute(11, "mailAddress", "eve@example.com").resultCode);
    }

    /** Signs in on the login page that ShowAuthentication opens. */
    private void login(String mail) throws Exception {
        ZalvovanSEmailAuth.ShowAuthentication();
        follow(loginOnPage(mail, "secret12"));
        assertTrue(awaitCall().startsWith("OnResponseSignIn(0, "));
        ShadowLog.clear();
    }

    /** Submits the open login page's form; the answer's link back to the game. */
    private String loginOnPage(String mail, String password) throws Exception {
        // Waits for the login dialog to show, because loaded() reads from the latest dialog's
        // WebView.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Posts URL-encoded values to the loaded page's URL, as the page's own form would.
        String page = http(loaded().toString(), "mailAddress=" + Uri.encode(mail) + "&password=" + Uri.encode(password));
        Matcher link = Pattern.compile("id=\"callback\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        // The page escapes & inside href, so it is turned back into a plain query separator.
        return link.group(1).replace("&amp;", "&");
    }

    private void recoveryDialogButton(String name) throws Exception {
        ZalvovanSEmailAuth.ShowRecoveryEmailSetting();
        await(() -> ShadowDialog.getLatestDialog() instanceof RecoveryEmailDialog);
        // The button is found by its resource name through Utils.getViewId and clicked directly.
        ShadowDialog.getLatestDialog().findViewById(Utils.getViewId(activity, name)).performClick();
    }

    private static android.webkit.WebView webView() {
        // The WebView is the first child of the first child of the dialog's content view; every
        // page helper here relies on this layout.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (android.webkit.WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static Uri loaded() {
        return Uri.parse(shadowOf(webView()).getLastLoadedUrl());
    }

    /** The page follows a link, as the WebView asks its client on a device. */
    private static void follow(String url) {
        // This only asks the client, and nothing is loaded, so the tests see how the client
        // handles the game's links.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    /**
     * Builds a Request from alternating name and value arguments, so params must have even length.
     * The callback stores the Response, and await polls until it arrives.
     */
    private static Response execute(int action, Object... params) throws Exception {
        final Response[] answer = new Response[1];
        Request request = new Request();
        request.action = action;
        for (int i = 0; i < params.length; i += 2) {
            request.params.put((String) params[i], params[i + 1]);
        }
        request.callback = response -> answer[0] = response;
        EmailAuth.execute(request);
        await(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * With a form, this POSTs it urlencoded, and setDoOutput must come before getOutputStream;
     * without one it is a GET. An error status makes getInputStream throw.
     */
    private static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String awaitCall() throws Exception {
        // Waits for any engine call, then returns the last one and clears the list, so the next
        // awaitCall sees only newer calls.
        await(() -> !EngineNatives.calls().isEmpty());
        List<String> calls = EngineNatives.calls();
        EngineNatives.clear();
        return calls.get(calls.size() - 1);
    }

    /** A request that succeeded: its dialog closed and ZalvovanSEmailAuth logged no failure (it logs no success without result data). */
    private static void assertNoFailureLogged() throws Exception {
        // Waits for the dismissal first, so failure lines logged when the request ended are
        // present before the scan.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NEO-NETMARBLES-EMAILAUTH")) {
            assertFalse(item.msg, item.msg.contains("_OnReceived_Fail"));
        }
        ShadowLog.clear();
    }

    /** The next result that ZalvovanSEmailAuth logs for a request. */
    private static String awaitLog() throws Exception {
        final String[] line = new String[1];
        await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NEO-NETMARBLES-EMAILAUTH")) {
                // Drops the first three characters of the logged line; because the loop keeps
                // overwriting, the last matching line wins.
                if (item.msg.contains("_OnReceived_")) line[0] = item.msg.substring(3);
            }
            return line[0] != null;
        });
        ShadowLog.clear();
        return line[0];
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls every 20 ms for up to 10 s and fails with timed out. Each pass idles the main
        // looper, so callbacks and dialog changes posted there run between polls.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
