/*
 * Robolectric tests that drive the digest through DigestReceiver.onReceive and the "setSettings"
 * and "testDigest" channel calls, then read the shadow alarm and notification managers. setUp
 * resets shared state, starts MainActivity and records the current hour, from which each test
 * builds digest hours relative to now. hourFromNow gives the expected trigger time. onlyAlarm
 * asserts that exactly one wakeup alarm targets DigestReceiver and returns its trigger time.
 */
package com.landevia.freeware.vita_inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The digest's schedule and notification, through DigestReceiver and the registered handler. */
@RunWith(RobolectricTestRunner.class)
public class DigestTest {
    MainActivity activity;
    ShadowAlarmManager alarms;
    ShadowNotificationManager notifications;
    int hour;

    @Before
    public void setUp() {
        Channel.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /** The start of the hour that is the given number of hours from this one. */
    static long hourFromNow(int hours) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // The time is truncated before adding, so hours wrap across days: at 23:40, hourFromNow(1)
        // is tomorrow 00:00, which matches schedule moving a past hour 0 to the next day.
        at.add(Calendar.HOUR_OF_DAY, hours);
        return at.getTimeInMillis();
    }

    long onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).getType());
        assertEquals(DigestReceiver.class.getName(),
                shadowOf(set.get(0).operation).getSavedIntent().getComponent().getClassName());
        return set.get(0).getTriggerAtMs();
    }

    @Test
    public void bootSetsTheAlarmAtTheSoonestDigestHourAndPostsNothing() {
        // (hour + 23) % 24 is the previous hour, already past, so schedule moves it to tomorrow.
        // (hour + 1) % 24 is the next hour. At 14:xx the string is "13, 15", the alarm lands on
        // today 15:00, and the space after the comma exercises trim.
        Channel.call(activity, "setSettings", Map.of("digestHours", (hour + 23) % 24 + ", " + (hour + 1) % 24));
        Channel.store(activity, "Kim", System.currentTimeMillis(), 0);
        // A boot intent only reschedules, so the stored unseen row must not produce a
        // notification.
        new DigestReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(hourFromNow(1), onlyAlarm());
        assertEquals(0, notifications.size());
    }

    @Test
    public void alarmPostsTheUnseenItemsAndSetsTheNextAlarm() {
        Intent alarm = new Intent(activity, DigestReceiver.class);
        // With no rows stored, the alarm posts nothing.
        new DigestReceiver().onReceive(activity, alarm);
        assertEquals(0, notifications.size());

        long now = System.currentTimeMillis();
        Channel.store(activity, "Kim", now - 2000, 0);
        Channel.store(activity, "Lee", now - 1000, 0);
        Channel.store(activity, "Kim", now - 500, 0);
        // Park is already seen, so it is neither counted nor named. Kim has two unseen rows but is
        // named once, and newest-first order puts Kim before Lee.
        Channel.store(activity, "Park", now, 1);
        new DigestReceiver().onReceive(activity, alarm);
        Notification digest = notifications.getNotification(7101);
        assertEquals("digest", digest.getChannelId());
        assertEquals("놓친 연락 3건", digest.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kim, Lee", digest.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(digest.contentIntent).getSavedIntent().getComponent().getClassName());
        // The alarm broadcast also reschedules, leaving exactly one pending alarm.
        onlyAlarm();
    }

    @Test
    public void setSettingsMovesTheAlarm() {
        Channel.call(activity, "setSettings", Map.of("digestHours", String.valueOf((hour + 2) % 24)));
        assertEquals(hourFromNow(2), onlyAlarm());
        // Neither part is a valid hour, since "x" fails to parse and 25 exceeds 23, so schedule
        // cancels the alarm and none remains.
        Channel.call(activity, "setSettings", Map.of("digestHours", "x,25"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void testDigestPostsWithNothingUnseen() {
        // testDigest posts even with an empty inbox, using the empty-state title.
        Channel.call(activity, "testDigest", null);
        assertEquals("놓친 연락이 없습니다",
                notifications.getNotification(7101).extras.getString(Notification.EXTRA_TITLE));
    }
}
