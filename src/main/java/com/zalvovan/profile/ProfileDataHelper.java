/*
 * Keeps a local SQLite store of character profiles, guilds, guild members and per-world key/value
 * extras, and offers asynchronous insert, update, delete and select calls that take and return
 * plain maps. Each public method wraps its work in a Runnable, queues it on one single-thread
 * executor and returns 1 at once. The task opens the database through the shared SQLiteHelper,
 * builds ContentValues with the typed map getters, runs one statement and passes a result map to
 * the caller's listener on the worker thread. Rows of the character, guild and extraKV tables are
 * found by a text id joined from their key fields with underscores, so writes, deletes and
 * id-based reads must be given the same key fields to reach the same row. Because there is one
 * worker, queued calls run in the order they were made.
 */
package com.zalvovan.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result maps use fixed keys. Inserts report "row", the new row id, or -1 when SQLite refuses the
 * insert. Updates and deletes report "count", the number of rows changed. getExtraKV and getGuild
 * put one row map under "resultData", getCharacter puts a list of row maps under "resultData", and
 * getGuildMembers puts a list under "members". Every public method returns the constant 1, so a
 * caller must check for the key or the list size to learn whether a read found anything.
 */
public class ProfileDataHelper{
    // map key for the guild limit; the table column is Guild.limit ("limits")
    static final String GUILD_LIMIT = "limit";
    /**
     * One helper per instance, used only from inside queued tasks, so the database handle it
     * caches is touched only by the single worker thread and never by two tasks at once.
     */
    private final SQLiteHelper sqLiteHelper;
    /**
     * Runs tasks one at a time in submission order. The same worker thread calls every listener,
     * so a listener that updates UI must hand its work off to the main thread itself.
     */
    private final ExecutorService executorService;
    /**
     * Opening the database and creating its tables is deferred. Nothing touches disk until the
     * first queued task calls getWritableDatabase or getReadableDatabase, and SQLiteOpenHelper
     * then runs onCreate if the file has no schema yet.
     */
    public ProfileDataHelper(Context context){
        sqLiteHelper = new SQLiteHelper(context);
        executorService = Executors.newSingleThreadExecutor();
    }
    /**
     * Closes the open database handle once the work queued before it has run. Work queued later
     * calls getWritableDatabase or getReadableDatabase again, which reopens it. The executor
     * itself is not shut down.
     */
    public int release(){
        // Going through the queue matters here: closing on the caller's thread could pull the
        // handle out from under a task that is mid-statement on the worker.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                sqLiteHelper.close();
            }
        });
        // The 1 only means the close was queued; nothing signals when it has actually run.
        return 1;
    }

    /**
     * extraKV table INSERT
     */
    public int insertExtraKV(final Map<String, Object> kv , final ProfileDataHelperListener listener )
    {
        // Builds the row on the worker thread. The id is extraKey alone when worldId is empty,
        // otherwise extraKey_worldId, so extraKey "theme" with worldId "w7" gives "theme_w7". A
        // second insert with the same key pair collides on the primary key. SQLiteDatabase.insert
        // reports that by returning -1 rather than throwing, so the listener sees row -1 and the
        // old row is kept.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Obtained inside the task, not when the method is called, so any first-time file
                // creation and onCreate also happen off the caller's thread.
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String extraKey = getStringFromMap(kv, ExtraKV.extraKey);
                String worldId = getStringFromMap(kv, ExtraKV.worldId);
                String id = makeIdForExtraKV(extraKey, worldId);
                ContentValues values = new ContentValues();
                values.put(ExtraKV.id, id);
                values.put(ExtraKV.worldId, worldId);
                values.put(ExtraKV.extraKey, extraKey);
                // Missing or non-String values become an empty string, so extraInfo is stored as
                // "" rather than NULL, and getExtraKV hands that "" back.
                values.put(ExtraKV.extraInfo, getStringFromMap(kv, ExtraKV.extraInfo));
                // An absent syncTime is stored as -1, which a later read cannot tell apart from a
                // real value of -1.
                values.put(ExtraKV.syncTime, getLongFromMap(kv, ExtraKV.syncTime));
                long row = db.insert(ExtraKV.TABLE_NAME, null, values);
                Map<String,Object> result = new HashMap<>();
                result.put("row", row);
                // Called on the executor thread. If anything above throws, this line is never
                // reached and the listener gets no callback at all.
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        // Returns before the task runs, so 1 says only that the work was queued, not that the row
        // was written.
        return 1;
    }

    /**
     * guild table INSERT
     */
    public int insertGuild(final Map<String, Object> guild , final ProfileDataHelperListener listener )
    {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                // Guild rows are keyed like extraKV rows: guildId alone with an empty worldId,
                // else guildId_worldId, so "g10" and "w2" give "g10_w2". A duplicate pair makes
                // insert return -1 and leaves the stored guild untouched; updateGuild is the call
                // that changes an existing one.
                String guildId = getStringFromMap(guild, Guild.guildId);
                String worldId = getStringFromMap(guild, Guild.worldId);
                String id = makeIdForGuild(guildId, worldId);
                ContentValues values = new ContentValues();
                values.put(Guild.id, id);
                values.put(Guild.worldId, worldId);
                values.put(Guild.name, getStringFromMap(guild, Guild.name));
                values.put(Guild.guildId, guildId);
                values.put(Guild.markUrl, getStringFromMap(guild, Guild.markUrl));
                values.put(Guild.note, getStringFromMap(guild, Guild.note));
                // lv, limit and count go through getIntFromMap, which accepts only Integer values,
                // so a Long in the map for any of them is stored as -1.
                values.put(Guild.lv, getIntFromMap(guild, Guild.lv));
                values.put(Guild.createUtcTimestamp, getLongFromMap(guild, Guild.createUtcTimestamp));
                values.put(Guild.modifyUtcTimestamp, getLongFromMap(guild, Guild.modifyUtcTimestamp));
                values.put(Guild.limit, getIntFromMap(guild, GUILD_LIMIT));
                values.put(Guild.count, getIntFromMap(guild, Guild.count));
                values.put(Guild.region, getStringFromMap(guild, Guild.region));
                values.put(Guild.syncTime, getLongFromMap(guild, Guild.syncTime));
                values.put(Guild.extraInfo, getStringFromMap(guild, Guild.extraInfo));
                // Only the guild table is written here; guild members are stored separately
                // through insertGuildMembers.
                long row = db.insert(Guild.TABLE_NAME, null, values);
                Map<String,Object> result = new HashMap<>();
                result.put("row", row);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * guildMember table INSERT
     */
    public int insertGuildMembers(final String guildId, final String worldId, final Map<String, Object> member , final ProfileDataHelperListener listener )
    {
        // The guildId and worldId columns always come from the parameters, not from the member
        // map, whatever the map holds under those keys.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String playerId = getStringFromMap(member, GuildMember.playerId);
                String characterId = getStringFromMap(member, GuildMember.characterId);
                // The member id nests the guild id. Guild "g1", world "w2", player "p3" and
                // character "c4" give "g1_w2" and then "g1_w2_p3_c4". With no characterId the id
                // is "g1_w2_p3", and with no worldId it is "g1_p3_c4". The same member in another
                // guild or world therefore gets its own row.
                String id = makeIdForGuildMember(makeIdForGuild(guildId, worldId), playerId, characterId);
                ContentValues values = new ContentValues();
                values.put(GuildMember.id, id);
                values.put(GuildMember.guildId, guildId);
                // Stored as passed. Unlike the map getters, a null parameter here is written as
                // SQL NULL, and getGuildMembers or deleteGuildMembers called with a non-empty
                // worldId then do not match that row.
                values.put(GuildMember.worldId, worldId);
                values.put(GuildMember.playerId, playerId);
                values.put(GuildMember.profileId, getStringFromMap(member, GuildMember.profileId));
                values.put(GuildMember.representative, getStringFromMap(member, GuildMember.representative));
                values.put(GuildMember.profileName, getStringFromMap(member,GuildMember.profileName));
                values.put(GuildMember.characterId, characterId);
                values.put(GuildMember.authority, getStringFromMap(member, GuildMember.authority));
                values.put(GuildMember.greeting, getStringFromMap(member, GuildMember.greeting));
                values.put(GuildMember.extraInfo, getStringFromMap(member, GuildMember.extraInfo));
                values.put(GuildMember.createUtcTimestamp, getLongFromMap(member, GuildMember.createUtcTimestamp));
                values.put(GuildMember.modifyUtcTimestamp, getLongFromMap(member, GuildMember.modifyUtcTimestamp));
                values.put(GuildMember.gameAccessUtcTimeStamp, getLongFromMap(member, GuildMember.gameAccessUtcTimeStamp));
                values.put(GuildMember.accessTime, getLongFromMap(member, GuildMember.accessTime));
                values.put(GuildMember.syncTime, getLongFromMap(member, GuildMember.syncTime));
                // status and lv follow the same Integer-only rule as the guild fields; the five
                // time fields accept Integer or Long.
                values.put(GuildMember.status, getIntFromMap(member, GuildMember.status));
                values.put(GuildMember.lv, getIntFromMap(member, GuildMember.lv));
                long row = db.insert(GuildMember.TABLE_NAME, null, values);
                Map<String,Object> result = new HashMap<>();
                result.put("row", row);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * character table INSERT
     */
    public int insertCharacter(final Map<String, Object> character , final ProfileDataHelperListener listener )
    {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String playerId = getStringFromMap(character, Character.playerId);
                String characterId = getStringFromMap(character, Character.characterId);
                // Character ids are playerId alone when characterId is empty, else
                // playerId_characterId, so "p5" and "c9" give "p5_c9". worldId is stored but is
                // not part of the id, so one player and character pair can hold only one row
                // across worlds.
                String id = makeIdForCharacter(playerId, characterId);
                ContentValues values = new ContentValues();
                values.put(Character.id, id);
                values.put(Character.joinedCountryCode, getStringFromMap(character, Character.joinedCountryCode));
                values.put(Character.region, getStringFromMap(character, Character.region));
                values.put(Character.playerId, playerId);
                values.put(Character.worldId, getStringFromMap(character, Character.worldId));
                values.put(Character.representative, getStringFromMap(character, Character.representative));
                values.put(Character.profileName, getStringFromMap(character, Character.profileName));
                values.put(Character.greeting, getStringFromMap(character, Character.greeting));
                values.put(Character.lv, getIntFromMap(character,Character.lv));
                values.put(Character.characterId, characterId);
                values.put(Character.profileSeq, getStringFromMap(character, Character.profileSeq));
                values.put(Character.profileId, getStringFromMap(character, Character.profileId));
                values.put(Character.extraInfo, getStringFromMap(character, Character.extraInfo));
                values.put(Character.profileImgURL, getStringFromMap(character, Character.profileImgURL));
                values.put(Character.accessTime, getLongFromMap(character, Character.accessTime));
                values.put(Character.gameAccessUtcTimeStamp, getLongFromMap(character, Character.gameAccessUtcTimeStamp));
                values.put(Character.pCreateUtcTimeStamp, getLongFromMap(character, Character.pCreateUtcTimeStamp));
                values.put(Character.pModifyUtcTimeStamp, getLongFromMap(character, Character.pModifyUtcTimeStamp));
                values.put(Character.createUtcTimeStamp, getLongFromMap(character, Character.createUtcTimeStamp));
                values.put(Character.modifyUtcTimeStamp, getLongFromMap(character, Character.modifyUtcTimeStamp));
                values.put(Character.syncTime, getLongFromMap(character, Character.syncTime));
                // Stored as the raw string from the map. getCharacter later parses this column as
                // a JSON object, so a caller who wants it back as a map should pass JSON object
                // text.
                values.put(Character.guildSummary, getStringFromMap(character, Character.guildSummary));
                long row = db.insert(Character.TABLE_NAME, null, values);
                Map<String,Object> result = new HashMap<>();
                result.put("row", row);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * Yields "" for an absent key, a null value or any non-String value. For an Integer, say, the
     * cast throws ClassCastException and the catch falls through to the final return. The map
     * itself must not be null, because map.get would then throw on the worker thread.
     */
    private String getStringFromMap(Map<String, Object> map, String key) {
        Object obj = map.get(key);
        if (obj == null) {
            return "";
        }

        try {
            return (String) obj;
        } catch (ClassCastException e) {
        }
        return "";
    }

    /**
     * Casting an Object to int compiles to a cast to Integer followed by unboxing, so only Integer
     * values pass. A Long, Short, Double or String throws ClassCastException and gives -1, as does
     * an absent key, and callers cannot tell a stored -1 from a missing value.
     */
    private int getIntFromMap(Map<String, Object> map, String key) {
        Object obj = map.get(key);
        if (obj == null) {
            return -1;
        }

        try {
            return (int) obj;
        } catch (ClassCastException e) {
        }
        return -1;
    }

    /**
     * Accepts Integer and Long and returns -1 for anything else or for an absent key. For example,
     * Integer 5 gives 5L, Long 5 gives 5L, and Double 5.0 gives -1.
     */
    private long getLongFromMap(Map<String, Object> map, String key) {
        Object obj = map.get(key);
        if (obj == null) {
            return -1;
        }

        try {
            // This check is required: (long) obj on an Integer would cast to Long and throw, so an
            // Integer is instead unboxed to int and widened to long.
            if (obj instanceof Integer) {
                return (int) obj;
            }
            return (long) obj;
        } catch (ClassCastException e) {
        }
        return -1;
    }

    /**
     * extraKV table UPDATE
     */
    public int updateExtraKV(final Map<String, Object> kv, final ProfileDataHelperListener listener)
    {
        // Rewrites every column of the row matched by id, so a field missing from the map
        // overwrites the stored value with "" or -1 rather than leaving it alone; to change one
        // field, pass the whole row. If no row has this id, update changes nothing and reports
        // count 0 without inserting.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
                String extraKey = getStringFromMap(kv, ExtraKV.extraKey);
                String worldId = getStringFromMap(kv, ExtraKV.worldId);
                String id = makeIdForExtraKV(extraKey, worldId);
                ContentValues values = new ContentValues();
                // The id written equals the id in the WHERE clause, so the primary key itself
                // never changes. Changing extraKey or worldId in the map addresses a different row
                // instead of renaming this one.
                values.put(ExtraKV.id, id);
                values.put(ExtraKV.worldId, worldId);
                values.put(ExtraKV.extraKey, extraKey);
                values.put(ExtraKV.extraInfo, getStringFromMap(kv, ExtraKV.extraInfo));
                values.put(ExtraKV.syncTime, getLongFromMap(kv, ExtraKV.syncTime));

                // The id is bound through the ? placeholder rather than pasted into the SQL, so
                // ids containing quotes or other SQL characters match literally.
                String whereClause = String.format("%s=?", ExtraKV.id);
                String[] whereArgs = {id};

                int count = db.update(
                        ExtraKV.TABLE_NAME,
                        values,
                        whereClause,
                        whereArgs);

                Map<String,Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * guild table UPDATE
     */
    public int updateGuild(final Map<String, Object> guild, final ProfileDataHelperListener listener)
    {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Same full-row rewrite as updateExtraKV. Every guild column, including limit,
                // count and lv, is reset to "" or -1 when its key is absent from the map, and a
                // guildId/worldId pair with no stored row yields count 0.
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String guildId = getStringFromMap(guild, Guild.guildId);
                String worldId = getStringFromMap(guild, Guild.worldId);
                String id = makeIdForGuild(guildId, worldId);
                ContentValues values = new ContentValues();
                values.put(Guild.id, id);
                values.put(Guild.worldId, worldId);
                values.put(Guild.name, getStringFromMap(guild, Guild.name));
                values.put(Guild.guildId, guildId);
                values.put(Guild.markUrl, getStringFromMap(guild, Guild.markUrl));
                values.put(Guild.note, getStringFromMap(guild, Guild.note));
                values.put(Guild.lv, getIntFromMap(guild, Guild.lv));
                values.put(Guild.createUtcTimestamp, getLongFromMap(guild, Guild.createUtcTimestamp));
                values.put(Guild.modifyUtcTimestamp, getLongFromMap(guild, Guild.modifyUtcTimestamp));
                values.put(Guild.limit, getIntFromMap(guild, GUILD_LIMIT));
                values.put(Guild.count, getIntFromMap(guild, Guild.count));
                values.put(Guild.region, getStringFromMap(guild, Guild.region));
                values.put(Guild.syncTime, getLongFromMap(guild, Guild.syncTime));
                values.put(Guild.extraInfo, getStringFromMap(guild, Guild.extraInfo));

                String whereClause = String.format("%s=?", Guild.id);
                String[] whereArgs = {id};

                int count = db.update(
                        Guild.TABLE_NAME,
                        values,
                        whereClause,
                        whereArgs);

                Map<String,Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * character table UPDATE
     */
    public int updateCharacter(final Map<String, Object> character, final ProfileDataHelperListener listener)
    {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Matches by the playerId/characterId id and rewrites all character columns,
                // worldId and guildSummary included. The count is 0 or 1, because id is the
                // primary key.
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String playerId = getStringFromMap(character, Character.playerId);
                String characterId = getStringFromMap(character, Character.characterId);
                String id = makeIdForCharacter(playerId, characterId);
                ContentValues values = new ContentValues();
                values.put(Character.id, id);
                values.put(Character.joinedCountryCode, getStringFromMap(character, Character.joinedCountryCode));
                values.put(Character.region, getStringFromMap(character, Character.region));
                values.put(Character.playerId, playerId);
                values.put(Character.worldId, getStringFromMap(character, Character.worldId));
                values.put(Character.representative, getStringFromMap(character, Character.representative));
                values.put(Character.profileName, getStringFromMap(character, Character.profileName));
                values.put(Character.greeting, getStringFromMap(character, Character.greeting));
                values.put(Character.lv, getIntFromMap(character,Character.lv));
                values.put(Character.characterId, characterId);
                values.put(Character.profileSeq, getStringFromMap(character, Character.profileSeq));
                values.put(Character.profileId, getStringFromMap(character, Character.profileId));
                values.put(Character.extraInfo, getStringFromMap(character, Character.extraInfo));
                values.put(Character.profileImgURL, getStringFromMap(character, Character.profileImgURL));
                values.put(Character.accessTime, getLongFromMap(character, Character.accessTime));
                values.put(Character.gameAccessUtcTimeStamp, getLongFromMap(character, Character.gameAccessUtcTimeStamp));
                values.put(Character.pCreateUtcTimeStamp, getLongFromMap(character, Character.pCreateUtcTimeStamp));
                values.put(Character.pModifyUtcTimeStamp, getLongFromMap(character, Character.pModifyUtcTimeStamp));
                values.put(Character.createUtcTimeStamp, getLongFromMap(character, Character.createUtcTimeStamp));
                values.put(Character.modifyUtcTimeStamp, getLongFromMap(character, Character.modifyUtcTimeStamp));
                values.put(Character.syncTime, getLongFromMap(character, Character.syncTime));
                values.put(Character.guildSummary, getStringFromMap(character, Character.guildSummary));

                String whereClause = String.format("%s=?", Character.id);
                String[] whereArgs = {id};

                int count = db.update(
                        Character.TABLE_NAME,
                        values,
                        whereClause,
                        whereArgs);

                Map<String,Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * guildMember table DELETE
     */
    public int deleteGuildMembers(final String guildId, final String worldId, final ProfileDataHelperListener listener)
    {
        // Selects members by the guildId and worldId columns rather than by the composed id, so
        // one call clears a whole guild's roster. With an empty or null worldId only guildId is
        // compared: guildId "g1" then removes g1's members whatever their worldId. With worldId
        // "w2", only g1's members in w2 are removed.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
                String whereClause = null;
                String[] whereArgs = null;
                if (TextUtils.isEmpty(worldId)) {
                    whereClause = String.format("%s=?", GuildMember.guildId);
                    whereArgs = new String[] {guildId};
                } else {
                    whereClause = String.format("%s=? AND %s=?", GuildMember.guildId, GuildMember.worldId);
                    whereArgs = new String[] {guildId, worldId};
                }

                // Reports how many member rows were removed. A count of 0 means the guild had
                // none; it is not an error.
                int count = db.delete(
                        GuildMember.TABLE_NAME,
                        whereClause,
                        whereArgs);

                Map<String,Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * extraKV table DELETE
     */
    public int deleteExtraKV(final Map<String, Object> kv, final ProfileDataHelperListener listener)
    {
        // Only extraKey and worldId are read from the map; other entries are ignored. The composed
        // id must match the one built at insert time, so a row inserted with worldId "w1" is not
        // removed by a delete with an empty worldId.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
                String extraKey = getStringFromMap(kv, ExtraKV.extraKey);
                String worldId = getStringFromMap(kv, ExtraKV.worldId);
                String id = makeIdForExtraKV(extraKey, worldId);
                String whereClause = String.format("%s=?", ExtraKV.id);
                String[] whereArgs =   new String[] {id};

                int count = db.delete
                        (
                                ExtraKV.TABLE_NAME,
                                whereClause,
                                whereArgs
                        );

                Map<String,Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * guild table DELETE
     */
    public int deleteGuild(final Map<String, Object> guild, final ProfileDataHelperListener listener )
    {
        // Removes only the guild row. Members stored in guildMember under that guild stay until
        // deleteGuildMembers is called for it.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
                String guildId = getStringFromMap(guild, Guild.guildId);
                String worldId = getStringFromMap(guild, Guild.worldId);
                String id = makeIdForGuild(guildId, worldId);
                String whereClause = String.format("%s=?", Guild.id);
                String[] whereArgs =   new String[] {id};

                int count = db.delete
                        (
                                Guild.TABLE_NAME,
                                whereClause,
                                whereArgs
                        );

                Map<String,Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * character table DELETE
     */
    public int deleteCharacter(final Map<String, Object> character, final ProfileDataHelperListener listener)
    {
        // Deletes the single row whose id is built from playerId and characterId. Passing no
        // characterId targets the row stored under playerId alone, not every character of that
        // player.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
                String playerId = getStringFromMap(character, Character.playerId);
                String characterId = getStringFromMap(character, Character.characterId);
                String id = makeIdForCharacter(playerId, characterId);
                String whereClause = String.format("%s=?", Character.id);
                String[] whereArgs =   new String[] {id};

                int count = db.delete
                        (
                                Character.TABLE_NAME,
                                whereClause,
                                whereArgs
                        );

                Map<String,Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * Appends player and character to an id already built by makeIdForGuild, dropping the
     * characterId part when it is empty, so ("g1_w2", "p3", "") gives "g1_w2_p3". playerId is
     * always appended, even when it is empty.
     */
    private String makeIdForGuildMember(final String idFromGuild, final String playerId, final String characterId)
    {
        String value = "";
        if (TextUtils.isEmpty(characterId)) {
            value = idFromGuild + "_" + playerId;
        } else {
            value = idFromGuild + "_" + playerId + "_" + characterId;
        }
        return value;
    }

    /**
     * ("p5", "") gives "p5" and ("p5", "c9") gives "p5_c9". TextUtils.isEmpty treats a null
     * characterId the same as "".
     */
    private String makeIdForCharacter(final String playerId, final String characterId)
    {
        String value = "";
        if (TextUtils.isEmpty(characterId)) {
            value = playerId;
        } else {
            value = playerId + "_" + characterId;
        }
        return value;
    }

    /**
     * With an empty or null worldId the guildId is the whole id and no trailing underscore
     * appears: ("g10", "") gives "g10", and ("g10", "w2") gives "g10_w2".
     */
    private String makeIdForGuild(final String guildId, final String worldId)
    {
        String value = "";
        if (TextUtils.isEmpty(worldId)) {
            value = guildId;
        } else {
            value = guildId + "_" + worldId;
        }
        return value;
    }

    /**
     * Follows the same rule as makeIdForGuild, with extraKey in place of guildId, so ("theme",
     * null) gives "theme".
     */
    private String makeIdForExtraKV(final String extraKey, final String worldId)
    {
        String value = "";
        if (TextUtils.isEmpty(worldId)) {
            value = extraKey;
        } else {
            value = extraKey + "_" + worldId;
        }
        return value;
    }

    /**
     * extraKV table SELECT
     */
    public int getExtraKV(final String extraKey, final String worldId, final ProfileDataHelperListener listener){
        // Looks up by the composed id, which is the primary key, so the loop runs at most once and
        // resultData holds that single row. When nothing matches, the listener gets an empty map
        // with no resultData key at all.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A readable handle is enough for SELECT, and like the writable one it is opened
                // lazily inside the task.
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
                // The id column is not selected, so the result row carries the key fields but not
                // the composed id.
                String[] projection =
                        {
                                ExtraKV.worldId,
                                ExtraKV.extraKey,
                                ExtraKV.extraInfo,
                                ExtraKV.syncTime
                        };

                String id = makeIdForExtraKV(extraKey, worldId);

                String selection = String.format("%s=?", ExtraKV.id);
                String[] selectionArgs = {id};

                Cursor cursor = db.query(
                        ExtraKV.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null
                );

                Map<String, Object> resultMap = new HashMap<>();
                while (cursor.moveToNext()) {
                    String _worldId = cursor.getString(cursor.getColumnIndexOrThrow(ExtraKV.worldId));
                    String _extraKey = cursor.getString(cursor.getColumnIndexOrThrow(ExtraKV.extraKey));
                    String _extraInfo = cursor.getString(cursor.getColumnIndexOrThrow(ExtraKV.extraInfo));
                    long _syncTime = cursor.getLong(cursor.getColumnIndexOrThrow(ExtraKV.syncTime));

                    Map<String, Object> resultRow = new HashMap<>();
                    resultRow.put(ExtraKV.worldId, _worldId);
                    resultRow.put(ExtraKV.extraKey, _extraKey);
                    resultRow.put(ExtraKV.extraInfo, _extraInfo);
                    resultRow.put(ExtraKV.syncTime, _syncTime);
                    resultMap.put("resultData", resultRow);
                }
                // Closed before the callback so the listener never holds a live cursor. An
                // exception in the loop skips both the close and the callback.
                cursor.close();

                listener.onResult(resultMap);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * guild table SELECT
     */
    public int getGuild(final String guildId, final String worldId, final ProfileDataHelperListener listener)
    {
        // Unlike updateGuild and deleteGuild, this reads by the guildId and worldId columns, not
        // by the composed id. With a worldId both columns must match; otherwise only guildId is
        // compared.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
                String[] projection =
                        {
                                Guild.worldId,
                                Guild.name,
                                Guild.guildId,
                                Guild.markUrl,
                                Guild.note,
                                Guild.lv,
                                Guild.createUtcTimestamp,
                                Guild.modifyUtcTimestamp,
                                Guild.limit,
                                Guild.count,
                                Guild.region,
                                Guild.syncTime,
                                Guild.extraInfo
                        };

                // With no worldId, each row overwrites "resultData", so only the last row the
                // cursor returns is reported when several worlds match. No ORDER BY is given, so
                // that choice is not fixed.
                String selection = String.format("%s=?", Guild.guildId);
                String[] selectionArgs = {guildId};
                if (!TextUtils.isEmpty(worldId)) {
                    selection = String.format("%s=? AND %s=?", Guild.guildId, Guild.worldId);
                    selectionArgs = new String[] {guildId, worldId};
                }

                Cursor cursor = db.query(
                        Guild.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null
                );

                // When no guild matches, the listener gets an empty map with no resultData key.
                Map<String, Object> resultMap = new HashMap<>();
                while (cursor.moveToNext()) {
                    String _worldId = cursor.getString(cursor.getColumnIndexOrThrow(Guild.worldId));
                    String _name = cursor.getString(cursor.getColumnIndexOrThrow(Guild.name));
                    String _guildId = cursor.getString(cursor.getColumnIndexOrThrow(Guild.guildId));
                    String _markUrl = cursor.getString(cursor.getColumnIndexOrThrow(Guild.markUrl));
                    String _note = cursor.getString(cursor.getColumnIndexOrThrow(Guild.note));
                    int _lv = cursor.getInt(cursor.getColumnIndexOrThrow(Guild.lv));
                    long _createUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(Guild.createUtcTimestamp));
                    long _modifyUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(Guild.modifyUtcTimestamp));
                    int _limit = cursor.getInt(cursor.getColumnIndexOrThrow(Guild.limit));
                    int _count = cursor.getInt(cursor.getColumnIndexOrThrow(Guild.count));
                    String _region = cursor.getString(cursor.getColumnIndexOrThrow(Guild.region));
                    long _syncTime = cursor.getLong(cursor.getColumnIndexOrThrow(Guild.syncTime));
                    String _extraInfo = cursor.getString(cursor.getColumnIndexOrThrow(Guild.extraInfo));

                    Map<String, Object> resultRow = new HashMap<>();
                    resultRow.put(Guild.worldId, _worldId);
                    resultRow.put(Guild.name, _name);
                    resultRow.put(Guild.guildId, _guildId);
                    resultRow.put(Guild.markUrl, _markUrl);
                    resultRow.put(Guild.note, _note);
                    resultRow.put(Guild.createUtcTimestamp, _createUtcTimestamp);
                    resultRow.put(Guild.modifyUtcTimestamp, _modifyUtcTimestamp);
                    resultRow.put(Guild.extraInfo, _extraInfo);
                    resultRow.put(Guild.lv, _lv);
                    // The limits column comes back under the same map key that insertGuild and
                    // updateGuild read it from, so a result row can be passed straight back to
                    // them.
                    resultRow.put(GUILD_LIMIT, _limit);
                    resultRow.put(Guild.count, _count);
                    resultRow.put(Guild.syncTime, _syncTime);
                    resultRow.put(Guild.region, _region);
                    resultMap.put("resultData", resultRow);
                }
                cursor.close();

                listener.onResult(resultMap);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * guildMember SELECT
     */
    public int getGuildMembers(final String guildId, final String worldId, final ProfileDataHelperListener listener){
        // Filters by the guildId and worldId columns the same way deleteGuildMembers does, so both
        // calls see the same rows for the same arguments. No ORDER BY is given, so rows come back
        // in whatever order SQLite returns them.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
                // Neither guildId, worldId nor the composed id is selected, so the member maps do
                // not say which guild or world they came from; the caller already passed those in.
                String[] projection =
                        {
                                GuildMember.playerId,
                                GuildMember.profileId,
                                GuildMember.representative,
                                GuildMember.profileName,
                                GuildMember.characterId,
                                GuildMember.authority,
                                GuildMember.greeting,
                                GuildMember.extraInfo,
                                GuildMember.createUtcTimestamp,
                                GuildMember.modifyUtcTimestamp,
                                GuildMember.gameAccessUtcTimeStamp,
                                GuildMember.accessTime,
                                GuildMember.syncTime,
                                GuildMember.status,
                                GuildMember.lv
                        };

                String selection = null;
                String[] selectionArgs = null;
                if (TextUtils.isEmpty(worldId)) {
                    selection = String.format("%s=?", GuildMember.guildId);
                    selectionArgs = new String[] {guildId};
                } else {
                    selection = String.format("%s=? AND %s=?", GuildMember.guildId, GuildMember.worldId);
                    selectionArgs = new String[] {guildId, worldId};
                }
                Cursor cursor = db.query(
                        GuildMember.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null
                );

                List<Map<String, Object>> resultMap = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String _playerId = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.playerId));
                    String _profileId = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.profileId));
                    String _representative = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.representative));
                    String _profileName = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.profileName));
                    String _characterId = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.characterId));
                    String _authority = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.authority));
                    String _greeting = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.greeting));
                    String _extraInfo = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.extraInfo));
                    long _createUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.createUtcTimestamp));
                    long _modifyUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.modifyUtcTimestamp));
                    long _gameAccessUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.gameAccessUtcTimeStamp));
                    long _accessTime = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.accessTime));
                    long _syncTime = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.syncTime));
                    int _status = cursor.getInt(cursor.getColumnIndexOrThrow(GuildMember.status));
                    int _lv = cursor.getInt(cursor.getColumnIndexOrThrow(GuildMember.lv));


                    Map<String, Object> resultRow = new HashMap<>();
                    resultRow.put(GuildMember.playerId, _playerId);
                    resultRow.put(GuildMember.profileId, _profileId);
                    resultRow.put(GuildMember.representative, _representative);
                    resultRow.put(GuildMember.profileName, _profileName);
                    resultRow.put(GuildMember.characterId, _characterId);
                    resultRow.put(GuildMember.authority, _authority);
                    resultRow.put(GuildMember.greeting, _greeting);
                    resultRow.put(GuildMember.extraInfo, _extraInfo);
                    resultRow.put(GuildMember.createUtcTimestamp, _createUtcTimestamp);
                    resultRow.put(GuildMember.modifyUtcTimestamp, _modifyUtcTimestamp);
                    resultRow.put(GuildMember.gameAccessUtcTimeStamp, _gameAccessUtcTimeStamp);
                    resultRow.put(GuildMember.accessTime, _accessTime);
                    resultRow.put(GuildMember.syncTime, _syncTime);
                    resultRow.put(GuildMember.status, _status);
                    resultRow.put(GuildMember.lv, _lv);

                    resultMap.add(resultRow);
                }
                cursor.close();
                Map<String, Object> result = new HashMap<>();
                // The members key is always present and holds an empty list when the guild has no
                // stored members.
                result.put("members", resultMap);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * character table SELECT
     */
    public int getCharacter(final String playerId, final String characterId, final ProfileDataHelperListener listener){
        // Has two lookup modes. With a characterId it reads the one row whose id is
        // playerId_characterId; without one it matches every row whose playerId column equals the
        // given value.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
                String[] projection =
                        {
                                Character.joinedCountryCode, // 1
                                Character.region, // 2
                                Character.playerId, // 3
                                Character.worldId, // 4
                                Character.representative, // 5
                                Character.profileName, // 6
                                Character.greeting, // 7
                                Character.lv, // 8
                                Character.characterId, // 9
                                Character.profileSeq, // 10
                                Character.profileId, // 11
                                Character.extraInfo, // 12
                                Character.profileImgURL, // 13
                                Character.accessTime, // 14
                                Character.gameAccessUtcTimeStamp, // 15
                                Character.pCreateUtcTimeStamp, // 16
                                Character.pModifyUtcTimeStamp, // 17
                                Character.createUtcTimeStamp, // 18
                                Character.modifyUtcTimeStamp, // 19
                                Character.syncTime, // 20
                                Character.guildSummary // 21

                        };

                String selection = null;
                String[] selectionArgs = null;
                // For example, take player "p5" with stored ids "p5" and "p5_c9". An empty
                // characterId returns both rows, while characterId "c9" returns only "p5_c9".
                if (TextUtils.isEmpty(characterId)) {
                    selection = String.format("%s=?", Character.playerId);
                    selectionArgs = new String[] {playerId};
                } else {
                    String id = makeIdForCharacter(playerId, characterId);
                    selection = String.format("%s=?", Character.id);
                    selectionArgs = new String[] {id};
                }

                Cursor cursor = db.query(
                        Character.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null
                );

                // Unlike getExtraKV and getGuild, the result is always a list under resultData,
                // and it is empty when nothing matches.
                List<Map<String, Object>> resultMap = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String _joinedCountryCode = cursor.getString(cursor.getColumnIndexOrThrow(Character.joinedCountryCode));
                    String _region = cursor.getString(cursor.getColumnIndexOrThrow(Character.region));
                    String _playerId = cursor.getString(cursor.getColumnIndexOrThrow(Character.playerId));
                    String _worldId = cursor.getString(cursor.getColumnIndexOrThrow(Character.worldId));
                    String _representative = cursor.getString(cursor.getColumnIndexOrThrow(Character.representative));
                    String _profileName = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileName));
                    String _greeting = cursor.getString(cursor.getColumnIndexOrThrow(Character.greeting));
                    int _lv = cursor.getInt(cursor.getColumnIndexOrThrow(Character.lv));
                    String _characterId = cursor.getString(cursor.getColumnIndexOrThrow(Character.characterId));
                    String _profileSeq = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileSeq));
                    String _profileId = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileId));
                    String _extraInfo = cursor.getString(cursor.getColumnIndexOrThrow(Character.extraInfo));
                    String _profileImgURL = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileImgURL));
                    long _accessTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.accessTime));
                    long _gameAccessUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.gameAccessUtcTimeStamp));
                    long _pCreateUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pCreateUtcTimeStamp));
                    long _pModifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pModifyUtcTimeStamp));
                    long _createUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.createUtcTimeStamp));
                    long _modifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.modifyUtcTimeStamp));
                    long _syncTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.syncTime));
                    String _guildSummary = cursor.getString(cursor.getColumnIndexOrThrow(Character.guildSummary));


                    Map<String, Object> resultRow = new HashMap<>();
                    resultRow.put(Character.joinedCountryCode, _joinedCountryCode);
                    resultRow.put(Character.region, _region);
                    resultRow.put(Character.playerId, _playerId);
                    resultRow.put(Character.worldId, _worldId);
                    resultRow.put(Character.representative, _representative);
                    resultRow.put(Character.profileName, _profileName);
                    resultRow.put(Character.greeting, _greeting);
                    resultRow.put(Character.lv, _lv);
                    resultRow.put(Character.characterId, _characterId);
                    resultRow.put(Character.profileSeq, _profileSeq);
                    resultRow.put(Character.profileId, _profileId);
                    resultRow.put(Character.extraInfo, _extraInfo);
                    resultRow.put(Character.profileImgURL, _profileImgURL);
                    resultRow.put(Character.accessTime, _accessTime);
                    resultRow.put(Character.gameAccessUtcTimeStamp, _gameAccessUtcTimeStamp);
                    resultRow.put(Character.pCreateUtcTimeStamp, _pCreateUtcTimeStamp);
                    resultRow.put(Character.pModifyUtcTimeStamp, _pModifyUtcTimeStamp);
                    resultRow.put(Character.createUtcTimeStamp, _createUtcTimeStamp);
                    resultRow.put(Character.modifyUtcTimeStamp, _modifyUtcTimeStamp);
                    resultRow.put(Character.syncTime, _syncTime);
                    // The guildSummary column is turned from JSON object text into a map. An empty
                    // or null string leaves the guildSummary key out of the row.
                    if (!TextUtils.isEmpty(_guildSummary)) {
                        try {
                            Map<String, Object> guildSummaryMap = new HashMap<>();
                            JSONObject obj = new JSONObject(_guildSummary);
                            Iterator<String> iterator = obj.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                // Values are copied as org.json returns them. Nested objects and
                                // arrays stay JSONObject and JSONArray instances, and a JSON null
                                // becomes JSONObject.NULL rather than Java null.
                                guildSummaryMap.put(key, obj.get(key));
                            }
                            // An object with no keys, such as "{}", also leaves guildSummary out,
                            // so callers cannot tell it from an absent summary.
                            if (!guildSummaryMap.isEmpty()) {
                                resultRow.put(Character.guildSummary, guildSummaryMap);
                            }
                        } catch (JSONException e) {
                            // Text that is not a JSON object is logged and skipped. The row is
                            // still returned, just without guildSummary.
                            e.printStackTrace();
                        }
                    }

                    resultMap.add(resultRow);
                }
                cursor.close();
                Map<String, Object> result = new HashMap<>();
                result.put("resultData", resultMap);
                listener.onResult(result);
            }
        };
        executorService.execute(r);
        return 1;
    }

    /**
     * Table and column names for the character table. Inside this class the name Character refers
     * to this interface, not java.lang.Character, so any use of the standard class here must be
     * fully qualified.
     */
    interface Character {
        String TABLE_NAME = "character";

        String id = "id";
        String joinedCountryCode = "joinedCountryCode";
        String region = "region";
        String playerId = "playerId";
        String worldId = "worldId";
        String representative = "representative";
        String profileName = "profileName";
        String greeting = "greeting";
        String lv = "lv";
        String characterId = "characterId";
        String profileSeq = "profileSeq";
        String profileId = "profileId";
        String extraInfo = "extraInfo";
        String profileImgURL = "profileImgURL";
        String accessTime = "accessTime";
        String gameAccessUtcTimeStamp = "gameAccessUtcTimeStamp";
        String pCreateUtcTimeStamp = "pCreateUtcTimeStamp";
        String pModifyUtcTimeStamp = "pModifyUtcTimeStamp";
        String createUtcTimeStamp = "createUtcTimeStamp";
        String modifyUtcTimeStamp = "modifyUtcTimeStamp";
        String syncTime = "syncTime";
        String guildSummary = "guildSummary";
    }

    /**
     * Column names for the guild table. Apart from limit, each string is both the column name and
     * the map key callers use.
     */
    interface Guild {
        String TABLE_NAME = "guild";

        String id = "id";
        String worldId = "worldId";
        String name = "name";
        String guildId = "guildId";
        String markUrl = "markUrl";
        String note = "note";
        String lv = "lv";
        String createUtcTimestamp = "createUtcTimestamp";
        String modifyUtcTimestamp = "modifyUtcTimestamp";
        String limit = "limits";
        String count = "count";
        String region = "region";
        String syncTime = "syncTime";
        String extraInfo = "extraInfo";
    }

    /**
     * Column names for the guildMember table. Rows are written by insertGuildMembers and are read
     * or deleted only by guildId and worldId.
     */
    interface GuildMember {
        String TABLE_NAME = "guildMember";
        String id = "id";
        String guildId = "guildId";
        String worldId = "worldId";
        String playerId = "playerId";
        String profileId = "profileId";
        String representative = "representative";
        String profileName = "profileName";
        String characterId = "characterId";
        String authority = "authority";
        String greeting = "greeting";
        String extraInfo = "extraInfo";
        String createUtcTimestamp = "createUtcTimestamp";
        String modifyUtcTimestamp = "modifyUtcTimestamp";
        String gameAccessUtcTimeStamp = "gameAccessUtcTimeStamp";
        String accessTime = "accessTime";
        String syncTime = "syncTime";
        String status = "status";
        String lv = "lv";
    }

    /**
     * Column names for the extraKV table, whose rows are keyed by extraKey plus an optional
     * worldId.
     */
    interface ExtraKV {
        String TABLE_NAME = "extraKV";
        String id = "id";
        String worldId = "worldId";
        String extraKey = "extraKey";
        String extraInfo = "extraInfo";
        String syncTime = "syncTime";
    }

    /**
     * Receives the result map of each queued call except release. It is called on the executor's
     * worker thread, at most once per call.
     */
    public interface ProfileDataHelperListener{
        void onResult(Map<String, Object> result);
    }

    /**
     * Owns the schema: four tables, each with a TEXT primary key named id, created together and
     * dropped together.
     */
    public static class SQLiteHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
         * every table and its data. Lowering it does the same through onDowngrade.
         */
        private static final int DATABASE_VERSION = 1;
        /**
         * Name of the database file; every ProfileDataHelper instance opens this same file.
         */
        private static final String DATABASE_NAME = "profile.character.db";

        /**
         * String.format fills the placeholders by position, so the argument order must match the
         * column types in the template. Adding a column means adding both a %s placeholder with
         * its type and an argument at the same place. Here the INTEGER columns are lv and the time
         * fields from accessTime to syncTime.
         */
        private final String SQL_CHARACTER_CREATE_ENTRIES =
                String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT)",
                        Character.TABLE_NAME, // 0
                        Character.id, // 1
                        Character.joinedCountryCode, // 2
                        Character.region, // 3
                        Character.playerId, // 4
                        Character.worldId, // 5
                        Character.representative, // 6
                        Character.profileName, // 7
                        Character.greeting, // 8
                        Character.lv, // 9
                        Character.characterId, // 10
                        Character.profileSeq, // 11
                        Character.profileId, // 12
                        Character.extraInfo, // 13
                        Character.profileImgURL, // 14
                        Character.accessTime, // 15
                        Character.gameAccessUtcTimeStamp, // 16
                        Character.pCreateUtcTimeStamp, // 17
                        Character.pModifyUtcTimeStamp, // 18
                        Character.createUtcTimeStamp, // 19
                        Character.modifyUtcTimeStamp, // 20
                        Character.syncTime, // 21
                        Character.guildSummary); // 22

        /**
         * Used only by onUpgrade. IF EXISTS lets the drop succeed even when the table was never
         * created.
         */
        private final String SQL_CHARACTER_DELETE_ENTRIES =
                String.format("DROP TABLE IF EXISTS %s", Character.TABLE_NAME);

        /**
         * The INTEGER columns are lv, the two timestamps, limits, count and syncTime; worldId,
         * name, guildId, markUrl, note, region and extraInfo are TEXT.
         */
        private final String SQL_GUILD_CREATE_ENTRIES =
                String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT,%s INTEGER,%s TEXT)",
                        Guild.TABLE_NAME, // 0
                        Guild.id, // 1
                        Guild.worldId, // 2
                        Guild.name, // 3
                        Guild.guildId, // 4
                        Guild.markUrl, // 5
                        Guild.note, // 6
                        Guild.lv, // 7
                        Guild.createUtcTimestamp, // 8
                        Guild.modifyUtcTimestamp, // 9
                        Guild.limit, // 10
                        Guild.count, // 11
                        Guild.region, // 12
                        Guild.syncTime, // 13
                        Guild.extraInfo); // 14

        private final String SQL_GUILD_DELETE_ENTRIES =
                String.format("DROP TABLE IF EXISTS %s", Guild.TABLE_NAME);

        /**
         * The first eleven columns, from id to extraInfo, are TEXT, and the last seven, from
         * createUtcTimestamp to lv, are INTEGER.
         */
        private final String SQL_GUILD_MEMBER_CREATE_ENTRIES =
                String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER)",
                        GuildMember.TABLE_NAME, // 0
                        GuildMember.id , // 1
                        GuildMember.guildId, // 2
                        GuildMember.worldId, // 3
                        GuildMember.playerId, // 4
                        GuildMember.profileId, // 5
                        GuildMember.representative, // 6
                        GuildMember.profileName, // 7
                        GuildMember.characterId, // 8
                        GuildMember.authority, // 9
                        GuildMember.greeting, // 10
                        GuildMember.extraInfo, // 11
                        GuildMember.createUtcTimestamp, // 12
                        GuildMember.modifyUtcTimestamp, // 13
                        GuildMember.gameAccessUtcTimeStamp, // 14
                        GuildMember.accessTime, // 15
                        GuildMember.syncTime, // 16
                        GuildMember.status, // 17
                        GuildMember.lv);  // 18

        private final String SQL_GUILD_DELETE_MEMBER_ENTRIES =
                String.format("DROP TABLE IF EXISTS %s", GuildMember.TABLE_NAME);

        /**
         * id, worldId, extraKey and extraInfo are TEXT, and syncTime is INTEGER.
         */
        private final String SQL_EXTRAKV_CREATE_ENTRIES =
                String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY,%s TEXT,%s TEXT,%s TEXT,%s INTEGER)",
                        ExtraKV.TABLE_NAME, // 0
                        ExtraKV.id, // 1
                        ExtraKV.worldId, // 2
                        ExtraKV.extraKey, // 3
                        ExtraKV.extraInfo, // 4
                        ExtraKV.syncTime); // 5
        private final String SQL_EXTRAKV_DELETE_ENTRIES =
                String.format("DROP TABLE IF EXISTS %s", ExtraKV.TABLE_NAME);

        /**
         * Passing a null CursorFactory keeps the default cursors. The file is not opened until a
         * database is first requested.
         */
        public SQLiteHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs when the database file is first created and makes all four tables. Later opens skip
         * it until the version number changes.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CHARACTER_CREATE_ENTRIES);
            db.execSQL(SQL_GUILD_CREATE_ENTRIES);
            db.execSQL(SQL_GUILD_MEMBER_CREATE_ENTRIES);
            db.execSQL(SQL_EXTRAKV_CREATE_ENTRIES);
        }

        /**
         * Drops all four tables and rebuilds them empty, so any version change discards every
         * stored profile, guild, member and extra value. The old and new version numbers are not
         * consulted.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_CHARACTER_DELETE_ENTRIES);
            db.execSQL(SQL_GUILD_DELETE_ENTRIES);
            db.execSQL(SQL_GUILD_DELETE_MEMBER_ENTRIES);
            db.execSQL(SQL_EXTRAKV_DELETE_ENTRIES);
            onCreate(db);
        }

        /**
         * Downgrades take the same drop-and-recreate path, which also keeps SQLiteOpenHelper from
         * throwing on a version decrease.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }
}
