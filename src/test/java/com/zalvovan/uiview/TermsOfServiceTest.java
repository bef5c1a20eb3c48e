/*
 * Tests the terms kit under Robolectric against a local PlatformServer, through ZalvovanS, the
 * TermsOfService API and UIView.show. Every listener the tests pass appends a short string to one
 * shared events list, which records the order of opens, closes, failures, status answers and
 * buy-limit levels across calls. await runs the main looper until the list reaches a given size
 * and then asserts that exact size. Setup signs in and clears the engine calls; web pages are read
 * and driven through the dialog's WebView as in the other web-view tests, and teardown asks them
 * to close.
 */
package com.zalvovan.uiview;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.enngb.ZalvovanS;
import com.zalvovan.termsofservice.R;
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
import platform.server.PushApi;
import platform.server.TermsApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terms kit through ZalvovanS, TermsOfService's API and UIView.show. */
@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {
    private PlatformServer server;
    private ActivityController<GameActivity> game;
    private final List<String> events = new ArrayList<>();
    private final TermsListener listener = new TermsListener() {
        public void onOpened() { events.add("opened"); }
        // The terms map is printed with toString, giving entries like "closed 0 1 {PRIVACY=true}",
        // where 1 is the tosVersion.
        public void onClosed(int resultCode, String tosVersion, Map<String, Boolean> terms) { events.add("closed " + resultCode + " " + tosVersion + " " + terms); }
        public void onFailed(int resultCode, String message, Object extras) { events.add("failed " + resultCode); }
    };
    /**
     * Records the state's name, such as OPENED, CLOSED or FAILED.
     */
    private final TermsOfServiceEventListener states = state -> events.add(state.toString());
    /**
     * Records the result code and then the agreed value, e.g. "status 0 1" for PRIVACY after
     * agreeing and "status 0 0" for TOS when it was not agreed.
     */
    private final TermsOfService.GetSingleTermsStatusListener status = (code, message, termsCode, agreed) -> events.add("status " + code + " " + agreed);
    private final TermsOfService.GetBuyLimitLevelListener level = buyLimitLevel -> events.add("level " + buyLimitLevel);

    @Before
    public void signIn() throws Exception {
        EngineNatives.clear();
        server = PlatformServer.start();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        ZalvovanS.CreateSession(game.get());
        EngineNatives.await("OnSessionCreated");
        ZalvovanS.SignIn();
        EngineNatives.await("OnSignInSuccess");
        EngineNatives.clear();
    }

    @After
    public void closeAll() {
        WebViewBroadcast.requestClose(null);
    }

    /** Runs the main looper until there are that many events, the server's answers included. */
    private void await(int count) throws InterruptedException {
        // Polls every 20 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; events.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra sleep and idle let a late surplus event arrive, so the size check catches one
        // event too many as well as too few.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events.toString(), count, events.size());
    }

    /** The frame of the shown web view: the page's WebView, then any buttons over it. */
    private static ViewGroup screen() {
        // The content view's first child is the frame; the page's WebView sits at index 0 of that
        // frame.
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Uri loaded() {
        return Uri.parse(shadowOf((android.webkit.WebView) screen().getChildAt(0)).getLastLoadedUrl());
    }

    private static boolean follow(String url) {
        android.webkit.WebView webView = (android.webkit.WebView) screen().getChildAt(0);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Picks the birth date that many years and days ago in the age dialog, then confirms it. */
    private static void confirmAge(int years, int days) {
        Dialog age = ShadowDialog.getLatestDialog();
        // Tapping the age text opens a DatePickerDialog, which becomes the latest dialog. age
        // keeps the first dialog so its button can still be clicked after the picker closes.
        age.findViewById(R.id.nm_tos_age_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -years);
        // A negative days value moves the date forward: confirmAge(13, -1) picks today minus 13
        // years plus one day, one day short of thirteen.
        date.add(Calendar.DAY_OF_MONTH, -days);
        // Calendar's month is zero-based, like the picker's, so it is passed unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picked date reach the age dialog before it is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        age.findViewById(R.id.nm_tos_age_button).performClick();
    }

    @Test
    public void agreeingClosesWithTheAgreementsThatTheServerKeepsAndASecondShowClosesAtOnce() throws Exception {
        // After agreeing, the server's push settings are expected as game ON, nightNotice ON and
        // notice OFF, as checked at the end.
        TermsOfService.setInitialPushAllow(false, null, true);
        ZalvovanS.ShowTermsOfServiceView();
        EngineNatives.await("OnShowViewOpened");
        assertEquals("/tos/terms", loaded().getPath());
        // By default both TOS and PRIVACY are shown, joined by a comma.
        assertEquals("TOS,PRIVACY", loaded().getQueryParameter("termsCodes"));
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(follow("nmenngb://termsofservice/agree?TOS=true&PRIVACY=true"));
        EngineNatives.await("OnShowViewClosed");
        assertEquals(List.of("OnShowViewOpened(0)", "OnShowViewClosed(0)"), EngineNatives.calls());
        EngineNatives.clear();
        // Once both terms are agreed, a second show closes at once, with no OnShowViewOpened and
        // no new dialog (assertSame).
        ZalvovanS.ShowTermsOfServiceView();
        EngineNatives.await("OnShowViewClosed");
        assertEquals(List.of("OnShowViewClosed(0)"), EngineNatives.calls());
        assertSame(terms, ShadowDialog.getLatestDialog());
        TermsOfService.getSingleTermsStatus("PRIVACY", status);
        await(1);
        assertEquals(List.of("status 0 1"), events);
        Map<String, String> allows = PushApi.of(server).allows(ZalvovanS.GetPlayerId());
        // Waits up to 5 s for nightNotice to read ON in the map.
        for (long end = System.currentTimeMillis() + 5000; !"ON".equals(allows.get("nightNotice")) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Map.of("game", "ON", "nightNotice", "ON", "notice", "OFF"), allows);
    }

    @Test
    public void singleTermsScreenShowsThatTermsOnly() throws Exception {
        // Back on a single-terms page fails with a code. A second show plus agreement closes with
        // {PRIVACY=true}, TOS then reads as not agreed, and both the empty and the "NONE" terms
        // codes fail with codes of their own.
        TermsOfService.show("PRIVACY", listener);
        await(1);
        assertEquals("PRIVACY", loaded().getQueryParameter("termsCodes"));
        ShadowDialog.getLatestDialog().onBackPressed();
        TermsOfService.show("PRIVACY", listener);
        // Three events: the first opened, the failure caused by back, and the second opened.
        await(3);
        follow("nmenngb://termsofservice/agree?PRIVACY=true");
        await(4);
        TermsOfService.getSingleTermsStatus("TOS", status);
        await(5);
        TermsOfService.show("", listener);
        TermsOfService.show("NONE", listener);
        await(7);
        assertEquals(Arrays.asList("opened", "failed -5104006", "opened", "closed 0 1 {PRIVACY=true}", "status 0 0",
                "failed -5104004", "failed -5104007"), events);
    }

    @Test
    public void termsServerErrorsAndTheEmptyTermsCodeFail() throws Exception {
        // A termsErrorCode of 5001 makes the view fail and the status report 5001 with agreed
        // -999. An empty terms code fails with its own code and the same -999.
        server.set("termsErrorCode", 5001);
        ZalvovanS.ShowTermsOfServiceView();
        assertEquals("OnShowViewFailed(0)", EngineNatives.await("OnShowViewFailed"));
        TermsOfService.getSingleTermsStatus("TOS", status);
        await(1);
        TermsOfService.getSingleTermsStatus("", status);
        await(2);
        assertEquals(Arrays.asList("status 5001 -999", "status -5109004 -999"), events);
    }

    @Test
    public void withoutAGameTokenNothingOpens() throws Exception {
        // Without a game token each of the five calls answers exactly once. The TOS status still
        // answers with code 0 and agreed value 2.
        Session.getInstance().resetSession();
        TermsOfService.show(listener);
        TermsOfService.getBuyLimitLevel(level);
        TermsOfService.show(TermsOfService.BUY_LIMIT, states);
        TermsOfService.show(TermsOfService.COPPA, states);
        TermsOfService.getSingleTermsStatus("TOS", status);
        await(5);
        assertEquals(Arrays.asList("failed -5104005", "level -999", "FAILED", "FAILED", "status 0 2"), events);
    }

    @Test
    public void youngerThanTheCoppaAgeGivesAParentsEmail() throws Exception {
        TermsOfService.show(TermsOfService.COPPA, states);
        await(1);
        // One day short of thirteen leads to the parents' email page, with an extra child over the
        // WebView (two children). Closing it with resultCode=1 sets the COPPA status to 2. Showing
        // again goes straight to that page with the WebView alone, and back then reports FAILED.
        confirmAge(13, -1);
        // Waits until the age step has been replaced by a WebView at index 0 of the frame.
        for (long end = System.currentTimeMillis() + 10000; !(screen().getChildAt(0) instanceof android.webkit.WebView) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("/coppa/email", loaded().getPath());
        assertEquals(2, screen().getChildCount());
        assertTrue(follow("nmenngb://nmwebview/close?resultCode=1"));
        assertEquals(2, TermsOfService.getCoppaStatus());
        TermsOfService.show(TermsOfService.COPPA, states);
        await(3);
        assertEquals("/coppa/email", loaded().getPath());
        assertEquals(1, screen().getChildCount());
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(Arrays.asList("OPENED", "CLOSED", "OPENED", "FAILED"), events);
    }

    @Test
    public void theAgeDialogStaysHiddenWhenTheGameStopsRightAfterResuming() throws Exception {
        TermsOfService.show(TermsOfService.COPPA, states);
        await(1);
        Dialog age = ShadowDialog.getLatestDialog();
        // The game stops right after resuming. idleFor advances the looper clock by 1 s so delayed
        // tasks run, and the age dialog's decor view is expected to stay GONE. A later full resume
        // makes it VISIBLE again.
        game.pause().stop().restart().start().resume().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, age.getWindow().getDecorView().getVisibility());
        game.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, age.getWindow().getDecorView().getVisibility());
    }

    @Test
    public void theCoppaAgeItselfIsConfirmed() throws Exception {
        TermsOfService.show(TermsOfService.COPPA, states);
        await(1);
        // Exactly thirteen is confirmed: the status reads 0, and the second show reports CLOSED
        // without OPENED.
        confirmAge(13, 0);
        await(2);
        assertEquals(0, TermsOfService.getCoppaStatus());
        TermsOfService.show(TermsOfService.COPPA, states);
        await(3);
        assertEquals(Arrays.asList("OPENED", "CLOSED", "CLOSED"), events);
    }

    @Test
    public void buyLimitPageGivesTheLevelThatIsKeptUntilItExpires() throws Exception {
        String playerId = ZalvovanS.GetPlayerId();
        TermsOfService.show(TermsOfService.BUY_LIMIT, states);
        await(1);
        assertEquals("/buylimit/buylimit", loaded().getPath());
        assertEquals(playerId, loaded().getQueryParameter("playerId"));
        // The expiration is one minute ahead. The page's close link carries level 2 with it, and
        // while the server answers 500 the kept level 2 is still reported.
        long expiration = System.currentTimeMillis() + 60000;
        TermsApi.of(server).putBuyLimit(playerId, 2, expiration);
        assertTrue(follow("nmenngb://nmwebview/close?resultCode=1&level=2&expiration=" + expiration));
        server.set("buyLimitResultCode", 500);
        TermsOfService.getBuyLimitLevel(level);
        await(3);
        // Now the server answers level 2 with an expiration one minute in the past. Level 2 is
        // reported, and the next failing request gives -1 because the kept level has expired.
        TermsApi.of(server).putBuyLimit(playerId, 2, expiration - 120000);
        server.set("buyLimitResultCode", 0);
        TermsOfService.getBuyLimitLevel(level);
        await(4);
        server.set("buyLimitResultCode", 500);
        TermsOfService.getBuyLimitLevel(level);
        await(5);
        assertEquals(Arrays.asList("OPENED", "CLOSED", "level 2", "level 2", "level -1"), events);
    }

    @Test
    public void uiViewReachesTheTermsLocationsAndTheDeprecatedExecuteAnswers() throws Exception {
        final List<Map<String, Object>> received = new ArrayList<>();
        UIView.UIViewListener view = new UIView.UIViewListener() {
            public void onOpened() { events.add("onOpened"); }
            public void onClosed() { events.add("onClosed"); }
            public void onFailed() { events.add("onFailed"); }
            public void onRewarded() { events.add("onRewarded"); }
        };
        // BUY_LIMIT through UIView is expected to fail, while TERMS_OF_SERVICE opens; the failure
        // is recorded first.
        UIView.show(TermsOfService.BUY_LIMIT, view);
        UIView.show(TermsOfService.TERMS_OF_SERVICE, view);
        await(2);
        assertEquals(Arrays.asList("onFailed", "onOpened"), events);
        assertTrue(TermsOfService.setTermsOfServiceListener((action, map) -> received.add(map)));
        // The execute calls answer 1 at once and -999 for the unknown action 9. Their results
        // reach the listener later as maps via the main looper.
        assertEquals(1, TermsOfService.execute(TermsOfService.Action.GET_COPPA_STATUS, null));
        assertEquals(1, TermsOfService.execute(TermsOfService.Action.GET_SINGLE_TERMS_STATUS, Map.of("termsCode", "TOS")));
        assertEquals(-999, TermsOfService.execute(9, null));
        for (long end = System.currentTimeMillis() + 5000; received.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // a result on its way when the listener is removed is dropped
        shadowOf(Looper.getMainLooper()).idle();
        // runOneTask runs only one queued task before the listener is removed. The final idle then
        // shows that this third result is dropped, since only two maps are recorded.
        assertEquals(1, TermsOfService.execute(TermsOfService.Action.GET_COPPA_STATUS, null));
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(TermsOfService.removeTermsOfServiceListener());
        shadowOf(Looper.getMainLooper()).idle();
        // Copying into a TreeMap sorts the keys, so each map prints in a fixed order.
        assertEquals("[{coppaStatus=1}, {resultCode=0, resultMessage=Success, status=0, termsCode=TOS}]", received.stream()
                .map(map -> new java.util.TreeMap<>(map).toString()).toList().toString());
    }
}
