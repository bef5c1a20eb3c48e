package com.zalvovan.enngb;

import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.LogImpl;
import com.zalvovan.log.CommonLog;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.server.LogApi;
import platform.server.PlatformServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The logs as ZalvovanS reaches them (Log.sendGameLog, CommonLog) and the kits (LogImpl), read at the log server. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private PlatformServer server;
    private LogApi logServer;

    @Before
    public void startServer() throws Exception {
        server = PlatformServer.start();
        logServer = LogApi.of(server);
    }

    /** ZalvovanS.CreateSession and SignIn: the signed-in player's id. */
    private String signIn() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(Session.createSession(activity));
        final Result[] signedIn = new Result[1];
        Session.getInstance().signIn(result -> signedIn[0] = result);
        await(() -> signedIn[0] != null);
        assertTrue(signedIn[0].toString(), signedIn[0].isSuccess());
        // the kits' own logs of the new session are sent first; then the server forgets them
        for (int seen = -1; seen != server.requests.size(); Thread.sleep(300)) {
            seen = server.requests.size();
            shadowOf(Looper.getMainLooper()).idle();
        }
        logServer.batches.clear();
        server.requests.clear();
        return Session.getInstance().getPlayerID();
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The log with these ids that the log server received (the kits send their own version logs too). */
    private JSONObject receivedLog(int logId, int logDetailId, String key, String value) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (JSONObject batch : new ArrayList<>(logServer.batches)) {
                for (int i = 0; i < batch.getJSONArray("I_LogDes").length(); i++) {
                    JSONObject log = batch.getJSONArray("I_LogDes").getJSONObject(i);
                    if (log.getInt("I_LogId") == logId && log.getInt("I_LogDetailId") == logDetailId
                            && value.equals(log.getJSONObject("I_LogDes").optString(key))) {
                        found[0] = log;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void gameLogReachesTheLogServer() throws Exception {
        String playerId = signIn();
        Log.sendGameLog(1, 2, "title", map("stage", "3", "gold", 120));

        JSONObject log = receivedLog(1, 2, "stage", "3");
        assertEquals(1, log.getInt("I_LogId"));
        assertEquals(2, log.getInt("I_LogDetailId"));
        assertEquals("title", log.getString("I_PCSeq"));
        assertEquals("3", log.getJSONObject("I_LogDes").getString("stage"));
        assertEquals(120, log.getJSONObject("I_LogDes").getInt("gold"));
        assertEquals("enngb", log.getString("I_GameCode"));
        assertEquals(playerId, log.getString("I_PID"));
        assertEquals(playerId, logServer.batches.get(0).getString("I_PID"));
    }

    @Test
    public void platformLogReachesTheLogServer() throws Exception {
        signIn();
        LogImpl.getInstance().sendPlatformLog(6, 1, map("kitName", "Log", "version", "1"));

        JSONObject log = receivedLog(6, 1, "kitName", "Log");
        assertEquals(6, log.getInt("I_LogId"));
        assertEquals("netmarbles", log.getString("I_GameCode"));
        assertEquals("enngb", log.getJSONObject("I_LogDes").getString("GameCode"));
        assertEquals("Log", log.getJSONObject("I_LogDes").getString("kitName"));
    }

    @Test
    public void commonLogHasThePlayerAndTellsOfUpdates() throws Exception {
        String playerId = signIn();
        final List<String> elements = new ArrayList<>();
        final int[] updates = {0};
        CommonLog.setCommonLogEventListener(() -> updates[0]++);
        CommonLog.getElements(elements::add);
        assertEquals(playerId, new JSONObject(elements.get(0)).getString("I_PID"));
        shadowOf(Looper.getMainLooper()).idle();
        updates[0] = 0;

        Session.getInstance().setWorld("w1");
        await(() -> updates[0] > 0);
        CommonLog.getElements(elements::add);
        assertEquals("w1", new JSONObject(elements.get(1)).getString("I_World"));
    }

    @Test
    public void unsentLogIsSentAgainWhenTheServerIsBack() throws Exception {
        signIn();
        server.set("logStatus", 503);
        Log.sendGameLog(1, 2, "title", map("stage", "3"));
        // the first try and two retries, then the log is kept
        await(() -> server.requests.stream().filter("POST /log/"::equals).count() == 3);
        assertTrue(logServer.batches.isEmpty());

        server.set("logStatus", 200);
        JSONObject log = receivedLog(1, 2, "stage", "3");
        assertEquals(1, log.getInt("I_RetryCount"));
        assertEquals("503", log.getString("I_RetryReason"));
        assertEquals("3", log.getJSONObject("I_LogDes").getString("stage"));
    }

    @Test
    public void listedKeysAreDeIdentified() throws Exception {
        server.constant("logDeIdentificationListAOS", "I_PID,email");
        String playerId = signIn();
        LogImpl.getInstance().sendPlatformLog(6, 1, map("email", "a@b.c", "kitName", "Log"));

        JSONObject log = receivedLog(6, 1, "kitName", "Log");
        String salt = "J05LzzS158OPcv4I4PU7hRRR4JS49eh0";
        assertEquals(Utils.getSHA256Digit(playerId + salt), log.getString("I_PID"));
        assertEquals(Utils.getSHA256Digit(playerId + salt), logServer.batches.get(0).getString("I_PID"));
        assertEquals(Utils.getSHA256Digit("a@b.c" + salt), log.getJSONObject("I_LogDes").getString("email"));
        assertEquals("Log", log.getJSONObject("I_LogDes").getString("kitName"));
        assertFalse(log.toString().contains(playerId));
    }
}
