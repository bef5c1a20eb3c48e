/*
 * Drives the SDK's web-view entry points through ZalvovanS as the engine would, under Robolectric
 * and against a local PlatformServer. Each test creates a session, signs in and clears the
 * recorded engine calls. It then opens a view, reads the URL last loaded by the dialog's WebView,
 * and plays link taps by calling the WebView client's shouldOverrideUrlLoading directly.
 * EngineNatives keeps its record of calls across tests, so the record is cleared before each test
 * and after each exact comparison inside a loop.
 */
package com.zalvovan.enngb;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;
import com.zalvovan.Session;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import platform.server.PlatformServer;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's web views, rewards and deep links as the engine calls them through ZalvovanS. */
@RunWith(RobolectricTestRunner.class)
public class ZalvovanSWebViewTest {
    private PlatformServer server;
    private ActivityController<GameActivity> controller;

    @Before
    public void startEngine() throws Exception {
        // Cleared first so that calls left over from an earlier test cannot appear in this test's
        // exact list comparisons.
        EngineNatives.clear();
        server = PlatformServer.start();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void closeAll() {
        // Asks any open web views to close before the server stops, so a dialog from one test is
        // not the latest dialog of the next.
        WebViewBroadcast.requestClose(null);
        server.stop();
    }

    /**
     * SignIn is only called once OnSessionCreated has arrived, and the final clear drops both
     * callbacks so that each test's lists start with the view under test.
     */
    private void createAndSignIn() throws InterruptedException {
        ZalvovanS.CreateSession(controller.get());
        EngineNatives.await("OnSessionCreated");
        ZalvovanS.SignIn();
        EngineNatives.await("OnSignInSuccess");
        EngineNatives.clear();
    }

    /**
     * The latest dialog's content holds a container whose first child is the WebView; the casts
     * fail if a view is laid out any other way.
     */
    private static WebView webView() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static Uri loaded() {
        // Parsed so that path and query parameters can be checked separately.
        return Uri.parse(shadowOf(webView()).getLastLoadedUrl());
    }

    /** The page follows a link: the WebView asks its client. */
    private static boolean follow(String url) {
        // Android's contract: true means the client handled the link itself, false means the
        // WebView goes on to load it.
        return shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    @Test
    public void noticeOpensWithThePlayersQueryAndTheBackKeyClosesIt() throws Exception {
        createAndSignIn();
        // Locations 1 and 2 are both reported as view 2 in the callbacks; the location only
        // travels in the query.
        for (int location = 1; location <= 2; location++) {
            ZalvovanS.ShowNoticeView(location);
            Uri uri = loaded();
            // clearQuery drops the parameters, so a URL like BASE +
            // "/notice?gameToken=…&location=1" compares as BASE + "/notice".
            assertEquals(PlatformServer.BASE + "/notice", uri.buildUpon().clearQuery().build().toString());
            assertEquals(ZalvovanS.GetGameToken(), uri.getQueryParameter("gameToken"));
            assertEquals(ZalvovanS.GetPlayerId(), uri.getQueryParameter("playerId"));
            assertEquals("" + location, uri.getQueryParameter("location"));

            // The back key closes the dialog, and the test expects OnShowViewClosed(2) directly
            // after OnShowViewOpened(2).
            ShadowDialog.getLatestDialog().onBackPressed();
            assertEquals(Arrays.asList("OnShowViewOpened(2)", "OnShowViewClosed(2)"), EngineNatives.calls());
            EngineNatives.clear();
        }
    }

    @Test
    public void promotionOfEachLocationClosesOnTheCloseLink() throws Exception {
        createAndSignIn();
        // Every listed location, including 801 and 7, is expected on the same /marblePop page with
        // the number passed through unchanged.
        for (int location : new int[]{1, 2, 3, 801, 7}) {
            ZalvovanS.ShowWithLocation(location);
            assertEquals("/marblePop", loaded().getPath());
            assertEquals("" + location, loaded().getQueryParameter("location"));
            // A link on the server's own host returns false, so the WebView loads it. The close
            // link is handled (true) even though its scheme is written in upper case.
            assertFalse(follow(PlatformServer.BASE + "/marblePop?page=2"));
            assertTrue(follow("NMENNGB://nmwebview/close?resultCode=1"));
            assertEquals(Arrays.asList("OnShowViewOpened(8)", "OnShowViewClosed(8)"), EngineNatives.calls());
            EngineNatives.clear();
        }
    }

    @Test
    public void couponRewardLinkRewards() throws Exception {
        createAndSignIn();
        ZalvovanS.ShowCouponView();
        assertEquals("/coupon", loaded().getPath());
        // The coupon's reward link reports OnShowViewRewarded(5) and then a general OnRewarded(),
        // with no close callback.
        assertTrue(follow("nmenngb://nmwebview/reward"));
        assertEquals(Arrays.asList("OnShowViewOpened(5)", "OnShowViewRewarded(5)", "OnRewarded()"), EngineNatives.calls());
    }

    @Test
    public void channelConnectOfEachLocationOpens() throws Exception {
        createAndSignIn();
        // Indexed by location - 1, so location 1 expects "default", 2 "guest" and 3 "link".
        String[] types = {"default", "guest", "link"};
        for (int location = 1; location <= 3; location++) {
            ZalvovanS.ShowChannelConnectView(location);
            assertEquals("channelConnect", loaded().getQueryParameter("menu"));
            assertEquals(types[location - 1], loaded().getQueryParameter("type"));
            assertTrue(follow("nmenngb://nmwebview/close"));
            assertEquals(Arrays.asList("OnShowViewOpened(4)", "OnShowViewClosed(4)"), EngineNatives.calls());
            EngineNatives.clear();
        }
    }

    @Test
    public void otherPagesOpenAndOnlyForumsTellTheirClose() throws Exception {
        createAndSignIn();
        // Indexed by location - 1, so location 4 expects menu "inquiry" and location 5 expects
        // "inquiryHistory".
        String[] menus = {"home", "faq", "guide", "inquiry", "inquiryHistory"};
        for (int location = 1; location <= 5; location++) {
            ZalvovanS.ShowCustomerSupportView(location);
            assertEquals("/consult", loaded().getPath());
            assertEquals(menus[location - 1], loaded().getQueryParameter("menu"));
        }
        ZalvovanS.ShowGameGuideView("m3");
        assertEquals("gameGuide", loaded().getQueryParameter("menu"));
        assertEquals("m3", loaded().getQueryParameter("menuId"));
        // The common view loads the given URL unchanged, with its query included.
        ZalvovanS.ShowCommonView("https://example.com/page?a=1");
        assertEquals("https://example.com/page?a=1", loaded().toString());
        ZalvovanS.ShowForumView();
        assertEquals("/cafe", loaded().getPath());
        ZalvovanS.ShowGuildForumView("G7");
        assertEquals("G7", loaded().getQueryParameter("guildId"));
        // The "coupon" request closes none of the views opened here and records nothing. The
        // "forum" request closes both the forum and the guild forum, each reporting
        // OnShowViewClosed(6).
        WebViewBroadcast.requestClose(null, "coupon");
        assertEquals(Arrays.asList(), EngineNatives.calls());
        WebViewBroadcast.requestClose(null, "forum");
        assertEquals(Arrays.asList("OnShowViewClosed(6)", "OnShowViewClosed(6)"), EngineNatives.calls());
    }

    @Test
    public void gameLinksReachTheEngineAsDeepLinksOrRewards() throws Exception {
        createAndSignIn();
        // One intent goes to the activity and one goes straight to ZalvovanS.OnNewIntent. The
        // "open" link reaches the engine as OnDeepLink with its full URL, while the "reward" link
        // becomes OnRewarded(). The purchase link in the coupon view rewards as well.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmenngb://event/open?id=3")));
        ZalvovanS.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmenngb://event/reward?id=3")));
        ZalvovanS.ShowCouponView();
        assertTrue(follow("nmenngb://app.event.manager/purchase?resultCode=0"));
        assertEquals(Arrays.asList("OnDeepLink(nmenngb://event/open?id=3)", "OnRewarded()", "OnShowViewOpened(5)",
                "OnRewarded()"), EngineNatives.calls());
    }

    @Test
    public void noticeFailsWithoutURLSignInOrActivity() throws Exception {
        // Three separate failure causes follow: an empty notice URL, a reset session, and a
        // finished activity. Each is expected to report OnShowViewFailed(2).
        server.constant("noticeUrl", "");
        createAndSignIn();
        ZalvovanS.ShowNoticeView(1);
        Session.getInstance().resetSession();
        ZalvovanS.ShowNoticeView(2);
        controller.get().finish();
        ZalvovanS.ShowNoticeView(1);
        // Waits for a failure callback before comparing the whole list.
        EngineNatives.await("OnShowViewFailed");
        assertEquals(Arrays.asList("OnShowViewFailed(2)", "OnShowViewFailed(2)", "OnShowViewFailed(2)"), EngineNatives.calls());
    }
}
