/*
 * Runs the app once under Robolectric without asserting anything. It builds MainActivity, grants
 * InboxListener notification access and connects the listener. It then posts an SMS notification
 * and a missed-call notification to the listener and waits on its executor. Last, it sends
 * "status" and "list" through Channel and prints both values.
 */
package com.landevia.freeware.vita_inbox;

import android.app.Notification;
import android.content.ComponentName;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric as Android, this class as the Dart UI. Not run by the plain test
 * command; run it with {@code mvn test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user grants notification access in the system settings.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(activity, InboxListener.class).flattenToString());
        // setupService creates the service and runs onCreate, and onListenerConnected is then
        // called directly on it.
        InboxListener listener = Robolectric.setupService(InboxListener.class);
        listener.onListenerConnected();

        long now = System.currentTimeMillis();
        // The SMS is dated now - 60000, one minute before the missed call, so the two posts carry
        // different post times.
        listener.onNotificationPosted(new StatusBarNotification("com.google.android.apps.messaging",
                "com.google.android.apps.messaging", 1, null, 10001, 0,
                new Notification.Builder(activity, "sms").setContentTitle("김민수")
                        .setContentText("급해요, 010-2345-6789로 전화 주세요").build(),
                Process.myUserHandle(), null, now - 60000));
        listener.onNotificationPosted(new StatusBarNotification("com.android.dialer",
                "com.android.dialer", 2, null, 10002, 0,
                new Notification.Builder(activity, "missed_calls").setContentTitle("부재중 전화: 엄마").build(),
                Process.myUserHandle(), null, now));
        // Blocks until an empty task on listener.executor has run, so that earlier tasks finish
        // first if the executor runs them in order.
        listener.executor.submit(() -> { }).get();

        Channel status = Channel.call(activity, "status", null);
        Channel list = Channel.call(activity, "list", null);
        System.out.println("status: " + status.value);
        System.out.println("list: " + list.value);
    }
}
