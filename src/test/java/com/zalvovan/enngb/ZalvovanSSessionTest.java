/*
 * Tests ZalvovanS's session calls as the engine makes them. It covers settings made before a
 * session, a configuration change, sign-in, and the account and common-log values that follow.
 * Each test gets a fresh PlatformServer and activity, and the server is stopped afterwards.
 * Results come back as EngineNatives callbacks, which the tests await in the order the bridge
 * needs: session creation first, then sign-in.
 */
package com.zalvovan.enngb;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import platform.server.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The session's jobs as the engine calls them through ZalvovanS. */
@RunWith(RobolectricTestRunner.class)
public class ZalvovanSSessionTest {
    private PlatformServer server;
    private GameActivity activity;

    @Before
    public void startEngine() throws Exception {
        // Recorded engine calls are cleared so that awaits find only this test's callbacks.
        EngineNatives.clear();
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * SignIn is issued only once OnSessionCreated has arrived, and the helper returns only after
     * OnSignInSuccess.
     */
    private void createAndSignIn() throws InterruptedException {
        ZalvovanS.CreateSession(activity);
        EngineNatives.await("OnSessionCreated");
        ZalvovanS.SignIn();
        EngineNatives.await("OnSignInSuccess");
    }

    @Test
    public void settingsBeforeTheSession() {
        // These setters work before any session exists.
        ZalvovanS.SetZone("dev");
        ZalvovanS.SetLanguage("fr");
        assertEquals("fr", ZalvovanS.GetLanguage());
        // "jp" is answered as "ja", while "fr" is kept as it is.
        ZalvovanS.SetLanguage("jp");
        assertEquals("ja", ZalvovanS.GetLanguage());
        assertEquals("dev", com.zalvovan.Configuration.getZone());

        // Only the message logged while SetUseLog is true reaches the device log, under the tag
        // prefixed with "ZalvovanS.".
        ZalvovanS.SetUseLog(true);
        com.zalvovan.Log.d("Test", "on");
        ZalvovanS.SetUseLog(false);
        com.zalvovan.Log.d("Test", "off");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ZalvovanS.Test");
        assertEquals(1, logs.size());
        assertEquals("on", logs.get(0).msg);
    }

    @Test
    public void rotationReachesTheSessionWithTheSameActivity() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        ZalvovanS.CreateSession(controller.get());
        EngineNatives.await("OnSessionCreated");
        ZalvovanS.SetUseLog(true);
        // The landscape configuration is a copy of the current one, turned to landscape at 800 by
        // 400 dp.
        android.content.res.Configuration landscape = new android.content.res.Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = 800;
        landscape.screenHeightDp = 400;

        GameActivity before = controller.get();
        // The change must not recreate the activity, so the same instance remains both in the
        // controller and from GameActivity.Get.
        controller.configurationChange(landscape);
        ZalvovanS.SetUseLog(false);

        assertSame(before, controller.get());
        assertSame(before, GameActivity.Get());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ZalvovanS.MultipleTermsManager");
        // The last MultipleTermsManager message carries 2, the value of ORIENTATION_LANDSCAPE.
        assertEquals("onConfigurationChanged : 2", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void signInAnswersCommonLogThenSuccessAndKeepsThePlayer() throws Exception {
        createAndSignIn();
        List<String> calls = EngineNatives.calls();
        String success = EngineNatives.await("OnSignInSuccess");
        // The common log elements must reach the engine before the success callback does.
        assertTrue(calls.indexOf(EngineNatives.await("OnCommonLogElements")) < calls.indexOf(success));
        String token = ZalvovanS.GetGameToken();
        String player = ZalvovanS.GetPlayerId();
        // The success callback carries the game token first, then a JSON object.
        assertTrue(success.startsWith("OnSignInSuccess(" + token + ", {"));

        EngineNatives.clear();
        // A second SignIn keeps the same player but issues a new game token.
        ZalvovanS.SignIn();
        EngineNatives.await("OnSignInSuccess");
        assertEquals(player, ZalvovanS.GetPlayerId());
        assertNotEquals(token, ZalvovanS.GetGameToken());
    }

    @Test
    public void signInWithoutTheServerFails() throws Exception {
        server.stop();
        ZalvovanS.CreateSession(activity);
        EngineNatives.await("OnSessionCreated");
        ZalvovanS.SignIn();
        // With the server stopped, sign-in fails with the asserted failure code, and no success
        // callback is ever recorded.
        assertEquals("OnSignInFailure(65539, 0, false)", EngineNatives.await("OnSignInFailure"));
        for (String call : EngineNatives.calls()) assertFalse(call.startsWith("OnSignInSuccess"));
    }

    @Test
    public void accountValuesAndWorld() throws Exception {
        // The country and city set on the server come back as the account's values after sign-in.
        server.set("country", "FR");
        server.set("city", "Paris");
        createAndSignIn();
        assertEquals("FR", ZalvovanS.GetCountryCode());
        assertEquals("FR", ZalvovanS.GetJoinedCountryCode());
        assertEquals("Paris", ZalvovanS.GetCityCode());
        // The time zone reported is the device default's id.
        assertEquals(ZalvovanS.GetTimeZone(), java.util.TimeZone.getDefault().getID());
        assertEquals(32, ZalvovanS.getTrackingID().length());

        ZalvovanS.SetWorldId("w1");
        // The common log holds the world, player id, connection IP and device key.
        Map<String, Object> log = ZalvovanS._GetCommonLog();
        assertEquals("w1", log.get("I_World"));
        assertEquals(ZalvovanS.GetPlayerId(), log.get("I_PID"));
        assertEquals("127.0.0.1", log.get("I_ConnectIP"));
        assertEquals(ZalvovanS.GetNMDeviceKey(), log.get("I_UDID"));
        ZalvovanS.RemoveWorld();
        // After RemoveWorld, I_World is an empty string, not an absent key.
        assertEquals("", ZalvovanS._GetCommonLog().get("I_World"));
    }
}
