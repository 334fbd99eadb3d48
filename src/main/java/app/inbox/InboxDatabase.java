/*
 * Owns the SQLite schema of the items table and one read query over it. InboxMethodHandler reaches
 * the database through lock.getInstance. ItemInserter writes rows that queryRecentItems later
 * reads back as maps, newest first.
 */
package app.inbox;

import common.InstanceHolder;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * SQLite helper for the inbox's item store.
 */
public final class InboxDatabase extends SQLiteOpenHelper {
    public InboxDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static volatile InboxDatabase instance;
    public static final InstanceHolder lock = new InstanceHolder();

    /**
     * Returns at most 3000 rows whose time is at or after startTime, newest first, each as a map.
     * The 0/1 columns grp, seen and important become booleans, and grp is exposed under the key
     * "group". An empty table gives an empty list.
     */
    public static ArrayList<Map<String, Object>> queryRecentItems(InboxDatabase inboxDatabase, long startTime) {

        final ArrayList<Map<String, Object>> result = new ArrayList<>();
        SQLiteDatabase db = inboxDatabase.getReadableDatabase();
        Cursor rows = db.rawQuery(
                "SELECT id,pkg,source,convo,title,sender,text,number,time,grp,seen,important "
                        + "FROM items WHERE time>=? ORDER BY time DESC LIMIT ?",
                new String[]{String.valueOf(startTime), String.valueOf(3000)});
        try {
            while (rows.moveToNext()) {
                result.add(MapsKt.mapOf(new Pair[]{
                        new Pair("id", rows.getLong(0)),
                        new Pair("pkg", rows.getString(1)),
                        new Pair("source", rows.getString(2)),
                        new Pair("convo", rows.getString(3)),
                        new Pair("title", rows.getString(4)),
                        new Pair("sender", rows.getString(5)),
                        new Pair("text", rows.getString(6)),
                        new Pair("number", rows.getString(7)),
                        new Pair("time", rows.getLong(8)),
                        new Pair("group", rows.getInt(9) == 1),
                        new Pair("seen", rows.getInt(10) == 1),
                        new Pair("important", rows.getInt(11) == 1)
                }));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            rows.close();
        }
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint over pkg, convo, sender, text and time lets ItemInserter's
        // CONFLICT_IGNORE insert drop exact repeats; nkey is stored but not read by
        // queryRecentItems.
        db.execSQL("CREATE TABLE items("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "pkg TEXT NOT NULL, source TEXT NOT NULL, convo TEXT NOT NULL,"
                + "title TEXT, sender TEXT, text TEXT, number TEXT,"
                + "time INTEGER NOT NULL, grp INTEGER NOT NULL DEFAULT 0,"
                + "seen INTEGER NOT NULL DEFAULT 0, important INTEGER NOT NULL DEFAULT 0,"
                + "nkey TEXT,"
                + "UNIQUE(pkg, convo, sender, text, time))");
        // Indexes for lookups by seen flag and time, and by conversation.
        db.execSQL("CREATE INDEX items_seen ON items(seen, time)");
        // Serves the convo=? lookups used to mark, delete and count a conversation's items.
        db.execSQL("CREATE INDEX items_convo ON items(convo)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
