package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.zalvovan.AppEvents;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.UIView;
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

/** The review view as ZalvovanS.ShowGameReview shows it: UIView.show(GameReview.GAME_REVIEW, listener). */
@RunWith(RobolectricTestRunner.class)
public class GameReviewTest {
    private PlatformServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final UIView.UIViewListener listener = new UIView.UIViewListener() {
        public void onOpened() { events.add("OPENED"); }
        public void onClosed() { events.add("CLOSED"); }
        public void onFailed() { events.add("FAILED"); }
        public void onRewarded() { events.add("REWARDED"); }
    };

    @Before
    public void signIn() throws Exception {
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        EngineExample.installDevice(activity);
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
        GameReview.getInstance().close();
        GameReview.setViewConfiguration(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the view and waits for its answer; returns the events so far. */
    private List<String> show() throws Exception {
        int before = events.size();
        UIView.show(GameReview.GAME_REVIEW, listener);
        return await(before + 1);
    }

    private List<String> await(int count) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; events.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    private static TextView view(String id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(Utils.getViewId(dialog.getContext(), id));
    }

    private static void click(String id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject review() {
        return ReviewApi.of(server).review(Session.getInstance().getPlayerID());
    }

    @Test
    public void reviewInTheStoreRewardsThenCloses() throws Exception {
        review().put("title", "Do you like Enngb?");
        assertEquals(Arrays.asList("OPENED"), show());
        assertEquals("Do you like Enngb?", view("nm_gamereview_title").getText().toString());
        assertEquals("Rate it", view("nm_gamereview_market").getText().toString());
        click("nm_gamereview_market");
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameReview.GAME_REVIEW_REQUEST_CODE, store.requestCode);
        assertEquals(Uri.parse("market://details?id=com.zalvovan.enngb"), store.intent.getData());
        // back from the store page
        Session.getInstance().onActivityResult(store.requestCode, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Thank you!", view("nm_gamereview_title").getText().toString());
        click("nm_gamereview_confirm");
        assertEquals(Arrays.asList("OPENED", "REWARDED", "CLOSED"), events);
        // rewarded once for this version
        assertEquals(Arrays.asList("OPENED", "REWARDED", "CLOSED", "FAILED"), show());
    }

    @Test
    public void failedReturnFromTheStoreShowsTheErrorDialog() throws Exception {
        show();
        click("nm_gamereview_market");
        Session.getInstance().onActivityResult(GameReview.GAME_REVIEW_REQUEST_CODE, Activity.RESULT_FIRST_USER, null);
        shadowOf(Looper.getMainLooper()).idle();
        click("nm_gamereview_error_confirm");
        assertEquals(Arrays.asList("OPENED", "CLOSED"), events);
    }

    @Test
    public void laterAndBackCloseAndTheSecondStopsTheAsking() throws Exception {
        show();
        click("nm_gamereview_later");
        show();
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("OPENED", "CLOSED", "OPENED", "CLOSED", "FAILED"), show());
    }

    @Test
    public void sentOpinionRewards() throws Exception {
        show();
        click("nm_gamereview_opinion");
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        android.webkit.WebView webView = (android.webkit.WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals(PlatformServer.BASE + "/reviewConsult/game/enngb/reply", page.buildUpon().clearQuery().build().toString());
        assertEquals(Session.getInstance().getPlayerID(), page.getQueryParameter("pinId"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "nmenngb://nmwebview/close?resultCode=1");
        shadowOf(Looper.getMainLooper()).idle();
        click("nm_gamereview_confirm");
        assertEquals(Arrays.asList("OPENED", "REWARDED", "CLOSED"), events);
    }

    @Test
    public void gatesFail() throws Exception {
        review().put("open", false);
        assertEquals(Arrays.asList("FAILED"), show());
        // shown at every second asking
        review().put("open", true).put("accessCount", 2);
        show();
        click("nm_gamereview_later");
        show();
        assertEquals(Arrays.asList("FAILED", "OPENED", "CLOSED", "FAILED", "OPENED"), show());
        click("nm_gamereview_later");
        Session.getInstance().resetSession();
        assertEquals("FAILED", show().get(6));
    }

    @Test
    public void deepLinkShowsAndCallsBackAndShowsItsErrors() throws Exception {
        final List<String> links = new ArrayList<>();
        AppEvents.setDeepLinkListener(uri -> links.add(uri.toString()));
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("nmenngb://gamereview/show?location=5&callback=mykit")));
        for (long end = System.currentTimeMillis() + 10000; !(ShadowDialog.getLatestDialog() instanceof com.zalvovan.uiview.gamereview.AskReviewDialog)
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        click("nm_gamereview_later");
        assertEquals(Arrays.asList("nmenngb://mykit/callback"), links);
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("nmenngb://gamereview/show?location=9")));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The review could not be shown. [-5611101]", shadowOf(alert).getMessage().toString());
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("nmenngb://gamereview/open")));
        assertEquals("The review could not be shown. [-5610102]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void viewConfigurationShapesTheDialogAndTheOpinionPage() throws Exception {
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
        GameReview.show(status -> events.add(status.name()));
        await(1);
        click("nm_gamereview_later");
        assertEquals(Arrays.asList("OPENED", "CLOSED"), events);
    }
}
