package com.zalvovan.enngb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.Session;
import com.zalvovan.Session.ChannelConnectOption.ChannelConnectOptionType;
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
import platform.server.SessionApi;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Channel accounts through Session, as ZalvovanS calls it; the Google stand-in answers as a device,
 * and Apple's page (the server stand-in's) as the web view would load it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private static final String GOOGLE = "GoogleSignIn";
    private static final String APPLE = "SignInWithApple";
    private PlatformServer server;
    private Activity activity;
    private Session session;
    private final List<String> answers = new ArrayList<>();
    private List<Session.ChannelConnectOption> options;

    @Before
    public void createSession() throws Exception {
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Session.createSession(activity);
        session = Session.getInstance();
        session.setChannelSignInListener(null);
    }

    @Test
    public void newAccountIsLinkedToThePlayer() throws Exception {
        signIn();
        assertEquals("{}", session.getConnectedChannelsByAuthServer());
        assertEquals("0/0 []", connect(account("g1")));
        assertEquals("g1", session.getChannelID(GOOGLE));
        assertEquals("{\"googleId\":\"g1\"}", session.getConnectedChannelsByAuthServer());
    }

    @Test
    public void accountOfAnotherPlayerOffersOptionsAndCancelLeavesIt() throws Exception {
        String other = otherPlayerHolds("g1");
        assertEquals("327682/0 [LOAD_CHANNEL_CONNECTION, UPDATE_CHANNEL_CONNECTION, CANCEL_CHANNEL_CONNECTION]", connect(account("g1")));
        assertEquals(other, options.get(0).getPlayerID());
        assertEquals("select 131073", select(ChannelConnectOptionType.CANCEL_CHANNEL_CONNECTION));
        assertEquals("", session.getChannelID(GOOGLE));
        assertEquals("{}", session.getConnectedChannelsByAuthServer());
    }

    @Test
    public void updateLinksTheAccountToThisPlayer() throws Exception {
        otherPlayerHolds("g1");
        connect(account("g1"));
        String me = session.getPlayerID();
        assertEquals("select 0", select(ChannelConnectOptionType.UPDATE_CHANNEL_CONNECTION));
        assertEquals("g1", session.getChannelID(GOOGLE));
        signIn();
        assertEquals(me, session.getPlayerID());
        assertEquals("{\"googleId\":\"g1\"}", session.getConnectedChannelsByAuthServer());
    }

    @Test
    public void loadSignsInAsThePlayerThatHoldsTheAccount() throws Exception {
        String other = otherPlayerHolds("g1");
        connect(account("g1"));
        assertEquals("select 0", select(ChannelConnectOptionType.LOAD_CHANNEL_CONNECTION));
        assertEquals(other, session.getPlayerID());
        assertEquals("{\"googleId\":\"g1\"}", session.getConnectedChannelsByAuthServer());
    }

    @Test
    public void disconnectUnlinks() throws Exception {
        signIn();
        connect(account("g1"));
        session.disconnectFromChannel(GOOGLE, result -> answers.add("disconnect " + result.getCode()));
        assertEquals("disconnect 0", next());
        assertEquals("", session.getChannelID(GOOGLE));
        signIn();
        assertEquals("{}", session.getConnectedChannelsByAuthServer());
    }

    @Test
    public void cancelledSignInAndInvalidGameToken() throws Exception {
        signIn();
        assertEquals("131073/-1402104 []", connect(new Intent().putExtra("statusCode", 12501)));
        SessionApi.of(server).player(session.getPlayerID()).gameToken = "expired";
        assertEquals("65538/401 []", connect(account("g1")));
    }

    @Test
    public void linkedAccountSignsInWithTheSession() throws Exception {
        signIn();
        connect(account("g1"));
        session.setChannelSignInListener((result, channelName) -> answers.add(channelName + " " + result.getCode()));
        signIn();
        pick(account("g1"));
        assertEquals("GoogleSignIn 0", next());
    }

    @Test
    public void appleAccountIsLinkedAfterACancelledPage() throws Exception {
        signIn();
        assertEquals("131073/-9001002 []", connectApple(null));
        assertEquals("", session.getChannelID(APPLE));
        assertEquals("0/0 []", connectApple("a1"));
        assertEquals("a1", session.getChannelID(APPLE));
        assertEquals("{\"signInWithApple\":\"a1\"}", session.getConnectedChannelsByAuthServer());
    }

    @Test
    public void appleAccountOfAnotherPlayerIsLinkedToThisPlayerOnUpdate() throws Exception {
        otherPlayerHolds(() -> connectApple("a1"));
        assertEquals("327682/0 [LOAD_CHANNEL_CONNECTION, UPDATE_CHANNEL_CONNECTION, CANCEL_CHANNEL_CONNECTION]", connectApple("a1"));
        assertEquals("select 0", select(ChannelConnectOptionType.UPDATE_CHANNEL_CONNECTION));
        assertEquals("a1", session.getChannelID(APPLE));
        assertEquals("{\"signInWithApple\":\"a1\"}", session.getConnectedChannelsByAuthServer());
    }

    @Test
    public void appleDisconnectUnlinks() throws Exception {
        signIn();
        connectApple("a1");
        session.disconnectFromChannel(APPLE, result -> answers.add("disconnect " + result.getCode()));
        assertEquals("disconnect 0", next());
        assertEquals("", session.getChannelID(APPLE));
        signIn();
        assertEquals("{}", session.getConnectedChannelsByAuthServer());
    }

    @Test
    public void linkedAppleAccountSignsInWithTheSession() throws Exception {
        signIn();
        connectApple("a1");
        session.setChannelSignInListener((result, channelName) -> answers.add(channelName + " " + result.getCode()));
        session.signIn(result -> answers.add("signIn " + result.getCode()));
        assertEquals("SignInWithApple 0", next());
        assertEquals("signIn 0", next());
    }

    private String otherPlayerHolds(String googleId) throws Exception {
        return otherPlayerHolds(() -> connect(account(googleId)));
    }

    /** Another device's player links the account first; then this device's own player signs in. */
    private String otherPlayerHolds(Callable<String> connect) throws Exception {
        Context context = activity.getApplicationContext();
        SessionDataManager.setDeviceKey(context, "other-device");
        signIn();
        String other = session.getPlayerID();
        assertEquals("0/0 []", connect.call());
        SessionDataManager.setDeviceKey(context, "this-device");
        session.resetSession();
        signIn();
        return other;
    }

    private void signIn() throws Exception {
        session.signIn(result -> answers.add("signIn " + result.getCode()));
        assertEquals("signIn 0", next());
    }

    /** Connects Google, the device's account picker answering with this intent. */
    private String connect(Intent picked) throws Exception {
        return connect(GOOGLE, () -> {
            pick(picked);
            return null;
        });
    }

    /**
     * Connects Apple: the web view's page, fetched as it loads it, signed in to the user's account
     * (none: not signed in), follows its first link of the game's, the callback or else the cancel.
     */
    private String connectApple(String user) throws Exception {
        return connect(APPLE, () -> {
            ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            URL page = new URL(shadowOf(webView).getLastLoadedUrl() + (user == null ? "" : "?user=" + user));
            Matcher link = Pattern.compile("href=\"(nm[^\"]*)\"").matcher(new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(link.find());
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1).replace("&amp;", "&")));
            return null;
        });
    }

    /** Connects the channel, whose sign-in the user then answers. */
    private String connect(String channel, Callable<Void> answer) throws Exception {
        session.connectToChannel(channel, (result, list) -> {
            options = list;
            List<ChannelConnectOptionType> types = new ArrayList<>();
            list.forEach(option -> types.add(option.getType()));
            answers.add(result.getCode() + "/" + result.getDetailCode() + " " + types);
        });
        answer.call();
        return next();
    }

    private String select(ChannelConnectOptionType type) throws Exception {
        for (Session.ChannelConnectOption option : options) {
            if (option.getType() == type) {
                session.selectChannelConnectOption(option, result -> answers.add("select " + result.getCode()));
            }
        }
        return next();
    }

    /** Answers the sign-in activity that the plugin started, as the device does. */
    private void pick(Intent picked) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        session.onActivityResult(started.requestCode, Activity.RESULT_OK, picked);
    }

    private static Intent account(String id) {
        return new Intent().putExtra("id", id);
    }

    /** The next answer of the SDK, running the main looper while the server works. */
    private String next() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; answers.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        return answers.isEmpty() ? "no answer" : answers.remove(0);
    }
}
