/*
 * A Runnable that flags as seen every unseen row carrying the given notification key, opening the
 * database through InboxDatabase.lock with the listener as context.
 */
package tasks;

import com.landevia.freeware.vita_inbox.InboxListener;

import app.inbox.InboxDatabase;

/** Marks seen the items stored under a removed notification's key. */
public final class RemoveTask implements Runnable {
    public final InboxListener listener;
    public final String key;

    public RemoveTask(InboxListener listener, String key) {
        this.listener = listener;
        this.key = key;
    }

    @Override
    public void run() {
        // The seen=0 condition leaves rows that are already seen untouched. A key that matches no
        // row changes nothing.
        InboxDatabase.lock.getInstance(listener).getWritableDatabase().execSQL(
                "UPDATE items SET seen=1 WHERE nkey=? AND seen=0", new String[]{key});
    }
}
