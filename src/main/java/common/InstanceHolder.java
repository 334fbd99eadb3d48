/*
 * Creates the shared database lazily with double-checked locking: a first read without the lock,
 * then a second read inside the monitor.
 */
package common;

import android.content.Context;

import app.inbox.InboxDatabase;

/** Makes the process's one InboxDatabase, on the application context, and keeps it in InboxDatabase.instance. */
public final class InstanceHolder {
    public InboxDatabase getInstance(Context context) {
        InboxDatabase db = InboxDatabase.instance;
        if (db == null) {
            synchronized (this) {
                // Read again under the lock, because another thread may have set the instance
                // between the first check and entering the block.
                db = InboxDatabase.instance;
                if (db == null) {
                    db = new InboxDatabase(context.getApplicationContext(), "inbox.db", null, 1);
                    InboxDatabase.instance = db;
                }
            }
        }
        return db;
    }
}
