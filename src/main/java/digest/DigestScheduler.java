/*
 * Turns the stored digest settings into a single pending alarm, and turns unseen inbox rows into a
 * single summary notification. schedule reads comma-separated hours from the "vita_inbox"
 * preferences and then sets or cancels the DigestReceiver broadcast. sendDigest reads the keep
 * window from the same preferences and queries rows through InboxDatabase.lock. Both build their
 * pending intent with request code 0 and FLAG_UPDATE_CURRENT, so repeated calls reuse one intent
 * instead of stacking alarms. classifyPackage maps a package name to a source label by checking
 * membership in InboxListener's package sets.
 */
package digest;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.landevia.freeware.vita_inbox.DigestReceiver;
import com.landevia.freeware.vita_inbox.InboxListener;
import com.landevia.freeware.vita_inbox.MainActivity;

import app.inbox.CompatUtil;
import app.inbox.InboxDatabase;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/** Sorts packages into sources, schedules the digest alarm and posts the digest notification. */
public final class DigestScheduler {
    /**
     * The sets are checked in a fixed order and the first match wins, so a package listed in two
     * sets gets the earlier label. A null result means the package belongs to no tracked source.
     */
    public static String classifyPackage(String pkg) {
        if (InboxListener.dialerPackages.contains(pkg)) return "call";
        if (InboxListener.smsPackages.contains(pkg)) return "sms";
        if (InboxListener.kakaoPackages.contains(pkg)) return "kakao";
        if (InboxListener.mailPackages.contains(pkg)) return "mail";
        if (InboxListener.messengerPackages.contains(pkg)) return "messenger";
        return null;
    }

    /** Sets one inexact alarm at the soonest coming hour of "digestHours", replacing any earlier one. */
    public static void schedule(Context ctx) {
        String hours = ctx.getSharedPreferences("vita_inbox", Context.MODE_PRIVATE)
                .getString("digestHours", "12,18,21");
        long now = System.currentTimeMillis();
        // Long.MAX_VALUE marks that no usable hour was found. It stays only when every part fails
        // to parse or falls outside 0..23.
        long next = Long.MAX_VALUE;
        for (String part : hours.split(",")) {
            int hour;
            try {
                hour = Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (hour < 0 || hour > 23) continue;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(now);
            at.set(Calendar.HOUR_OF_DAY, hour);
            at.set(Calendar.MINUTE, 0);
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            // An hour that has already passed today, or equals now, moves to tomorrow. At 14:30
            // with "12,18,21", 12 becomes tomorrow 12:00 while 18 stays at today 18:00, and the
            // min then picks today 18:00.
            if (at.getTimeInMillis() <= now) at.add(Calendar.DAY_OF_MONTH, 1);
            next = Math.min(next, at.getTimeInMillis());
        }
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // Every call uses the same component, request code and flags, so both cancel and set act
        // on the one existing alarm.
        PendingIntent alarm = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, DigestReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (next == Long.MAX_VALUE) {
            am.cancel(alarm);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, next, alarm);
        }
    }

    /**
     * Posts notification 7101 with the unseen items that "list" would show. With none, only a test
     * digest is posted.
     */
    public static void sendDigest(Context ctx, boolean test) {
        SharedPreferences prefs = ctx.getSharedPreferences("vita_inbox", Context.MODE_PRIVATE);
        // The long literal makes the product long, so 30 days (2,592,000,000 ms) does not overflow
        // int.
        long cutoff = System.currentTimeMillis() - prefs.getInt("keepDays", 14) * 86400000L;
        int unseen = 0;
        // Conversation key to title, newest first.
        Map<Object, String> titles = new LinkedHashMap<>();
        for (Map<String, Object> item
                : InboxDatabase.queryRecentItems(InboxDatabase.lock.getInstance(ctx), cutoff)) {
            if (Boolean.TRUE.equals(item.get("seen"))) continue;
            unseen++;
            // putIfAbsent keeps only the first title per conversation, which is the newest one
            // because rows arrive newest first. Rows Kim, Lee, Kim plus a seen Park give a count
            // of 3 and the text "Kim, Lee".
            titles.putIfAbsent(item.get("convo"), (String) item.get("title"));
        }
        // A scheduled digest with nothing unseen posts nothing. The test flag falls through to the
        // empty-state title instead.
        if (unseen == 0 && !test) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The channel is registered before notify so that the builder's channel exists when the
        // notification is posted.
        nm.createNotificationChannel(CompatUtil.createDigestChannel());
        PendingIntent open = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = CompatUtil.createDigestBuilder(ctx)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentIntent(open)
                .setAutoCancel(true);
        if (unseen == 0) {
            builder.setContentTitle("놓친 연락이 없습니다");
        } else {
            builder.setContentTitle("놓친 연락 " + unseen + "건")
                    .setContentText(String.join(", ", titles.values()));
        }
        // The fixed id 7101 makes each digest replace the previous one rather than add another.
        nm.notify(7101, builder.build());
    }
}
