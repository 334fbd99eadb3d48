/*
 * A Runnable that passes the listener service as the Context to DigestScheduler.schedule, which
 * sets or cancels the digest alarm.
 */
package startup;

import com.landevia.freeware.vita_inbox.InboxListener;

import digest.DigestScheduler;

/** Runs when the listener connects: sets the digest schedule going. */
public final class ConnectTask implements Runnable {
    public final InboxListener listener;

    public ConnectTask(InboxListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DigestScheduler.schedule(listener);
    }
}
