package com.zalvovan.enngb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;
import com.zalvovan.Session;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.SessionDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import platform.server.PlatformServer;
import platform.server.SessionApi;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Channel accounts as the engine links them through ZalvovanS (1 GoogleSignIn, 3 SignInWithApple):
 * Google's sign-in is answered as the device does, through the engine's activity; Apple's page
 * (the server stand-in's) as the web view would load it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    /**
     * Channel numbers as the engine passes them; GetChannelId, ConnectToChannel and the first
     * value of OnConnectToChannel all use the same number.
     */
    private static final int GOOGLE = 1;
    private static final int APPLE = 3;
    private PlatformServer server;
    private Activity activity;

    /**
     * Unlike Runnable, this may throw, so connect can run a page fetch between starting the
     * connection and awaiting the engine's answer.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Each test starts with a fresh server, activity and signed-in session. Recorded calls are
     * cleared first so a callback from an earlier test cannot satisfy an await.
     */
    @Before
    public void createSessionAndSignIn() throws Exception {
        EngineNatives.clear();
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ZalvovanS.CreateSession(activity);
        EngineNatives.await("OnSessionCreated");
        signIn();
    }

    @Test
    public void googleCancelledLinkedSignedInWithTheSessionDisconnectedAndInvalidToken() throws Exception {
        assertFalse(ZalvovanS.IsConnectedChannel());
        assertEquals("", ZalvovanS.GetChannelId(GOOGLE));
        // A device answer that carries only a status code and no account id gives result 4 and
        // leaves the channel unlinked.
        assertEquals("OnConnectToChannel(1, 4, [])", connect(GOOGLE, () -> device(activity, Activity.RESULT_OK, new Intent().putExtra("statusCode", 12501))));
        assertEquals("OnConnectToChannel(1, 0, [])", connect(GOOGLE, () -> pick("g1")));
        assertEquals("g1", ZalvovanS.GetChannelId(GOOGLE));
        assertTrue(ZalvovanS.IsConnectedChannel());

        // Signing in again starts the account picker for the linked channel. Once it answers, the
        // engine hears OnConnectToChannel without any ConnectToChannel call.
        signIn();
        pick("g1");
        assertEquals("OnConnectToChannel(1, 0, [])", EngineNatives.await("OnConnectToChannel"));
        disconnects(GOOGLE);

        // The server now holds a different game token for this player, so the next connect answers
        // 7 instead of 0.
        SessionApi.of(server).player(ZalvovanS.GetPlayerId()).gameToken = "expired";
        assertEquals("OnConnectToChannel(1, 7, [])", connect(GOOGLE, () -> pick("g1")));
    }

    @Test
    public void accountOfAnotherPlayerIsCancelledLinkedHereOrLoaded() throws Exception {
        // g1 is linked first to the player of other-device. Connecting it from this-device then
        // finds it taken and answers 2 with three options.
        String other = switchDevice("other-device");
        connect(GOOGLE, () -> pick("g1"));
        String me = switchDevice("this-device");
        String options = "[LOAD_CHANNEL_CONNECTION{playerID=" + other + ", channel=GoogleSignIn}, UPDATE_CHANNEL_CONNECTION{playerID="
                + me + ", channel=GoogleSignIn}, CANCEL_CHANNEL_CONNECTION{playerID=" + me + ", channel=GoogleSignIn}]";
        assertEquals("OnConnectToChannel(1, 2, " + options + ")", connect(GOOGLE, () -> pick("g1")));
        // Index 0 answers false and leaves g1 unlinked on this device.
        assertEquals("OnSelectChannelConnectOption(false)", select(0));
        assertEquals("", ZalvovanS.GetChannelId(GOOGLE));
        assertFalse(ZalvovanS.IsConnectedChannel());

        connect(GOOGLE, () -> pick("g1"));
        // Index 2 links g1 to this player, and the player id stays this one.
        assertEquals("OnSelectChannelConnectOption(true)", select(2));
        assertEquals("g1", ZalvovanS.GetChannelId(GOOGLE));
        assertTrue(ZalvovanS.IsConnectedChannel());
        assertEquals(me, ZalvovanS.GetPlayerId());

        // the other player, with an Apple account of its own, loads this player: its channels go
        assertEquals(other, switchDevice("other-device"));
        assertEquals("OnConnectToChannel(3, 0, [])", connect(APPLE, () -> applePage("a2")));
        // g1 now belongs to this-device's player, so other-device is offered that player to load.
        assertTrue(connect(GOOGLE, () -> pick("g1")).startsWith("OnConnectToChannel(1, 2, [LOAD_CHANNEL_CONNECTION{playerID=" + me));
        // Cleared so the COPPA check below sees only requests made after the load.
        server.requests.clear();
        // Index 1 loads the player that owns g1. The device takes that player's id and links, and
        // a2 from its own Apple link is gone.
        assertEquals("OnSelectChannelConnectOption(true)", select(1));
        assertEquals(me, ZalvovanS.GetPlayerId());
        assertEquals("", ZalvovanS.GetChannelId(APPLE));
        assertEquals("g1", ZalvovanS.GetChannelId(GOOGLE));
        // the terms kit hears the new player and asks for its COPPA status again
        for (long end = System.currentTimeMillis() + 5000; !server.requests.toString().contains("/coppa/v1/coppa/status")
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }
        // The status request arrives asynchronously, so the loop above polls for up to 5 seconds.
        // The message lists every request seen.
        assertTrue(server.requests.toString(), server.requests.toString().contains("/coppa/v1/coppa/status"));
    }

    @Test
    public void appleCancelledLinkedSignedInWithTheSessionAndDisconnected() throws Exception {
        // With no user the page's first game link is the cancel, which gives 4.
        assertEquals("OnConnectToChannel(3, 4, [])", connect(APPLE, () -> applePage(null)));
        assertEquals("", ZalvovanS.GetChannelId(APPLE));
        assertEquals("OnConnectToChannel(3, 0, [])", connect(APPLE, () -> applePage("a1")));
        assertEquals("a1", ZalvovanS.GetChannelId(APPLE));
        assertTrue(ZalvovanS.IsConnectedChannel());

        signIn();
        assertEquals("OnConnectToChannel(3, 0, [])", EngineNatives.await("OnConnectToChannel"));
        disconnects(APPLE);
    }

    /**
     * This device becomes another: its own key and none of the last device's channel links; its
     * player signs in. Its player id.
     */
    private String switchDevice(String deviceKey) throws Exception {
        // This clears only the GoogleSignIn link; other channel links stored on the device are
        // left as they are.
        Context context = activity.getApplicationContext();
        SessionDataManager.setDeviceKey(context, deviceKey);
        ChannelDataManager.setConnectedChannelID(context, "GoogleSignIn", "");
        Session.getInstance().resetSession();
        signIn();
        return ZalvovanS.GetPlayerId();
    }

    /** The device's account picker answers with this account. */
    private void pick(String account) {
        device(activity, Activity.RESULT_OK, new Intent().putExtra("id", account));
    }

    /**
     * Apple's page, fetched as the web view loads it, signed in to the user's account (none: not
     * signed in), follows its first link of the game's, the callback or else the cancel.
     */
    private static void applePage(String user) throws Exception {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // The user query tells the page which account is signed in. Without it, only the cancel
        // link is offered.
        URL page = new URL(shadowOf(webView).getLastLoadedUrl() + (user == null ? "" : "?user=" + user));
        // Only links in the game's nm scheme count, and the first one is followed.
        Matcher link = Pattern.compile("href=\"(nm[^\"]*)\"").matcher(new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(link.find());
        // The page escapes & as &amp; inside attributes, so it is unescaped first. assertTrue
        // requires the client to take the link instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1).replace("&amp;", "&")));
    }

    /** The device answers the activity that was started for a result, through the engine's activity. */
    static void device(Activity activity, int resultCode, Intent data) {
        // Null, and so a NullPointerException below, unless something has already been started for
        // a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    static void signIn() throws InterruptedException {
        EngineNatives.clear();
        ZalvovanS.SignIn();
        EngineNatives.await("OnSignInSuccess");
    }

    /** The engine connects the channel, whose sign-in the user then answers: the engine's answer. */
    static String connect(int channel, Step answer) throws Exception {
        // Cleared before the call so await returns this call's answer. The answer step runs only
        // after ConnectToChannel has started the login.
        EngineNatives.clear();
        ZalvovanS.ConnectToChannel(channel);
        answer.run();
        return EngineNatives.await("OnConnectToChannel");
    }

    private static String select(int option) throws InterruptedException {
        EngineNatives.clear();
        ZalvovanS.SelectChannelConnectOption(option);
        return EngineNatives.await("OnSelectChannelConnectOption");
    }

    /** The engine disconnects the channel: its answer, and the link gone. */
    static void disconnects(int channel) throws InterruptedException {
        EngineNatives.clear();
        ZalvovanS.DisconnectFromChannel(channel);
        // IsConnectedChannel is asserted false, so this holds only while no other channel is
        // linked.
        assertEquals("OnDisconnectFromChannelSuccess(" + channel + ")", EngineNatives.await("OnDisconnectFromChannelSuccess"));
        assertEquals("", ZalvovanS.GetChannelId(channel));
        assertFalse(ZalvovanS.IsConnectedChannel());
    }
}
