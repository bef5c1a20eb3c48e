/*
 * Exercises the game review dialog as reached through ZalvovanS.ShowGameReview, a deep link and
 * GameReview.show, under Robolectric against a local PlatformServer. Tests shape the dialog by
 * editing the server's review record for the player (title, open, accessCount, marketUrl). Setup
 * installs the device, creates a session, signs in and clears the engine calls, so the compared
 * lists start with the first review callback. The helpers keep only OnShowView* calls, run the
 * main looper until a new one arrives, click dialog views by id name and hand a store result back
 * to the activity. Teardown closes the review and clears the configuration so neither reaches the
 * next test.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrivel.ue4.EngineExample;
import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;
import com.zalvovan.Session;
import com.zalvovan.enngb.ZalvovanS;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import platform.server.PlatformServer;
import platform.server.ReviewApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The review view as the engine shows it: ZalvovanS.ShowGameReview, its callbacks OnShowView*(3). */
@RunWith(RobolectricTestRunner.class)
public class GameReviewTest {
    private PlatformServer server;
    private GameActivity activity;

    @Before
    public void signIn() throws Exception {
        EngineNatives.clear();
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        EngineExample.installDevice(activity);
        ZalvovanS.CreateSession(activity);
        EngineNatives.await("OnSessionCreated");
        ZalvovanS.SignIn();
        EngineNatives.await("OnSignInSuccess");
        EngineNatives.clear();
    }

    @After
    public void closeAll() {
        GameReview.getInstance().close();
        GameReview.setViewConfiguration(null);
        // Runs whatever closing posted to the main looper before the next test builds its
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the engine's entry for the view and waits for its answer; returns the view callbacks so far. */
    private List<String> show() throws Exception {
        // Counts review callbacks before asking, then idles the main looper every 20 ms until a
        // new one appears or 10 s pass. The timeout itself is not asserted, so a missing callback
        // surfaces as a failed list comparison.
        int before = views().size();
        ZalvovanS.ShowGameReview();
        for (long end = System.currentTimeMillis() + 10000; views().size() == before && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return views();
    }

    private static List<String> views() {
        List<String> views = new ArrayList<>();
        // Only OnShowView* calls are kept, so OnRewarded or OnDeepLink entries cannot shift
        // positions such as get(3).
        for (String call : EngineNatives.calls()) if (call.startsWith("OnShowView")) views.add(call);
        return views;
    }

    private static TextView view(String id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Resolves the id name through Utils.getViewId in the dialog's own context, then looks it
        // up in the latest dialog.
        return dialog.findViewById(Utils.getViewId(dialog.getContext(), id));
    }

    private static void click(String id) {
        view(id).performClick();
        // Idles so that whatever the click posts to the main looper has run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store page's result, as Android hands it to the engine's activity. */
    private void backFromTheStore(int resultCode) {
        // Expects the market button to have started the store for a result with
        // GAME_REVIEW_REQUEST_CODE and this package's market details URI, then delivers the given
        // result code back to the activity.
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameReview.GAME_REVIEW_REQUEST_CODE, store.requestCode);
        assertEquals(Uri.parse("market://details?id=com.zalvovan.enngb"), store.intent.getData());
        shadowOf(activity).receiveResult(store.intent, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject review() {
        // The server's live review record for the current player; put and remove on it shape the
        // next asking.
        return ReviewApi.of(server).review(Session.getInstance().getPlayerID());
    }

    @Test
    public void reviewInTheStoreRewardsThenCloses() throws Exception {
        review().put("title", "Do you like Enngb?");
        assertEquals(Arrays.asList("OnShowViewOpened(3)"), show());
        assertEquals("Do you like Enngb?", view("nm_gamereview_title").getText().toString());
        click("nm_gamereview_market");
        // Even RESULT_CANCELED from the store counts as a review here: the title changes to "Thank
        // you!", and confirming reports rewarded, then closed.
        backFromTheStore(Activity.RESULT_CANCELED);
        assertEquals("Thank you!", view("nm_gamereview_title").getText().toString());
        click("nm_gamereview_confirm");
        assertEquals(Arrays.asList("OnShowViewOpened(3)", "OnShowViewRewarded(3)", "OnShowViewClosed(3)"), views());
        // rewarded once for this version
        assertEquals("OnShowViewFailed(3)", show().get(3));
    }

    @Test
    public void failedReturnFromTheStoreShowsTheErrorDialog() throws Exception {
        show();
        click("nm_gamereview_market");
        // RESULT_FIRST_USER leads to the error dialog instead, and confirming it closes without a
        // reward.
        backFromTheStore(Activity.RESULT_FIRST_USER);
        click("nm_gamereview_error_confirm");
        assertEquals(Arrays.asList("OnShowViewOpened(3)", "OnShowViewClosed(3)"), views());
    }

    @Test
    public void laterAndBackCloseAndTheSecondStopsTheAsking() throws Exception {
        show();
        click("nm_gamereview_later");
        show();
        // After "later" and then back have each closed one asking, the third asking is expected to
        // fail.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("OnShowViewOpened(3)", "OnShowViewClosed(3)", "OnShowViewOpened(3)", "OnShowViewClosed(3)",
                "OnShowViewFailed(3)"), show());
    }

    @Test
    public void aFinishingActivityFailsAndTheNextActivityShows() throws Exception {
        activity.finish();
        // A finishing activity fails at once. After a new session on a new activity the next
        // asking opens, at index 1 because index 0 is that failure.
        assertEquals(Arrays.asList("OnShowViewFailed(3)"), show());
        ZalvovanS.CreateSession(Robolectric.buildActivity(GameActivity.class).setup().get());
        EngineNatives.await("OnSessionCreated");
        assertEquals("OnShowViewOpened(3)", show().get(1));
    }

    @Test
    public void sentOpinionRewards() throws Exception {
        show();
        // The opinion button opens a reply page with the player id as pinId. Its close link with
        // resultCode=1 returns to the dialog, and confirm then rewards.
        click("nm_gamereview_opinion");
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        android.webkit.WebView webView = (android.webkit.WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals(PlatformServer.BASE + "/reviewConsult/game/enngb/reply", page.buildUpon().clearQuery().build().toString());
        assertEquals(ZalvovanS.GetPlayerId(), page.getQueryParameter("pinId"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "nmenngb://nmwebview/close?resultCode=1");
        // Lets the close handled by the WebView client run before confirm is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        click("nm_gamereview_confirm");
        assertEquals(Arrays.asList("OnShowViewOpened(3)", "OnShowViewRewarded(3)", "OnShowViewClosed(3)"), views());
    }

    @Test
    public void gatesFail() throws Exception {
        // A closed review ("open" false) fails. With accessCount 2 the following askings
        // alternate: opened, failed, opened.
        review().put("open", false);
        assertEquals(Arrays.asList("OnShowViewFailed(3)"), show());
        // shown at every second asking
        review().put("open", true).put("accessCount", 2);
        show();
        click("nm_gamereview_later");
        show();
        assertEquals(Arrays.asList("OnShowViewFailed(3)", "OnShowViewOpened(3)", "OnShowViewClosed(3)", "OnShowViewFailed(3)",
                "OnShowViewOpened(3)"), show());
        click("nm_gamereview_later");
        // no store page
        review().put("marketUrl", JSONObject.NULL);
        // Index 6 is the seventh callback: the five compared above plus the Closed from the
        // "later" click.
        assertEquals("OnShowViewFailed(3)", show().get(6));
        // no game token: the engine has no call that drops it
        Session.getInstance().resetSession();
        // Index 7 follows the failure caused by the missing market URL.
        assertEquals("OnShowViewFailed(3)", show().get(7));
    }

    @Test
    public void withoutAnAccessCountOnlyTheFirstAskingShows() throws Exception {
        // Without accessCount the first asking opens, and the next one after "later" fails.
        review().remove("accessCount");
        show();
        click("nm_gamereview_later");
        assertEquals(Arrays.asList("OnShowViewOpened(3)", "OnShowViewClosed(3)", "OnShowViewFailed(3)"), show());
    }

    @Test
    public void deepLinkShowsAndCallsBackAndShowsItsErrors() throws Exception {
        ZalvovanS.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmenngb://gamereview/show?location=5&callback=mykit")));
        for (long end = System.currentTimeMillis() + 10000; !(ShadowDialog.getLatestDialog() instanceof com.zalvovan.uiview.gamereview.AskReviewDialog)
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        click("nm_gamereview_later");
        assertEquals(Arrays.asList("OnDeepLink(nmenngb://mykit/callback)"), EngineNatives.calls());
        review().remove("accessCount");
        ZalvovanS.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmenngb://gamereview/show?location=5")));
        // This time no review dialog opens; the loop waits for the alert that shows the error with
        // its code in brackets.
        for (long end = System.currentTimeMillis() + 10000; ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("The review could not be shown. [-5611107]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ZalvovanS.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmenngb://gamereview/show?location=9")));
        // No wait is needed here: the test expects the alert for location 9 to be present as soon
        // as OnNewIntent returns, and likewise for the "open" path below.
        assertEquals("The review could not be shown. [-5611101]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ZalvovanS.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmenngb://gamereview/open")));
        assertEquals("The review could not be shown. [-5610102]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void viewConfigurationShapesTheDialogAndTheOpinionPage() throws Exception {
        // useDim is expected to set FLAG_DIM_BEHIND on the dialog window. The six-digit
        // strokeColor "#FF0000" becomes the opinion frame's background 0xFFFF0000, fully opaque.
        GameReview.setViewConfiguration(new GameReviewViewConfiguration.Builder()
                .setJSONObject(new JSONObject("{\"useDim\":true,\"strokeColor\":\"#FF0000\"}")).build());
        show();
        assertTrue((ShadowDialog.getLatestDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        click("nm_gamereview_opinion");
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(0xFFFF0000, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void directListenerHearsOpenedAndClosed() throws Exception {
        final List<String> events = new ArrayList<>();
        // A direct listener receives status names and needs no engine callback; the loop waits for
        // its first event.
        GameReview.show(status -> events.add(status.name()));
        for (long end = System.currentTimeMillis() + 10000; events.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        click("nm_gamereview_later");
        assertEquals(Arrays.asList("OPENED", "CLOSED"), events);
    }
}
