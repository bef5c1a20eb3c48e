/*
 * Robolectric tests of the HTTP task and the session's sign-in, run against a local PlatformServer
 * or none at all. HttpAsyncTask and signIn report through callbacks that store into the result and
 * response fields. await idles the main looper until result is set. Every call clears result
 * first, so a stale value can't end the wait early. The HTTP test checks the query, form and JSON
 * bodies, how status and network failures become codes, and the sign-in test covers missing
 * constants, refusal and a repeated sign-in.
 */
package com.zalvovan.core;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.SessionNetwork;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import platform.server.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules under the session's jobs: HTTP forms and codes, and the sign-in's failures. */
@RunWith(RobolectricTestRunner.class)
public class SessionCoreTest {
    /**
     * Only the latest server is stopped after each test, and it may be absent.
     */
    private PlatformServer server;
    private Result result;
    private String response;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private void await() throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds. On timeout result stays null and the
        // caller's assertions see null.
        for (int i = 0; i < 200 && result == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    private Result signIn() throws InterruptedException {
        // A new session is created from a new activity before every sign-in, so repeated sign-ins
        // in one test each start fresh.
        Session.createSession(Robolectric.buildActivity(GameActivity.class).setup().get());
        result = null;
        Session.getInstance().signIn(r -> result = r);
        await();
        return result;
    }

    private void request(String method, Object params) throws InterruptedException {
        // The URL already carries fixed=1, and the GET check below expects both fixed and the
        // added parameter to reach the server.
        HttpAsyncTask task = new HttpAsyncTask(PlatformServer.BASE + "/echo?fixed=1", method);
        HttpAsyncTask.HttpAsyncTaskListener listener = (r, body) -> {
            result = r;
            response = body;
        };
        result = null;
        // A null params is not a JSONObject, so it goes to the Map overload.
        if (params instanceof JSONObject) task.execute((JSONObject) params, listener);
        else task.execute((Map<String, String>) params, listener);
        await();
    }

    @Test
    public void httpSendsQueryFormOrJsonAndAnswersWithCodes() throws Exception {
        server = PlatformServer.start();
        // Echoes back the method, the content-type header (empty if none) and the parsed
        // parameters.
        server.route("/echo", r -> PlatformServer.Response.json(new JSONObject()
                .put("method", r.method).put("type", r.headers.getOrDefault("content-type", "")).put("params", new JSONObject(r.params))));
        Map<String, String> params = new HashMap<>();
        // A space and & in a value test the encoding: the echo returning a b&c shows they survived
        // both the query and the form body.
        params.put("name", "a b&c");

        request("GET", params);
        assertTrue(result.isSuccess());
        assertEquals("1", new JSONObject(response).getJSONObject("params").getString("fixed"));
        assertEquals("a b&c", new JSONObject(response).getJSONObject("params").getString("name"));

        request("POST", params);
        assertEquals("application/x-www-form-urlencoded", new JSONObject(response).getString("type"));
        assertEquals("a b&c", new JSONObject(response).getJSONObject("params").getString("name"));

        request("POST", new JSONObject().put("count", 2));
        assertEquals("application/json", new JSONObject(response).getString("type"));
        assertEquals("2", new JSONObject(response).getJSONObject("params").getString("count"));

        server.route("/echo", r -> PlatformServer.Response.status(502, "bad gateway"));
        request("GET", null);
        // A 502 reply makes 502 both the result code and the HTTP status code.
        assertEquals(502, result.getCode());
        assertEquals(502, result.getHttpStatusCode());

        server.stop();
        // With the server stopped, the connection fails and the code is NETWORK_UNAVAILABLE.
        request("GET", null);
        assertEquals(HttpAsyncTask.NETWORK_UNAVAILABLE, result.getCode());
    }

    @Test
    public void signInWithoutServerFailsWithTheNetworkCode() throws Exception {
        // No server is started in this test, and sign-in fails with 65539.
        assertEquals(65539, signIn().getCode());
    }

    @Test
    public void constantsWithoutARequiredKeyFailTheSignIn() throws Exception {
        server = PlatformServer.start();
        // Sign-in fails with 196610 when the constants the server returns lack authUrl.
        server.constants().remove("authUrl");
        assertEquals(196610, signIn().getCode());
    }

    @Test
    public void signInKeepsThePlayerAndReportsTheServersRefusal() throws Exception {
        server = PlatformServer.start();
        assertTrue(signIn().isSuccess());
        String player = Session.getInstance().getPlayerID();
        String token = Session.getInstance().getGameToken();
        // A second sign-in keeps the same player id but gets a different game token.
        assertTrue(signIn().isSuccess());
        assertEquals(player, Session.getInstance().getPlayerID());
        assertTrue(!token.equals(Session.getInstance().getGameToken()));

        // Another server is started without stopping the first. Signing in against it is refused
        // with 65538 and detail 1008 until resetSession, after which sign-in succeeds.
        server = PlatformServer.start();
        Result refused = signIn();
        assertEquals(65538, refused.getCode());
        assertEquals(1008, refused.getDetailCode());
        Session.getInstance().resetSession();
        assertTrue(signIn().isSuccess());
    }

    @Test
    public void unchangedConstantsAreTheSavedOnes() throws Exception {
        server = PlatformServer.start();
        assertTrue(signIn().isSuccess());
        // asked without the cache, the server answers that the saved constants are current
        final Map<String, String> constants = new HashMap<>();
        result = null;
        // Passing false skips the cache. The callback still gets the saved constants, whose
        // authUrl equals the server's.
        SessionNetwork.getGMC2(ActivityManager.getInstance().getApplicationContext(), ConfigurationImpl.getInstance().getGameCode(),
                ConfigurationImpl.getInstance().getZone(), (r, loaded) -> {
                    if (loaded != null) constants.putAll(loaded);
                    result = r;
                }, false);
        await();
        assertTrue(result.isSuccess());
        assertEquals(server.constants().get("authUrl"), constants.get("authUrl"));
    }
}
