package com.zalvovan.profile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The profile part's local store: the characters, guilds, guild members and extra values that the
 * profile server last answered, in SQLite. Each call answers its listener before it returns, so a
 * read sees every write made before it: a map with "result" and, when rows are found, "resultData"
 * (a list of characters, one guild or one extra value), or "members" (the guild's members, a list).
 */
public class ProfileDataHelper extends SQLiteOpenHelper {
    private static final String TAG = ProfileDataHelper.class.getName();

    public interface ProfileDataHelperListener {
        void onResult(Map<String, Object> map);
    }

    /**
     * Each table's columns as "name TYPE", named as the map keys, the row's key first. INT columns
     * read back as int, LONG ones as long, TEXT ones as String.
     */
    private static final String[] CHARACTER = {"playerId TEXT", "characterId TEXT", "worldId TEXT",
            "joinedCountryCode TEXT", "region TEXT", "representative TEXT", "profileName TEXT", "greeting TEXT",
            "lv INT", "profileSeq TEXT", "profileId TEXT", "extraInfo TEXT", "profileImgURL TEXT", "accessTime LONG",
            "gameAccessUtcTimeStamp LONG", "pCreateUtcTimeStamp LONG", "pModifyUtcTimeStamp LONG",
            "createUtcTimeStamp LONG", "modifyUtcTimeStamp LONG", "syncTime LONG", "guildSummary TEXT"};
    private static final String[] GUILD = {"guildId TEXT", "worldId TEXT", "name TEXT", "markUrl TEXT", "note TEXT",
            "lv INT", "limit INT", "count INT", "createUtcTimestamp LONG", "modifyUtcTimestamp LONG", "region TEXT",
            "syncTime LONG", "extraInfo TEXT"};
    /** A member's row starts with its guild's key; the member's own fields follow. */
    private static final String[] MEMBER = {"guildId TEXT", "worldId TEXT", "playerId TEXT", "profileId TEXT",
            "representative TEXT", "profileName TEXT", "characterId TEXT", "authority TEXT", "greeting TEXT",
            "extraInfo TEXT", "createUtcTimestamp LONG", "modifyUtcTimestamp LONG", "gameAccessUtcTimeStamp LONG",
            "accessTime LONG", "syncTime LONG", "status INT", "lv INT"};
    private static final String[] EXTRA_KV = {"extraKey TEXT", "worldId TEXT", "extraInfo TEXT", "syncTime LONG"};

    public ProfileDataHelper(Context context) {
        super(context, "ZalvovanS.Profile.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        create(db, "characters", CHARACTER);
        create(db, "guilds", GUILD);
        create(db, "guild_members", MEMBER);
        create(db, "extra_kvs", EXTRA_KV);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The player's characters, or only the one named when characterId is given. */
    public void getCharacter(String playerId, String characterId, ProfileDataHelperListener listener) {
        List<Map<String, Object>> rows = select("characters", CHARACTER, 0, playerId, characterId);
        answer(listener, "resultData", rows.isEmpty() ? null : rows);
    }

    public void getGuild(String guildId, String worldId, ProfileDataHelperListener listener) {
        List<Map<String, Object>> rows = select("guilds", GUILD, 0, guildId, worldId);
        answer(listener, "resultData", rows.isEmpty() ? null : rows.get(0));
    }

    public void getGuildMembers(String guildId, String worldId, ProfileDataHelperListener listener) {
        answer(listener, "members", select("guild_members", MEMBER, 2, guildId, worldId));
    }

    public void getExtraKV(String extraKey, String worldId, ProfileDataHelperListener listener) {
        List<Map<String, Object>> rows = select("extra_kvs", EXTRA_KV, 0, extraKey, worldId);
        answer(listener, "resultData", rows.isEmpty() ? null : rows.get(0));
    }

    public void insertCharacter(Map<String, Object> map, ProfileDataHelperListener listener) {
        put("characters", CHARACTER, map, true, listener);
    }

    public void updateCharacter(Map<String, Object> map, ProfileDataHelperListener listener) {
        put("characters", CHARACTER, map, true, listener);
    }

    public void insertGuild(Map<String, Object> map, ProfileDataHelperListener listener) {
        put("guilds", GUILD, map, true, listener);
    }

    public void updateGuild(Map<String, Object> map, ProfileDataHelperListener listener) {
        put("guilds", GUILD, map, true, listener);
    }

    public void insertExtraKV(Map<String, Object> map, ProfileDataHelperListener listener) {
        put("extra_kvs", EXTRA_KV, map, true, listener);
    }

    public void updateExtraKV(Map<String, Object> map, ProfileDataHelperListener listener) {
        put("extra_kvs", EXTRA_KV, map, true, listener);
    }

    public void deleteGuildMembers(String guildId, String worldId, ProfileDataHelperListener listener) {
        List<String> args = new ArrayList<>();
        getWritableDatabase().execSQL("DELETE FROM guild_members" + where(MEMBER, args, guildId, worldId), args.toArray());
        answer(listener, null, null);
    }

    public void insertGuildMembers(String guildId, String worldId, Map<String, Object> member, ProfileDataHelperListener listener) {
        Map<String, Object> row = new HashMap<>(member);
        row.put("guildId", guildId);
        row.put("worldId", worldId);
        put("guild_members", MEMBER, row, false, listener);
    }

    private static void create(SQLiteDatabase db, String table, String[] columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(quote(columns[i])).append(' ').append(columns[i].split(" ")[1]);
        }
        db.execSQL(sql.append(')').toString());
    }

    private static String quote(String column) {
        return '"' + column.split(" ")[0] + '"';
    }

    /** A condition on each key given; a null or empty key matches any. */
    private static String where(String[] columns, List<String> args, String... keys) {
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (TextUtils.isEmpty(keys[i])) continue;
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(quote(columns[i])).append(" = ?");
            args.add(keys[i]);
        }
        return where.toString();
    }

    /** The rows' columns from the given one on, with only the keys that hold a value. */
    private List<Map<String, Object>> select(String table, String[] columns, int from, String... keys) {
        List<String> args = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        String sql = "SELECT * FROM " + table + where(columns, args, keys);
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = from; i < columns.length; i++) {
                    if (cursor.isNull(i)) continue;
                    String[] column = columns[i].split(" ");
                    if (column[1].equals("INT")) row.put(column[0], cursor.getInt(i));
                    else if (column[1].equals("LONG")) row.put(column[0], cursor.getLong(i));
                    else row.put(column[0], cursor.getString(i));
                }
                // The guild summary is stored as its JSON text and read back as the map it was.
                if (row.containsKey("guildSummary")) {
                    try {
                        row.put("guildSummary", Utils.toMap(new JSONObject((String) row.get("guildSummary"))));
                    } catch (JSONException e) {
                        Log.w(TAG, "guildSummary : " + e);
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Writes the map's values as a row; with replace, the row of the same key goes first. */
    private void put(String table, String[] columns, Map<String, Object> map, boolean replace, ProfileDataHelperListener listener) {
        Object[] args = new Object[columns.length];
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            Object value = map.get(columns[i].split(" ")[0]);
            // A missing key is kept as "", as ProfileImpl looks it up.
            args[i] = value == null && i < 2 ? "" : value;
            names.append(i == 0 ? "" : ", ").append(quote(columns[i]));
            marks.append(i == 0 ? "?" : ", ?");
        }
        SQLiteDatabase db = getWritableDatabase();
        if (replace) {
            db.execSQL("DELETE FROM " + table + " WHERE " + quote(columns[0]) + " = ? AND " + quote(columns[1]) + " = ?",
                    new Object[] {args[0], args[1]});
        }
        db.execSQL("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", args);
        answer(listener, null, null);
    }

    private static void answer(ProfileDataHelperListener listener, String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", new Result(0, "Success"));
        if (value != null) map.put(key, value);
        listener.onResult(map);
    }
}
