/*
 * Robolectric tests that drive MainActivity's method-channel handler through Channel.call and
 * check the database, preferences, started activities and notifications it touches. setUp resets
 * shared state and creates the activity, and app exposes the activities started from it. list and
 * seenFlags read the "list" reply, newest row first, while tests seed rows with Channel.store at
 * offsets from now. Bad or missing arguments are checked through the "inbox" error code.
 */
package com.landevia.freeware.vita_inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import app.inbox.InboxDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.Map;

/** The method channel, through the handler that a created MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    ShadowApplication app;

    @Before
    public void setUp() {
        Channel.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = shadowOf((Application) activity.getApplicationContext());
    }

    List<Map<String, Object>> list() {
        return (List<Map<String, Object>>) Channel.call(activity, "list", null).value;
    }

    @Test
    public void registeredHandlerAnswersStatus() {
        Map<?, ?> status = (Map<?, ?>) Channel.call(activity, "status", null).value;
        // In a fresh environment both flags are false.
        assertEquals(false, status.get("listener"));
        assertEquals(false, status.get("notifications"));
    }

    @Test
    public void statusSeesNotificationAccess() {
        // The setting is a colon-separated list of flattened component names. Listing the
        // listener's component after another app's component makes status report true.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                "other.app/.Listener:" + new ComponentName(activity, InboxListener.class).flattenToShortString());
        assertEquals(true, ((Map<?, ?>) Channel.call(activity, "status", null).value).get("listener"));
    }

    @Test
    public void unknownOrNullMethodIsNotImplemented() {
        assertTrue(Channel.call(activity, "nope", null).notImplemented);
        // A null method name is treated the same as an unknown one.
        assertTrue(Channel.call(activity, null, null).notImplemented);
    }

    @Test
    public void listPrunesPastKeepDaysAndOrdersNewestFirst() {
        long now = System.currentTimeMillis();
        // Fifteen days back is past the default keepDays of 14, so "old" is pruned. The later
        // query with cutoff 0 shows that list deletes the row rather than only hiding it.
        Channel.store(activity, "old", now - 15 * 86400000L, 0);
        Channel.store(activity, "a", now - 7200000, 0);
        Channel.store(activity, "b", now - 3600000, 1);
        List<Map<String, Object>> items = list();
        assertEquals(2, items.size());
        // b, stored an hour ago, is newer than a, stored two hours ago, so it comes first.
        assertEquals("sms|b", items.get(0).get("convo"));
        assertEquals(true, items.get(0).get("seen"));
        assertEquals("sms|a", items.get(1).get("convo"));
        assertEquals(0, InboxDatabase.queryRecentItems(InboxDatabase.instance, 0).stream()
                .filter(i -> i.get("convo").equals("sms|old")).count());
    }

    @Test
    public void seenAndDeleteCallsChangeWhatTheyName() {
        long now = System.currentTimeMillis();
        Channel.store(activity, "a", now - 2000, 0);
        Channel.store(activity, "a", now - 1000, 0);
        Channel.store(activity, "b", now, 0);
        // seenConvo marks both "a" rows. Newest first, the flags read b, a, a, hence [false, true,
        // true].
        Channel.call(activity, "seenConvo", Map.of("convo", "sms|a"));
        assertEquals("[false, true, true]", seenFlags());
        Channel.call(activity, "seenAll", Map.of());
        assertEquals("[true, true, true]", seenFlags());
        Channel.call(activity, "deleteConvo", Map.of("convo", "sms|b"));
        // deleteConvo removes b's single row, leaving two.
        assertEquals(2, list().size());

        // A stored intent and a posted digest are set up so that deleteAll can be seen clearing
        // both.
        InboxListener.pendingIntents.put("sms|a", PendingIntent.getActivity(activity, 0, new Intent("x"),
                PendingIntent.FLAG_IMMUTABLE));
        Channel.call(activity, "testDigest", null);
        assertEquals(true, Channel.call(activity, "deleteAll", null).value);
        assertEquals(0, list().size());
        assertTrue(InboxListener.pendingIntents.isEmpty());
        assertNull(shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getNotification(7101));

        // A missing convo key and null arguments both give the "inbox" error.
        assertEquals("inbox", Channel.call(activity, "seenConvo", Map.of()).error);
        assertEquals("inbox", Channel.call(activity, "deleteConvo", null).error);
    }

    String seenFlags() {
        return list().stream().map(i -> i.get("seen")).toList().toString();
    }

    @Test
    public void settingsRoundTripWithDefaultsAndKeepDaysError() {
        // The defaults keepDays 14 and digestHours "12,18,21" match the fallbacks DigestScheduler
        // reads. The string comparison also fixes the key order of the returned map.
        assertEquals("{skipGroups=false, off=[], digestHours=12,18,21, keepDays=14, email=}",
                Channel.call(activity, "getSettings", null).value.toString());
        Channel.call(activity, "setSettings", Map.of("skipGroups", true, "off", List.of("sms"),
                "digestHours", "9", "keepDays", 3));
        // A second call carrying only email keeps the earlier values, so setSettings changes only
        // the keys it receives.
        Channel.call(activity, "setSettings", Map.of("email", "me@x.kr"));
        assertEquals("{skipGroups=true, off=[sms], digestHours=9, keepDays=3, email=me@x.kr}",
                Channel.call(activity, "getSettings", null).value.toString());
        // keepDays passed as a String instead of an int is rejected with the "inbox" error.
        assertEquals("inbox", Channel.call(activity, "setSettings", Map.of("keepDays", "7")).error);
    }

    @Test
    public void appLabelOfInstalledAndUnknownPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.kakao.talk";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.kakao.talk";
        info.applicationInfo.nonLocalizedLabel = "카카오톡";
        shadowOf(activity.getPackageManager()).installPackage(info);
        // The label comes from nonLocalizedLabel. A package that is not installed gives a null
        // value.
        assertEquals("카카오톡", Channel.call(activity, "appLabel", Map.of("pkg", "com.kakao.talk")).value);
        assertNull(Channel.call(activity, "appLabel", Map.of("pkg", "no.such")).value);
    }

    @Test
    public void dialSmsEmailAndSettingsStartTheirIntents() {
        Channel.call(activity, "dial", Map.of("number", "010-1234-5678"));
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // dial starts ACTION_DIAL with a tel: URI built from the number as given.
        assertEquals("tel:010-1234-5678", dial.getDataString());

        Channel.call(activity, "sms", Map.of("number", "0101234"));
        assertEquals("smsto:0101234", app.getNextStartedActivity().getDataString());

        Channel.call(activity, "email", Map.of("to", "me@x.kr", "subject", "s", "body", "b"));
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The at sign is percent-encoded in the mailto URI. Subject and body travel as extras on
        // the intent wrapped by the chooser.
        assertEquals("mailto:me%40x.kr", mail.getDataString());
        assertEquals("s", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("b", mail.getStringExtra(Intent.EXTRA_TEXT));

        Channel.call(activity, "openListenerSettings", null);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                app.getNextStartedActivity().getAction());
        // A missing number gives the "inbox" error.
        assertEquals("inbox", Channel.call(activity, "dial", Map.of()).error);
    }

    @Test
    public void openSendsStoredIntentElseLaunchesTheAppAndMarksSeen() {
        long now = System.currentTimeMillis();
        Channel.store(activity, "a", now, 0);
        Channel.store(activity, "b", now - 1, 0);
        InboxListener.pendingIntents.put("sms|a", PendingIntent.getActivity(activity, 0,
                new Intent("chat.OPEN"), PendingIntent.FLAG_IMMUTABLE));
        // With a stored intent for the conversation, open sends it, so the started activity
        // carries its chat.OPEN action.
        Channel.call(activity, "open", Map.of("convo", "sms|a", "pkg", "com.android.mms"));
        assertEquals("chat.OPEN", app.getNextStartedActivity().getAction());

        ComponentName main = new ComponentName("com.android.mms", "com.android.mms.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // sms|b has no stored intent, so open falls back to the package's launcher activity,
        // registered just above.
        Channel.call(activity, "open", Map.of("convo", "sms|b", "pkg", "com.android.mms"));
        assertEquals(main, app.getNextStartedActivity().getComponent());
        // Both conversations are now seen, one opened by each path.
        assertEquals("[true, true]", seenFlags());
        // Without pkg, open reports the "inbox" error and starts nothing.
        assertEquals("inbox", Channel.call(activity, "open", Map.of("convo", "sms|b")).error);
        assertNull(app.getNextStartedActivity());
    }
}
