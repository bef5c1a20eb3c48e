/*
 * Runs Facebook and Twitter linking under Robolectric against a local PlatformServer, reusing
 * ChannelTest's connect, device, disconnects and signIn helpers. Facebook's login activity is
 * answered with a result intent. For Twitter, the authorize page is fetched over HTTP and its link
 * back is handed to the dialog WebView's client. Answers from Facebook, Twitter and Session
 * listeners are queued in answers and taken in order by next(), which idles the main looper while
 * it waits. Setup logs out the Facebook LoginManager and initializes the SDK and the Facebook
 * facade before it creates the session and signs in.
 */
package com.zalvovan.enngb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;
import com.facebook.login.LoginManager;
import com.zalvovan.Facebook;
import com.zalvovan.Session;
import com.zalvovan.Twitter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import platform.server.PlatformServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zalvovan.enngb.ChannelTest.connect;
import static com.zalvovan.enngb.ChannelTest.device;
import static com.zalvovan.enngb.ChannelTest.disconnects;
import static com.zalvovan.enngb.ChannelTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Facebook (0) and Twitter (4) channels as the engine links them through ZalvovanS, and their
 * facades: Facebook's login is answered as the device does, through the engine's activity, and
 * the Twitter stand-in's authorize page as the user would in the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTwitterTest {
    private static final int FACEBOOK = 0;
    private static final int TWITTER = 4;
    private PlatformServer server;
    private Activity activity;
    /**
     * Shared by every listener in a test; next() removes from the front, so answers are read in
     * arrival order.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void createSessionAndSignIn() throws Exception {
        EngineNatives.clear();
        server = PlatformServer.start();
        // Logging out first means a connect starts without a Facebook login left over from an
        // earlier test.
        LoginManager.getInstance().logOut();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ZalvovanS.InitializeFacebookSdk();
        ZalvovanSFacebook.Initialize(activity);
        ZalvovanS.CreateSession(activity);
        EngineNatives.await("OnSessionCreated");
        signIn();
    }

    @Test
    public void facebookCancelledLinkedSignedInWithTheSessionProfilesAndDisconnected() throws Exception {
        // Added permissions come first in the login intent, ahead of public_profile, and this is
        // checked before the login is cancelled.
        Facebook.addPermissions(Arrays.asList("user_friends"));
        assertEquals("OnConnectToChannel(0, 4, [])", connect(FACEBOOK, () -> {
            // Peeking leaves the started activity in place, so device() can still take it and
            // answer it.
            Intent login = shadowOf(activity).peekNextStartedActivityForResult().intent;
            assertEquals(Arrays.asList("user_friends", "public_profile"), login.getStringArrayListExtra("permissions"));
            device(activity, Activity.RESULT_CANCELED, null);
        }));
        assertEquals("OnConnectToChannel(0, 0, [])", connect(FACEBOOK, () -> device(activity, Activity.RESULT_OK, new Intent().putExtra("id", "fb1"))));
        assertEquals("fb1", ZalvovanS.GetChannelId(FACEBOOK));
        assertTrue(ZalvovanS.IsConnectedChannel());

        // Signing in again reports the saved Facebook link to the engine without a new login.
        signIn();
        assertEquals("OnConnectToChannel(0, 0, [])", EngineNatives.await("OnConnectToChannel"));
        // Only fb1 is linked to a player, so the answer maps fb1 to this player's id and leaves
        // fb2 out.
        Facebook.requestProfiles(Arrays.asList("fb1", "fb2"), (result, profiles) -> answers.add(result.getCode() + " " + profiles));
        assertEquals("0 {fb1=" + ZalvovanS.GetPlayerId() + "}", next());

        disconnects(FACEBOOK);
        // logged out: a new connect asks the device's login again
        assertEquals("OnConnectToChannel(0, 4, [])", connect(FACEBOOK, () -> device(activity, Activity.RESULT_CANCELED, null)));
        // After resetSession, the profile request fails with 196609 and no profiles.
        Session.getInstance().resetSession();
        Facebook.requestProfiles(Arrays.asList("fb1"), (result, profiles) -> answers.add(result.getCode() + " " + profiles));
        assertEquals("196609 {}", next());
    }

    @Test
    public void twitterDeniedLinkedGivesItsValuesSignedInWithTheSessionAndDisconnected() throws Exception {
        // deny=Cancel gets the same code 4 as a cancelled Facebook login, while screen_name=alice
        // approves.
        assertEquals("OnConnectToChannel(4, 4, [])", connect(TWITTER, () -> twitterAnswers("deny=Cancel")));
        assertEquals("OnConnectToChannel(4, 0, [])", connect(TWITTER, () -> twitterAnswers("screen_name=alice")));
        String userId = ZalvovanS.GetChannelId(TWITTER);
        assertTrue(ZalvovanS.IsConnectedChannel());
        // The LinkedHashSet keeps the requested names in order; screenName comes back as NotFound.
        Map<String, Object> values = Twitter.getValues(new LinkedHashSet<>(Arrays.asList("consumerKey", "ConsumerSecret", "userId", "authToken", "screenName")));
        assertEquals("twitter-consumer-key", values.get("consumerKey"));
        assertEquals("twitter-consumer-secret", values.get("ConsumerSecret"));
        assertEquals(userId, values.get("userId"));
        // The auth token begins with the user id followed by a dash.
        assertTrue(values.get("authToken").toString().startsWith(userId + "-"));
        assertEquals("NotFound", values.get("screenName"));
        // This listener records code and detail; requestMyProfile fails here with 196611 and
        // detail -1.
        Twitter.requestMyProfile((result, profile) -> answers.add(result.getCode() + "/" + result.getDetailCode()));
        assertEquals("196611/-1", next());

        signIn();
        assertEquals("OnConnectToChannel(4, 0, [])", EngineNatives.await("OnConnectToChannel"));
        disconnects(TWITTER);
        // Disconnecting also clears the stored Twitter token.
        assertEquals("NotFound", Twitter.getValues(new LinkedHashSet<>(Arrays.asList("authToken"))).get("authToken"));
    }

    /** The codes that ZalvovanS folds into one failure: the Graph's expired token, then each OAuth step's. */
    @Test
    public void graphAnswerAndOAuthStepsFailWithTheirCodes() throws Exception {
        Session session = Session.getInstance();
        Session.ConnectToChannelListener connected = (result, list) -> answers.add(result.getCode() + "/" + result.getDetailCode());
        session.connectToChannel("Facebook", connected);
        // An expires_in of 0 in the login result is what leads to 65538/0.
        device(activity, Activity.RESULT_OK, new Intent().putExtra("id", "fb1").putExtra("expires_in", 0L));
        assertEquals("65538/0", next());

        session.connectToChannel("Twitter", connected);
        // The oauth_token is read once from the authorize page's URL and reused in the hand-made
        // callbacks that follow.
        String token = authorizePage().getQueryParameter("oauth_token");
        // With a forged verifier the server rejects the exchange, and its 401 is passed through as
        // the code.
        follow("nmenngb://nmwebview/twittercallback?oauth_token=" + token + "&oauth_verifier=forged");
        assertEquals("401/0", next());
        session.connectToChannel("Twitter", connected);
        authorizePage();
        // Each connect below opens the page again. Verifier v, a missing verifier and a close link
        // with resultCode 1 each fail with 65537 and the detail shown.
        follow("nmenngb://nmwebview/twittercallback?oauth_token=" + token + "&oauth_verifier=v");
        assertEquals("65537/-901107", next());
        session.connectToChannel("Twitter", connected);
        authorizePage();
        follow("nmenngb://nmwebview/twittercallback?oauth_token=" + token);
        assertEquals("65537/-901113", next());
        session.connectToChannel("Twitter", connected);
        authorizePage();
        follow("nmenngb://nmwebview/close?resultCode=1");
        assertEquals("65537/-901107", next());
        // an access token without its screen name: the failure does not carry the token and secret
        server.route("/oauth/access_token", request -> PlatformServer.Response.status(200, "oauth_token=t1&oauth_token_secret=s1&user_id=42"));
        // This listener records the detail and message instead, so the check shows -901116 and its
        // text.
        session.connectToChannel("Twitter", (result, list) -> answers.add(result.getDetailCode() + " " + result.getMessage()));
        twitterAnswers("screen_name=alice");
        assertEquals("-901116 screen_name is empty.", next());
        server.stop();
        // With the server stopped, no authorize page is reached, and the connect fails on its own
        // with 65539/-901101.
        session.connectToChannel("Twitter", connected);
        assertEquals("65539/-901101", next());
    }

    /** The user answers Twitter's authorize page (its form's query), and the web view follows the page's link back. */
    private static void twitterAnswers(String form) throws Exception {
        // The form's fields are appended to the authorize URL as a query, and the first href in
        // the answer is followed.
        try (InputStream page = new URL(authorizePage() + "&" + form).openStream()) {
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(link.find());
            follow(link.group(1));
        }
    }

    /** Twitter's authorize page, once the web view has loaded it. */
    private static Uri authorizePage() throws Exception {
        // webView() stays null until a dialog is showing, so this polls for up to 10 s and idles
        // the main looper on each pass.
        for (long end = System.currentTimeMillis() + 10000; webView() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        return Uri.parse(shadowOf(webView()).getLastLoadedUrl());
    }

    private static android.webkit.WebView webView() {
        // Returning null while no dialog shows is what lets authorizePage poll for the page.
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (android.webkit.WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static void follow(String url) {
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    /** The next answer of the SDK, running the main looper while the servers work. */
    private String next() throws InterruptedException {
        // On timeout this returns no answer instead of throwing, so the failed assertion shows
        // what was expected.
        for (long end = System.currentTimeMillis() + 10000; answers.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        return answers.isEmpty() ? "no answer" : answers.remove(0);
    }
}
