package com.zalvovan.enngb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.evrivel.ue4.GameActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.zalvovan.Facebook;
import com.zalvovan.Session;
import com.zalvovan.Session.ChannelConnectOption.ChannelConnectOptionType;
import com.zalvovan.Twitter;
import com.zalvovan.storage.SessionDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Facebook and Twitter channels through Session and their facades, as ZalvovanS calls them:
 * the Facebook stand-in gets the device's login answer through Session.onActivityResult, and the
 * Twitter stand-in's authorize page is answered as the user would in the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTwitterTest {
    private static final String FACEBOOK = "Facebook";
    private static final String TWITTER = "Twitter";
    private PlatformServer server;
    private Activity activity;
    private Session session;
    private final List<String> answers = new ArrayList<>();
    private final List<String> channelSignIns = new ArrayList<>();
    private List<Session.ChannelConnectOption> options;

    @Before
    public void createSession() throws Exception {
        server = PlatformServer.start();
        LoginManager.getInstance().logOut();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // as ZalvovanS.InitializeFacebookSdk and ZalvovanSFacebook.Initialize do
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        FacebookSdk.fullyInitialize();
        ZalvovanSFacebook.Initialize(activity);
        Session.createSession(activity);
        session = Session.getInstance();
        session.setChannelSignInListener(null);
        signIn();
    }

    @Test
    public void facebookConnectsWithItsBusinessIdAndSignsInWithTheSession() throws Exception {
        Facebook.addPermissions(Arrays.asList("user_friends"));
        session.connectToChannel(FACEBOOK, this::connected);
        Intent login = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("user_friends", "public_profile"), login.getStringArrayListExtra("permissions"));
        assertEquals("0/0 []", facebookAnswers(Activity.RESULT_OK, new Intent().putExtra("id", "fb1")));
        assertEquals("fb1", session.getChannelID(FACEBOOK));
        assertEquals("{\"facebook\":\"fb1\"}", session.getConnectedChannelsByAuthServer());

        session.setChannelSignInListener((result, channelName) -> channelSignIns.add(channelName + " " + result.getCode()));
        signIn();
        assertEquals(Arrays.asList("Facebook 0"), channelSignIns);
    }

    @Test
    public void facebookCancelledExpiredAndDisconnected() throws Exception {
        session.connectToChannel(FACEBOOK, this::connected);
        assertEquals("131073/0 []", facebookAnswers(Activity.RESULT_CANCELED, null));
        session.connectToChannel(FACEBOOK, this::connected);
        assertEquals("65538/0 []", facebookAnswers(Activity.RESULT_OK, new Intent().putExtra("id", "fb1").putExtra("expires_in", 0L)));
        LoginManager.getInstance().logOut();

        session.connectToChannel(FACEBOOK, this::connected);
        facebookAnswers(Activity.RESULT_OK, new Intent().putExtra("id", "fb1"));
        session.disconnectFromChannel(FACEBOOK, result -> answers.add("disconnect " + result.getCode()));
        assertEquals("disconnect 0", next());
        assertEquals("", session.getChannelID(FACEBOOK));
        session.connectToChannel(FACEBOOK, this::connected);
        assertEquals("131073/0 []", facebookAnswers(Activity.RESULT_CANCELED, null));
        signIn();
        assertEquals("{}", session.getConnectedChannelsByAuthServer());
    }

    @Test
    public void facebookAccountOfAnotherPlayerIsLinkedHereOnUpdate() throws Exception {
        String other = otherPlayerHolds(FACEBOOK, "fb1");
        String me = session.getPlayerID();
        session.connectToChannel(FACEBOOK, this::connected);
        assertEquals("327682/0 [LOAD_CHANNEL_CONNECTION, UPDATE_CHANNEL_CONNECTION, CANCEL_CHANNEL_CONNECTION]",
                facebookAnswers(Activity.RESULT_OK, new Intent().putExtra("id", "fb1")));
        assertEquals(other, options.get(0).getPlayerID());
        assertEquals("select 0", select(ChannelConnectOptionType.UPDATE_CHANNEL_CONNECTION));
        assertEquals(me, session.getPlayerID());
        assertEquals("{\"facebook\":\"fb1\"}", session.getConnectedChannelsByAuthServer());
    }

    @Test
    public void facebookProfilesAreThePlayersOfTheIdsAndNeedAGameToken() throws Exception {
        String other = otherPlayerHolds(FACEBOOK, "fb1");
        Facebook.requestProfiles(Arrays.asList("fb1", "fb2"), (result, profiles) -> answers.add(result.getCode() + " " + profiles));
        assertEquals("0 {fb1=" + other + "}", next());
        session.resetSession();
        Facebook.requestProfiles(Arrays.asList("fb1"), (result, profiles) -> answers.add(result.getCode() + " " + profiles));
        assertEquals("196609 {}", next());
    }

    @Test
    public void twitterConnectsGivesItsValuesAndSignsInWithTheSession() throws Exception {
        session.connectToChannel(TWITTER, this::connected);
        assertEquals("0/0 []", twitterAnswers("screen_name=alice"));
        String userId = session.getChannelID(TWITTER);
        assertEquals("{\"twitter\":\"" + userId + "\"}", session.getConnectedChannelsByAuthServer());
        Map<String, Object> values = Twitter.getValues(new LinkedHashSet<>(Arrays.asList("consumerKey", "ConsumerSecret", "userId", "authToken", "screenName")));
        assertEquals("twitter-consumer-key", values.get("consumerKey"));
        assertEquals("twitter-consumer-secret", values.get("ConsumerSecret"));
        assertEquals(userId, values.get("userId"));
        assertTrue(values.get("authToken").toString().startsWith(userId + "-"));
        assertEquals("NotFound", values.get("screenName"));
        Twitter.requestMyProfile((result, profile) -> answers.add(result.getCode() + "/" + result.getDetailCode()));
        assertEquals("196611/-1", next());

        session.setChannelSignInListener((result, channelName) -> channelSignIns.add(channelName + " " + result.getCode()));
        signIn();
        assertEquals(Arrays.asList("Twitter 0"), channelSignIns);
    }

    @Test
    public void twitterDeniedAndDisconnected() throws Exception {
        session.connectToChannel(TWITTER, this::connected);
        assertEquals("131073/-901106 []", twitterAnswers("deny=Cancel"));
        session.connectToChannel(TWITTER, this::connected);
        twitterAnswers("screen_name=alice");
        session.disconnectFromChannel(TWITTER, result -> answers.add("disconnect " + result.getCode()));
        assertEquals("disconnect 0", next());
        assertEquals("", session.getChannelID(TWITTER));
        assertEquals("NotFound", Twitter.getValues(new LinkedHashSet<>(Arrays.asList("authToken"))).get("authToken"));
        signIn();
        assertEquals("{}", session.getConnectedChannelsByAuthServer());
    }

    @Test
    public void twitterAccountOfAnotherPlayerLoadsThatPlayer() throws Exception {
        String other = otherPlayerHolds(TWITTER, "alice");
        session.connectToChannel(TWITTER, this::connected);
        assertEquals("327682/0 [LOAD_CHANNEL_CONNECTION, UPDATE_CHANNEL_CONNECTION, CANCEL_CHANNEL_CONNECTION]", twitterAnswers("screen_name=alice"));
        assertEquals("select 0", select(ChannelConnectOptionType.LOAD_CHANNEL_CONNECTION));
        assertEquals(other, session.getPlayerID());
    }

    @Test
    public void twitterOAuthStepsFailWithTheirCodes() throws Exception {
        session.connectToChannel(TWITTER, this::connected);
        String token = authorizePage().getQueryParameter("oauth_token");
        follow("nmenngb://nmwebview/twittercallback?oauth_token=" + token + "&oauth_verifier=forged");
        assertEquals("401/0 []", next());
        session.connectToChannel(TWITTER, this::connected);
        authorizePage();
        follow("nmenngb://nmwebview/twittercallback?oauth_token=" + token + "&oauth_verifier=v");
        assertEquals("65537/-901107 []", next());
        session.connectToChannel(TWITTER, this::connected);
        authorizePage();
        follow("nmenngb://nmwebview/twittercallback?oauth_token=" + token);
        assertEquals("65537/-901113 []", next());
        server.stop();
        session.connectToChannel(TWITTER, this::connected);
        assertEquals("65539/-901101 []", next());
    }

    /** Another device's player links the account first; then this device's own player signs in. */
    private String otherPlayerHolds(String channel, String account) throws Exception {
        Context context = activity.getApplicationContext();
        SessionDataManager.setDeviceKey(context, "other-device");
        session.resetSession();
        signIn();
        String other = session.getPlayerID();
        session.connectToChannel(channel, this::connected);
        assertEquals("0/0 []", channel.equals(FACEBOOK)
                ? facebookAnswers(Activity.RESULT_OK, new Intent().putExtra("id", account)) : twitterAnswers("screen_name=" + account));
        LoginManager.getInstance().logOut();
        SessionDataManager.setDeviceKey(context, "this-device");
        session.resetSession();
        signIn();
        return other;
    }

    private void connected(com.zalvovan.Result result, List<Session.ChannelConnectOption> list) {
        options = list;
        List<ChannelConnectOptionType> types = new ArrayList<>();
        list.forEach(option -> types.add(option.getType()));
        answers.add(result.getCode() + "/" + result.getDetailCode() + " " + types);
    }

    /** The device's Facebook login answers the login that the SDK started. */
    private String facebookAnswers(int resultCode, Intent answer) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        session.onActivityResult(started.requestCode, resultCode, answer);
        return next();
    }

    /** The user answers Twitter's authorize page (its form's query), and the web view follows the page's link back. */
    private String twitterAnswers(String form) throws Exception {
        try (InputStream page = new URL(authorizePage() + "&" + form).openStream()) {
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(link.find());
            follow(link.group(1));
        }
        return next();
    }

    /** Twitter's authorize page, once the web view has loaded it. */
    private android.net.Uri authorizePage() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; webView() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        return android.net.Uri.parse(shadowOf(webView()).getLastLoadedUrl());
    }

    private static android.webkit.WebView webView() {
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (android.webkit.WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static void follow(String url) {
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    private String select(ChannelConnectOptionType type) throws Exception {
        for (Session.ChannelConnectOption option : options) {
            if (option.getType() == type) {
                session.selectChannelConnectOption(option, result -> answers.add("select " + result.getCode()));
            }
        }
        return next();
    }

    private void signIn() throws Exception {
        session.signIn(result -> answers.add("signIn " + result.getCode()));
        assertEquals("signIn 0", next());
    }

    /** The next answer of the SDK, running the main looper while the servers work. */
    private String next() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; answers.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        return answers.isEmpty() ? "no answer" : answers.remove(0);
    }
}
