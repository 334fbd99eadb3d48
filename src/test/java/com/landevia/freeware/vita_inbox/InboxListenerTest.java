/*
 * Robolectric tests that feed StatusBarNotifications to InboxListener's callbacks and read back
 * the rows it stores. Capture runs on listener.executor, so post and items submit an empty task
 * and wait for it before reading. items uses cutoff 0, so age never hides a row, and rows come
 * back newest first. sbn gives each notification a fresh id from the counter, so repeated posts
 * from one package have distinct keys. The tests cover message history, missed calls, filtering,
 * removal, and the replay on connect.
 */
package com.landevia.freeware.vita_inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Person;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.inbox.InboxDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Capture, the connect replay and removal, through InboxListener as Android calls it. */
@RunWith(RobolectricTestRunner.class)
public class InboxListenerTest {
    InboxListener listener;
    int id;

    @Before
    public void setUp() {
        Channel.reset();
        listener = Robolectric.setupService(InboxListener.class);
    }

    Notification.Builder builder(String title, String text) {
        return new Notification.Builder(listener, "ch").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text);
    }

    StatusBarNotification sbn(String pkg, Notification n, long postTime) {
        // ++id makes every id distinct. The remaining arguments are uid 10001, no tag, no override
        // group, and the given post time.
        return new StatusBarNotification(pkg, pkg, ++id, null, 10001, 0, n, Process.myUserHandle(), null, postTime);
    }

    StatusBarNotification post(String pkg, Notification n, long postTime) throws Exception {
        StatusBarNotification sbn = sbn(pkg, n, postTime);
        listener.onNotificationPosted(sbn);
        // The empty task is queued behind whatever the callback submitted, so get() returns after
        // that earlier work if the executor runs tasks in order.
        listener.executor.submit(() -> { }).get();
        return sbn;
    }

    List<Map<String, Object>> items() throws Exception {
        listener.executor.submit(() -> { }).get();
        // The same wait is made before reading, so callers that never went through post also see
        // finished work.
        return InboxDatabase.queryRecentItems(InboxDatabase.lock.getInstance(listener), 0);
    }

    @Test
    public void messageHistoryStoresOneRowPerMessage() throws Exception {
        long now = System.currentTimeMillis();
        Person kim = new Person.Builder().setName("Kim").build();
        Notification n = builder("Kim", "2 messages").setStyle(
                new Notification.MessagingStyle(new Person.Builder().setName("me").build())
                        .addMessage("급해 전화 줘 010 1234.5678", now - 60000, kim)
                        .addMessage("[광고] 급한 할인", now, kim)).build();
        // Two messages in one MessagingStyle notification are expected to become two rows.
        post("org.telegram.messenger", n, now);
        List<Map<String, Object>> items = items();
        assertEquals(2, items.size());
        // Rows are newest first, so index 1 is the older message, the one with the dotted number.
        // Its number is expected back as 010-1234-5678 and it is flagged important, while the
        // newer message is not.
        Map<String, Object> urgent = items.get(1);
        assertEquals("messenger|Kim", urgent.get("convo"));
        assertEquals("Kim", urgent.get("sender"));
        assertEquals("010-1234-5678", urgent.get("number"));
        assertEquals(true, urgent.get("important"));
        assertEquals(false, items.get(0).get("important"));
    }

    @Test
    public void callsStoreOnlyMissedCallsAndRepeatsMarkImportant() throws Exception {
        long now = System.currentTimeMillis();
        // This first call post is not a missed call, so nothing is stored.
        post("com.android.dialer", builder("Kim", "수신 전화").build(), now);
        assertEquals(0, items().size());
        post("com.android.dialer", builder("부재중 Kim", null).build(), now - 30 * 60000);
        // With no content text, the stored text is expected to be a fixed missed-call label.
        assertEquals("부재중 전화", items().get(0).get("text"));
        assertEquals(false, items().get(0).get("important"));
        // A second missed call from the same title 30 minutes later turns both rows important,
        // although the first was not important on its own.
        post("com.android.dialer", builder("부재중 Kim", null).build(), now);
        assertEquals("[true, true]", items().stream().map(i -> i.get("important")).toList().toString());
    }

    @Test
    public void filteredNotificationsAndRepeatsAreNotStored() throws Exception {
        long now = System.currentTimeMillis();
        // commit writes synchronously, so the settings are in place before the following posts are
        // handled.
        listener.getSharedPreferences("vita_inbox", 0).edit()
                .putStringSet("off", Set.of("sms")).putBoolean("skipGroups", true).commit();
        // Each of these six posts should be dropped: a source that is switched off, one with a
        // sub-text, a group summary, an ongoing one, one with neither title nor text, and a
        // package of no known source.
        post("com.android.mms", builder("Kim", "hi").build(), now);
        post("com.kakao.talk", builder("Kim", "hi").setSubText("Family").build(), now);
        post("com.whatsapp", builder("Kim", "hi").setGroup("g").setGroupSummary(true).build(), now);
        post("com.whatsapp", builder("Kim", "sending").setOngoing(true).build(), now);
        post("com.whatsapp", builder(null, null).build(), now);
        post("com.unknown.app", builder("Kim", "hi").build(), now);
        assertEquals(0, items().size());
        post("com.google.android.gm", builder("Lee", "report").build(), now - 60000);
        // The same title and text again a minute later count as a repeat, so only one row is kept.
        post("com.google.android.gm", builder("Lee", "report").build(), now);
        assertEquals(1, items().size());
    }

    @Test
    public void removalByClickMarksItsItemsSeen() throws Exception {
        long now = System.currentTimeMillis();
        StatusBarNotification clicked = post("com.android.mms", builder("Kim", "hi").build(), now - 1);
        StatusBarNotification other = post("com.android.mms", builder("Lee", "hi").build(), now);
        // Only the removal by click marks its row seen. The listener-cancel removal leaves Lee
        // unseen.
        listener.onNotificationRemoved(clicked, null, NotificationListenerService.REASON_CLICK);
        listener.onNotificationRemoved(other, null, NotificationListenerService.REASON_LISTENER_CANCEL);
        List<Map<String, Object>> items = items();
        // Lee was posted at now and Kim at now - 1, so Lee comes first.
        assertEquals("sms|Lee", items.get(0).get("convo"));
        assertEquals(false, items.get(0).get("seen"));
        assertEquals(true, items.get(1).get("seen"));
    }

    @Test
    public void connectReplaysShowingNotificationsSetsTheDigestAlarmAndDestroyEndsTheWorker() throws Exception {
        AlarmManager alarms = listener.getSystemService(AlarmManager.class);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // The notification is already showing before the listener connects.
        shadowOf(listener).addActiveNotification(
                sbn("com.android.mms", builder("Kim", "hi").build(), System.currentTimeMillis()));
        // Connecting is expected both to store the showing notification and to set the digest
        // alarm.
        listener.onListenerConnected();
        assertEquals(1, items().size());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        listener.onDestroy();
        // onDestroy is expected to shut the executor down. awaitTermination returns true only once
        // it has terminated.
        assertTrue(listener.executor.awaitTermination(5, TimeUnit.SECONDS));
    }
}
