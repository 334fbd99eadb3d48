/*
 * Writes a batch of ContentValues rows into the items table when run, checking some of them
 * against recent rows first. For a call with a known conversation, it then raises the important
 * flag once the conversation is busy. parcels is only tested for null, and convo is only used in
 * that last step.
 */
package app.inbox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/** Batched insert of parsed notification payloads. */
public final class ItemInserter implements Runnable {
    public final ArrayList<ContentValues> items;
    public final Parcelable[] parcels;
    public final String kind;
    public final InboxDatabase database;
    public final String convo;

    public ItemInserter(ArrayList<ContentValues> items, Parcelable[] parcels, String kind,
                        InboxDatabase database, String convo) {
        this.items = items;
        this.parcels = parcels;
        this.kind = kind;
        this.database = database;
        this.convo = convo;
    }

    @Override
    public void run() {
        Iterator<ContentValues> iterator = items.iterator();
        while (iterator.hasNext()) {
            ContentValues v = iterator.next();
            // Skip an item when a row with the same package, conversation and
            // text was stored within the ten minutes before its time.
            boolean duplicate = false;
            // The lookup runs only when parcels is null or kind is "call" or "mail"; other items
            // rely on the table's UNIQUE constraint alone. Example: an item at time 1,000,000
            // looks for matches after 400,000, so a matching row stored at 500,000 makes it a
            // duplicate.
            if (parcels == null
                    || Objects.equals(kind, "call")
                    || Objects.equals(kind, "mail")) {
                SQLiteDatabase database = this.database.getReadableDatabase();
                Cursor c = database.rawQuery(
                        "SELECT 1 FROM items WHERE pkg=? AND convo=? AND text=? AND time>?",
                        new String[]{
                                v.getAsString("pkg"), v.getAsString("convo"),
                                v.getAsString("text"),
                                String.valueOf(v.getAsLong("time") - 10 * 60000L)});
                try {
                    duplicate = c.moveToFirst();
                } finally {
                    //noinspection TryFinallyCanBeTryWithResources
                    c.close();
                }
            }
            if (duplicate) continue;
            SQLiteDatabase database = this.database.getWritableDatabase();
            // CONFLICT_IGNORE turns an exact repeat of pkg, convo, sender, text and time into a
            // silent no-op instead of an exception.
            database.insertWithOnConflict("items", null, v,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
        // Marks a caller's items important once the conversation has two or
        // more items within the last hour.
        if (Objects.equals(kind, "call") && convo != null) {
            SQLiteDatabase database = this.database.getWritableDatabase();
            // Items inserted above count toward the hour, and once the count reaches two every row
            // of the conversation is marked, older ones included.
            database.execSQL(
                    "UPDATE items SET important=1 WHERE convo=?"
                            + " AND (SELECT COUNT(*) FROM items WHERE convo=? AND time>?)>=2",
                    new Object[]{
                            convo, convo,
                            System.currentTimeMillis() - 60 * 60000L});
        }
    }
}
