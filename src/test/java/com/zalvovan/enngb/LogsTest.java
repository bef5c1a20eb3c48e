package com.zalvovan.enngb;

import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import platform.server.LogApi;
import platform.server.PlatformServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The logs as the engine reaches them through ZalvovanS, read at the log server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private PlatformServer server;
    private LogApi logServer;
    private GameActivity activity;

    @Before
    public void startEngine() throws Exception {
        EngineNatives.clear();
        server = PlatformServer.start();
        logServer = LogApi.of(server);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** ZalvovanS.CreateSession and SignIn: the signed-in player's id. */
    private String signIn() throws Exception {
        ZalvovanS.CreateSession(activity);
        EngineNatives.await("OnSessionCreated");
        ZalvovanS.SignIn();
        EngineNatives.await("OnSignInSuccess");
        return ZalvovanS.GetPlayerId();
    }

    /** Lets the kits' logs of the new session through, then forgets what the server and the engine received. */
    private void forgetSessionStart() throws Exception {
        // Idles and waits 300 ms until the request count holds still between two looks. seen
        // starts at -1 so the loop runs at least once.
        for (int seen = -1; seen != server.requests.size(); Thread.sleep(300)) {
            seen = server.requests.size();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The engine's calls are cleared too, so a later await cannot match a sign-in callback.
        logServer.batches.clear();
        server.requests.clear();
        EngineNatives.clear();
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms. The deadline is checked before each idle, so a condition never met
        // fails with "timed out" after 20000 ms.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The log with these ids, and this value under key in its I_LogDes, that the log server received. */
    private JSONObject receivedLog(int logId, int logDetailId, String key, String value) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        await(() -> {
            // Walks a copy, since batches can arrive while the loop runs.
            for (JSONObject batch : new ArrayList<>(logServer.batches)) {
                for (int i = 0; i < batch.getJSONArray("I_LogDes").length(); i++) {
                    JSONObject log = batch.getJSONArray("I_LogDes").getJSONObject(i);
                    if (log.getInt("I_LogId") == logId && log.getInt("I_LogDetailId") == logDetailId
                            && value.equals(log.getJSONObject("I_LogDes").optString(key))) {
                        // Keeps the last match across all batches.
                        found[0] = log;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The JSON argument of the engine's first OnCommonLogElements callback. */
    private static JSONObject commonLogElements() throws Exception {
        String call = EngineNatives.await("OnCommonLogElements");
        // Strips the name, its "(" and the closing ")". For example "OnCommonLogElements({...})"
        // leaves "{...}".
        return new JSONObject(call.substring("OnCommonLogElements(".length(), call.length() - 1));
    }

    @Test
    public void gameLogReachesTheLogServer() throws Exception {
        String playerId = signIn();
        forgetSessionStart();
        TimeZone zone = TimeZone.getDefault();
        // Seoul is 9 hours off UTC, so a local wall-clock time taken as UTC would fall outside the
        // bounds checked below. The zone is restored in finally so later tests keep the default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        long before = new Date().getTime();
        JSONObject log;
        try {
            // Wrapped in a HashMap because Map.of gives an immutable map.
            ZalvovanS.SendGameLog(1, 2, "title", new HashMap<>(Map.of("stage", "3", "gold", 120)));
            log = receivedLog(1, 2, "stage", "3");
        } finally {
            TimeZone.setDefault(zone);
        }
        // a device outside UTC sends the request's true time in milliseconds
        long requestTime = logServer.batches.get(0).getLong("I_NMRequestTime");
        assertTrue(requestTime >= before && requestTime <= new Date().getTime());
        assertEquals("title", log.getString("I_PCSeq"));
        assertEquals(120, log.getJSONObject("I_LogDes").getInt("gold"));
        assertEquals("enngb", log.getString("I_GameCode"));
        assertEquals(playerId, log.getString("I_PID"));
        // The player id is on the log itself and on the batch that carries it.
        assertEquals(playerId, logServer.batches.get(0).getString("I_PID"));
    }

    @Test
    public void kitsVersionLogReachesTheLogServerAtSignIn() throws Exception {
        // the device holds an older TermsOfService kit: its version log goes out once signed in
        TosDataManager.setVersion(activity, "1.0.0");
        String playerId = signIn();

        JSONObject log = receivedLog(6, 1, "kitName", "TermsOfService");
        // A kit's log carries its own game code, not the game's "enngb".
        assertEquals("netmarbles", log.getString("I_GameCode"));
        assertEquals(TermsOfService.VERSION, log.getJSONObject("I_LogDes").getString("version"));
        assertEquals(playerId, log.getString("I_PID"));
    }

    @Test
    public void commonLogHasThePlayerAndTellsOfUpdates() throws Exception {
        String playerId = signIn();
        forgetSessionStart();
        ZalvovanS.GetCommonLog();
        assertEquals(playerId, commonLogElements().getString("I_PID"));

        EngineNatives.clear();
        ZalvovanS.SetWorldId("w1");
        assertEquals("w1", commonLogElements().getString("I_World"));
    }

    @Test
    public void unsentLogIsSentAgainWhenTheServerIsBack() throws Exception {
        signIn();
        forgetSessionStart();
        server.set("logStatus", 503);
        ZalvovanS.SendGameLog(1, 2, "title", new HashMap<>(Map.of("stage", "3")));
        // the first try and two retries, then the log is kept
        await(() -> server.requests.stream().filter("POST /log/"::equals).count() == 3);
        assertTrue(logServer.batches.isEmpty());

        server.set("logStatus", 200);
        JSONObject log = receivedLog(1, 2, "stage", "3");
        // Once the server answers 200, the kept log goes out as its first retry, with the failed
        // status as the reason.
        assertEquals(1, log.getInt("I_RetryCount"));
        assertEquals("503", log.getString("I_RetryReason"));
    }

    @Test
    public void listedKeysAreDeIdentified() throws Exception {
        // Three keys are listed: I_PID, version and stage.
        server.constant("logDeIdentificationListAOS", "I_PID,version,stage");
        TosDataManager.setVersion(activity, "1.0.0");
        String playerId = signIn();
        // The expected hash is SHA-256 of the value with this salt appended.
        String salt = "J05LzzS158OPcv4I4PU7hRRR4JS49eh0";
        // a platform log's own fields (I_LogDes) are de-identified too
        JSONObject versionLog = receivedLog(6, 1, "kitName", "TermsOfService");
        assertEquals(Utils.getSHA256Digit(playerId + salt), versionLog.getString("I_PID"));
        assertEquals(Utils.getSHA256Digit(TermsOfService.VERSION + salt), versionLog.getJSONObject("I_LogDes").getString("version"));

        forgetSessionStart();
        ZalvovanS.SendGameLog(1, 2, "title", new HashMap<>(Map.of("stage", "3")));
        // a game log's I_LogDes is the game's own and stays as it is
        JSONObject log = receivedLog(1, 2, "stage", "3");
        assertEquals(Utils.getSHA256Digit(playerId + salt), logServer.batches.get(0).getString("I_PID"));
        // The raw player id appears nowhere in the game log.
        assertFalse(log.toString().contains(playerId));
        // nor does the device's log show the player's id
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DeIdentificationManager")) {
            assertFalse(item.msg, item.msg.contains(playerId));
        }
    }
}
