package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.AppEvents;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.uiview.contents.ChannelConnect;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.GameGuide;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.Promotion;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platform.server.PlatformServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's web views as ZalvovanS opens them: WebView.contents(page).listener(l).show(). */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final OnWebViewEventListener listener = (state, result) -> events.add(state + " " + result.getResultCode());

    @Before
    public void signIn() throws Exception {
        PlatformServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(Session.createSession(activity));
        final Result[] signedIn = new Result[1];
        Session.getInstance().signIn(result -> signedIn[0] = result);
        for (long end = System.currentTimeMillis() + 10000; signedIn[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(signedIn[0]), signedIn[0].isSuccess());
    }

    @After
    public void closeAll() {
        WebViewBroadcast.requestClose(null);
    }

    /** The page's address that the shown web view loaded. */
    private static Uri loaded() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        android.webkit.WebView webView = (android.webkit.WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return Uri.parse(shadowOf(webView).getLastLoadedUrl());
    }

    /** The page follows a link, as the WebView asks its client on a device. */
    private static boolean follow(String url) {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        android.webkit.WebView webView = (android.webkit.WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void noticeOpensWithThePlayersQueryAndTheBackKeyClosesIt() {
        WebView.contents(new Notice.Intro()).listener(listener).show();
        Uri uri = loaded();
        assertEquals(PlatformServer.BASE + "/notice", uri.buildUpon().clearQuery().build().toString());
        assertEquals(Session.getInstance().getGameToken(), uri.getQueryParameter("gameToken"));
        assertEquals(Session.getInstance().getPlayerID(), uri.getQueryParameter("playerId"));
        assertEquals("enngb", uri.getQueryParameter("gameCode"));
        assertEquals("1", uri.getQueryParameter("location"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.getLatestDialog().onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("OPENED 0", "CLOSED 0"), events);
    }

    @Test
    public void promotionOfALocationClosesOnTheCloseLinkWithItsCode() {
        WebView.contents(new Promotion.Monitoring()).listener(listener).show();
        assertEquals("/marblePop", loaded().getPath());
        assertEquals("801", loaded().getQueryParameter("location"));
        assertFalse(follow(PlatformServer.BASE + "/marblePop?page=2"));
        assertTrue(follow("NMENNGB://nmwebview/close?resultCode=1"));
        assertEquals(Arrays.asList("OPENED 0", "CLOSED 1"), events);
    }

    @Test
    public void couponRewardLinkRewards() {
        final int[] rewards = {0};
        AppEvents.setRewardListener(() -> rewards[0]++);
        WebView.contents(new Coupon()).listener(listener).show();
        assertEquals("/coupon", loaded().getPath());
        assertTrue(follow("nmenngb://nmwebview/reward"));
        assertEquals(Arrays.asList("OPENED 0", "REWARDED 0"), events);
        assertEquals(1, rewards[0]);
    }

    @Test
    public void channelConnectOpens() {
        WebView.contents(new ChannelConnect.Guest()).listener(listener).show();
        assertEquals("/webview", loaded().getPath());
        assertEquals("channelConnect", loaded().getQueryParameter("menu"));
        assertEquals("guest", loaded().getQueryParameter("type"));
        assertEquals(Arrays.asList("OPENED 0"), events);
    }

    @Test
    public void guildForumClosesOnAKitsCloseRequest() {
        WebView.contents(new Forum.Guild("G7")).listener(listener).show();
        assertEquals("/cafe", loaded().getPath());
        assertEquals("G7", loaded().getQueryParameter("guildId"));
        WebViewBroadcast.requestClose(null, "coupon");
        WebViewBroadcast.requestClose(null, "forum");
        assertEquals(Arrays.asList("OPENED 0", "CLOSED 0"), events);
    }

    @Test
    public void customerSupportGameGuideAndCommonPagesOpen() {
        WebView.contents(new CustomerSupport.InquiryHistory()).listener(listener).show();
        assertEquals("/consult", loaded().getPath());
        assertEquals("inquiryHistory", loaded().getQueryParameter("menu"));
        WebView.contents(new GameGuide("m3")).show();
        assertEquals("m3", loaded().getQueryParameter("menuId"));
        WebView.contents("https://example.com/page?a=1").show();
        assertEquals("https://example.com/page?a=1", loaded().toString());
        assertEquals(Arrays.asList("OPENED 0"), events);
    }

    @Test
    public void gameLinksReachTheDeepLinkListener() {
        final List<String> links = new ArrayList<>();
        AppEvents.setDeepLinkListener(uri -> links.add(uri.toString()));
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("nmenngb://event/reward?id=3")));
        WebView.contents(new Coupon()).show();
        assertTrue(follow("nmenngb://app.event.manager/purchase?resultCode=0"));
        assertEquals(Arrays.asList("nmenngb://event/reward?id=3", "nmenngb://app.event.manager/purchase?resultCode=0"), links);
    }

    @Test
    public void failsWithoutSignInURLOrActivity() {
        WebView.contents("").listener(listener).show();
        Session.getInstance().resetSession();
        WebView.contents(new Notice.InGame()).listener(listener).show();
        activity.finish();
        WebView.contents(new Coupon()).listener(listener).show();
        assertEquals(Arrays.asList("FAILED -6500011", "FAILED -6500012", "FAILED -6500010"), events);
    }
}
