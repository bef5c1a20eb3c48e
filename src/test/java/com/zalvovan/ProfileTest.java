/*
 * Robolectric tests of Profile against a local PlatformServer, whose ProfileApi seeds characters,
 * guilds and extra values. setUp signs in a fresh session and sends every profile listener call
 * into the delivered map, keyed by action number. Tests call Profile.execute with an action number
 * and a parameter map, and then take the answer out of that map through receive or profiles. The
 * checks cover the character id in the network and log extension caches, tags, the codes execute
 * returns itself, and profile and guild answers that come first from the server and then from the
 * profile.character.db store.
 */
package com.zalvovan;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.enngb.ZalvovanS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.server.PlatformServer;
import platform.server.ProfileApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private PlatformServer server;
    private ProfileApi profiles;
    private Activity activity;
    private String playerId;
    /**
     * The last map delivered for each action. A later delivery for the same action replaces the
     * earlier one, so the helpers remove the entry once it is read, and the next await then waits
     * for a fresh answer.
     */
    private final Map<Integer, Map<String, Object>> delivered = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // The server is started before the session is created, so the sign-in below has a server
        // to reach.
        server = PlatformServer.start();
        profiles = ProfileApi.of(server);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(Session.createSession(activity));
        // A one-element array lets the lambda store the result, because a captured local must be
        // effectively final.
        final Result[] signedIn = new Result[1];
        Session.getInstance().signIn(result -> signedIn[0] = result);
        // Idles the main looper until the sign-in callback has stored a result; code 0 is then
        // required.
        await(() -> signedIn[0] != null);
        assertEquals(0, signedIn[0].getCode());
        playerId = Session.getInstance().getPlayerID();
        Profile.setProfileListener((action, map) -> delivered.put(action, map));
    }

    @Test
    public void characterIdIsSetAndRemovedThroughTheEngine() {
        // An empty id removes the key from both caches rather than storing an empty string. The
        // log cache uses the same key with an I_ prefix.
        ZalvovanS.SetCharacterId("hero_1");
        assertEquals("hero_1", NetworkExtensionCache.getInstance().get("NMCharacterID"));
        assertEquals("hero_1", LogExtensionCache.getInstance().get("I_NMCharacterID"));
        ZalvovanS.SetCharacterId("");
        assertNull(NetworkExtensionCache.getInstance().get("NMCharacterID"));
        assertNull(LogExtensionCache.getInstance().get("I_NMCharacterID"));
    }

    @Test
    public void newSessionClearsCharacterId() {
        Profile.setCharacterID("hero_2");
        // resetSession clears a character id set earlier from both caches.
        Session.getInstance().resetSession();
        assertNull(NetworkExtensionCache.getInstance().get("NMCharacterID"));
        assertNull(LogExtensionCache.getInstance().get("I_NMCharacterID"));
    }

    @Test
    public void tagsAreSetAndReadBack() throws Exception {
        final List<Result> set = new ArrayList<>();
        // The one-argument setTag tags the player and the two-argument form tags the character.
        // The server's list for the player with an empty character id therefore holds only vip.
        Profile.setTag("vip", set::add);
        Profile.setTag("leader", "hero_1", set::add);
        await(() -> set.size() == 2);
        assertEquals(0, set.get(0).getCode());
        assertEquals(0, set.get(1).getCode());
        assertEquals(Arrays.asList("vip"), new ArrayList<>(profiles.tags("enngb", playerId, "")));

        final List<List<String>> read = new ArrayList<>();
        // requestMyTag without a character reads the player's tags and with hero_1 reads that
        // character's, so the two stay separate.
        Profile.requestMyTag((result, tags) -> read.add(tags));
        await(() -> read.size() == 1);
        Profile.requestMyTag("hero_1", (result, tags) -> read.add(tags));
        await(() -> read.size() == 2);
        assertEquals(Arrays.asList("vip"), read.get(0));
        assertEquals(Arrays.asList("leader"), read.get(1));
    }

    @Test
    public void tagErrors() {
        final List<Result> results = new ArrayList<>();
        Profile.setTag("", results::add);
        Session.getInstance().resetSession();
        Profile.setTag("vip", results::add);
        Profile.requestMyTag((result, tags) -> results.add(result));
        // The three results are already present without waiting, in call order: 196610 for the
        // empty tag, and 196609 for both calls made after resetSession with no new sign-in.
        // execute with action 3 then returns -1.
        assertEquals(196610, results.get(0).getCode());
        assertEquals(196609, results.get(1).getCode());
        assertEquals(196609, results.get(2).getCode());
        assertEquals(-1, Profile.execute(3, map("tag", "vip")));
    }

    @Test
    public void executeValidationCodes() {
        // execute reports bad parameters with negative codes. For action 1: a null map gives -2,
        // no characterId -15, a non-string -16, and an id with a space -17. A tag of 61 characters
        // gives -29.
        assertEquals(-2, Profile.execute(1, null));
        assertEquals(-15, Profile.execute(1, new HashMap<String, Object>()));
        assertEquals(-16, Profile.execute(1, map("characterId", 7)));
        assertEquals(-17, Profile.execute(1, map("characterId", "Hero 1")));
        assertEquals(-29, Profile.execute(3, map("tag", new String(new char[61]).replace('\0', 'a'))));
        // For action 5: no playerId gives -3, a malformed one -5, and cache passed as the string
        // "true" instead of a boolean gives -25. Actions 6 and 7 reject a guildId or worldId
        // holding characters outside the accepted set, and action 8 needs its keys.
        assertEquals(-3, Profile.execute(5, new HashMap<String, Object>()));
        assertEquals(-5, Profile.execute(5, map("playerId", "abc")));
        assertEquals(-25, Profile.execute(5, map("playerId", playerId, "cache", "true")));
        assertEquals(-8, Profile.execute(6, map("guildId", "Guild!")));
        assertEquals(-20, Profile.execute(7, map("guildId", "g1", "worldId", "W-1")));
        assertEquals(-9, Profile.execute(8, new HashMap<String, Object>()));
        // Action 9 is unknown and gives -999, even with a null map.
        assertEquals(-999, Profile.execute(9, null));
        // An accepted action returns 1. Actions 1 and 2 set and clear the character id by the time
        // execute returns, as the cache reads right after show.
        assertEquals(1, Profile.execute(1, map("characterId", "hero_1")));
        assertEquals("hero_1", NetworkExtensionCache.getInstance().get("NMCharacterID"));
        assertEquals(1, Profile.execute(2, null));
        assertNull(NetworkExtensionCache.getInstance().get("NMCharacterID"));
    }

    @Test
    public void profilesAreFetchedThenAnsweredFromTheCache() throws Exception {
        // Seeds two rows for the player, one without characterId and one for hero_1 in w1, plus
        // guild g1 in w1 that lists hero_1 as master.
        profiles.putCharacter("enngb", new JSONObject().put("playerId", playerId).put("profileName", "Me"));
        profiles.putCharacter("enngb", new JSONObject().put("playerId", playerId).put("characterId", "hero_1")
                .put("worldId", "w1").put("profileName", "Hero").put("lv", 12));
        profiles.putGuild("enngb", new JSONObject().put("guildId", "g1").put("worldId", "w1").put("name", "Knights")
                .put("members", new JSONArray().put(new JSONObject().put("playerId", playerId).put("characterId", "hero_1").put("authority", "master"))));

        // Asking with characterId returns only that character, with its guild merged in as
        // guildSummary carrying the guild's name.
        List<Map<String, Object>> hero = profiles(map("playerId", playerId, "characterId", "hero_1"));
        assertEquals(1, hero.size());
        assertEquals(12, hero.get(0).get("lv"));
        assertEquals("Knights", ((Map<?, ?>) hero.get(0).get("guildSummary")).get("guildName"));
        // The answer can arrive before the row is stored, so the test waits on the store as well.
        await(() -> rows("SELECT id FROM character WHERE playerId=?", playerId) == 1);
        // Without characterId, both of the player's seeded rows are returned.
        assertEquals(2, profiles(map("playerId", playerId)).size());
        // the player's own row is stored beside the character's row that was stored first
        await(() -> rows("SELECT id FROM character WHERE playerId=?", playerId) == 2);

        profiles.putCharacter("enngb", new JSONObject().put("playerId", playerId).put("characterId", "hero_1").put("profileName", "Renamed"));
        int requests = server.requests.size();
        // The server now holds Renamed, but cache true answers from the stored row (still Hero,
        // with its guild) and sends no new request.
        List<Map<String, Object>> cached = profiles(map("playerId", playerId, "characterId", "hero_1", "cache", true));
        assertEquals("Hero", cached.get(0).get("profileName"));
        assertEquals("Knights", ((Map<?, ?>) cached.get(0).get("guildSummary")).get("guildName"));
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void resultForAListenerRemovedMeanwhileIsDropped() throws Exception {
        // the session's start is over and nothing else waits on the main thread
        for (int seen = -1; seen != server.requests.size(); Thread.sleep(300)) {
            seen = server.requests.size();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, Profile.execute(6, map("guildId", "g1", "worldId", "w1", "cache", true)));
        // the cached answer waits on the main thread while the game removes its listener
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // Removing the listener before the looper runs that message makes Profile drop the answer,
        // so nothing reaches delivered.
        assertTrue(Profile.removeProfileListener());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delivered.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> profiles(Map<String, Object> query) throws Exception {
        // Profile queries are action 5. The list of profile maps sits under resultData in the
        // delivered map.
        assertEquals(1, Profile.execute(5, query));
        await(() -> delivered.containsKey(5));
        return (List<Map<String, Object>>) delivered.remove(5).get("resultData");
    }

    @Test
    public void guildsAndExtraValuesAreKeptPerWorld() throws Exception {
        // The same guildId exists in two worlds, each with its own name and one member at level 3.
        for (String world : new String[]{"w1", "w2"}) {
            profiles.putGuild("enngb", new JSONObject().put("guildId", "g1").put("worldId", world).put("name", "Guild " + world)
                    .put("members", new JSONArray().put(new JSONObject().put("playerId", playerId).put("lv", 3))));
        }
        profiles.putExtra("enngb", "w1", "season", "7");
        assertEquals(1, Profile.execute(7, map("guildId", "g1", "worldId", "w1")));
        assertEquals(1, ((List<?>) ((Map<?, ?>) receive(7).get("resultData")).get("members")).size());
        await(() -> rows("SELECT id FROM guild WHERE guildId=?", "g1") == 1);
        assertEquals(1, Profile.execute(6, map("guildId", "g1", "worldId", "w2")));
        assertEquals("Guild w2", ((Map<?, ?>) receive(6).get("resultData")).get("name"));
        // Both worlds' guild rows are stored under guildId g1, while the member rows stay tied to
        // their world, with one row for w1.
        await(() -> rows("SELECT id FROM guild WHERE guildId=?", "g1") == 2 && rows("SELECT id FROM guildMember WHERE worldId=?", "w1") == 1);

        // The cached read for w1 still returns w1's name and member level, although w2's guild was
        // stored later.
        assertEquals(1, Profile.execute(7, map("guildId", "g1", "worldId", "w1", "cache", true)));
        Map<?, ?> guild = (Map<?, ?>) receive(7).get("resultData");
        assertEquals("Guild w1", guild.get("name"));
        assertEquals(3, ((Map<?, ?>) ((List<?>) guild.get("members")).get(0)).get("lv"));

        // Action 8 finds season only in w1. For w2 the result map carries code 65538 instead of
        // resultData.
        assertEquals(1, Profile.execute(8, map("extraKey", "season", "worldId", "w1")));
        assertEquals("7", ((Map<?, ?>) receive(8).get("resultData")).get("extraInfo"));
        assertEquals(1, Profile.execute(8, map("extraKey", "season", "worldId", "w2")));
        assertEquals(65538, ((Result) receive(8).get("result")).getCode());
    }

    private Map<String, Object> receive(final int action) throws Exception {
        await(() -> delivered.containsKey(action));
        return delivered.remove(action);
    }

    /** The rows of the profile store that the query finds, 0 while the store is still being made. */
    private int rows(String sql, String arg) {
        File file = activity.getDatabasePath("profile.character.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, new String[]{arg})) {
            return cursor.getCount();
        } catch (SQLiteException e) {
            return 0;
        }
    }

    /**
     * Arguments alternate key and value. An odd count throws at the last key, and a non-String key
     * throws a ClassCastException.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // For example, a condition that never holds fails the assertion after about 10 seconds of
        // 10 ms rounds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
