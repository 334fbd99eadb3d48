/*
 * Serves two roles, depending on which interface method is called. a() reads the boolean "handled"
 * field of a JSON reply and passes it to a(boolean) on the host's own host. d() takes the method
 * name from call.f and dispatches to actions on a MainActivity host: permission status and
 * requests, settings screens, the items table through InboxDatabase, the "vita_inbox" preferences,
 * DigestScheduler, and dial, SMS, mail or app-launch intents. A null or unknown method goes to
 * result.b(), and an exception inside the try goes to result.a with code "inbox" and the exception
 * message.
 */
package app.inbox;

import digest.DigestScheduler;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.landevia.freeware.vita_inbox.InboxListener;
import com.landevia.freeware.vita_inbox.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Method-channel ↔ Java bridge; also unpacks key event replies.
 */
public final class InboxMethodHandler implements o0.l_2, o0.c_2 {
    /**
     * Its runtime type must fit the method used: a() casts it to InboxMethodHandler and d() to
     * MainActivity, so the wrong kind fails with ClassCastException.
     */
    public final Object host;

    public InboxMethodHandler(Object host) {
        this.host = host;
    }

    @Override
    public void a(Object reply) {
        // A null reply, or one whose "handled" field cannot be read as a boolean, leaves handled
        // false.
        boolean handled = false;
        if (reply != null) {
            try {
                JSONObject obj = (JSONObject) reply;
                handled = obj.getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((e0.v_2) ((InboxMethodHandler) this.host).host)
                .a(handled);
    }

    @Override
    public void d(K.Q_2 call, a0.l_2 result) {
        final MainActivity activity = (MainActivity) this.host;
        // The preferences and the database are fetched before the try block, so an exception there
        // is not reported through result.a.
        final SharedPreferences prefs = activity.getSharedPreferences("vita_inbox", Context.MODE_PRIVATE);
        final InboxDatabase database = InboxDatabase.lock.getInstance(activity);
        try {
            String method = call.f;
            // A null method name gets the same result.b() call as an unknown one.
            if (method == null) {
                result.b();
                return;
            }
            switch (method) {
                case "status":
                    // Before Android 13 posting notifications needs no runtime permission, so it
                    // is reported as allowed.
                    boolean posted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED;
                    result.c(MapsKt.mapOf(new Pair[]{
                            new Pair("listener", activity.isNotificationListenerEnabled()),
                            new Pair("notifications", posted)
                    }));
                    break;
                case "askNotifications":
                    // Only Android 13 and later ask for POST_NOTIFICATIONS at runtime.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Request code 1 is passed to requestPermissions, and result.c(true) runs
                        // at once, so the reply does not carry the user's answer.
                        activity.requestPermissions(
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                1);
                    }
                    result.c(true);
                    break;
                case "openListenerSettings":
                    activity.startActivity(new Intent(
                            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    result.c(true);
                    break;
                case "list":
                    // Prunes items older than keepDays, then returns the rest.
                    int keep = prefs.getInt(
                            "keepDays", 14);
                    // keep is promoted to long before multiplying, so large day counts do not
                    // overflow int. Example: the default 14 days gives 14 × 86,400,000 =
                    // 1,209,600,000 ms.
                    long retentionMs = keep * 86400000L;
                    // Rows older than the retention window are deleted before the read, so each
                    // list call also shrinks the table.
                    database.getWritableDatabase().execSQL(
                            "DELETE FROM items WHERE time < ?",
                            new Long[]{System.currentTimeMillis() - retentionMs});
                    // The cutoff is taken again after the delete, so it equals or slightly follows
                    // the delete's threshold.
                    long cutoff = System.currentTimeMillis() - retentionMs;
                    result.c(InboxDatabase.queryRecentItems(database, cutoff));
                    break;
                case "seenConvo":
                    // A missing "convo" argument throws from requireNonNull and reaches result.a
                    // without updating anything.
                    database.getWritableDatabase().execSQL(
                            "UPDATE items SET seen=1 WHERE convo=? AND seen=0",
                            new String[]{(String) Objects.requireNonNull(call.k("convo"))});
                    result.c(true);
                    break;
                case "seenAll":
                    database.getWritableDatabase().execSQL(
                            "UPDATE items SET seen=1 WHERE seen=0");
                    result.c(true);
                    break;
                case "deleteConvo":
                    database.getWritableDatabase().execSQL(
                            "DELETE FROM items WHERE convo=?",
                            new String[]{(String) Objects.requireNonNull(call.k("convo"))});
                    result.c(true);
                    break;
                case "deleteAll":
                    // Clearing the sqlite_sequence row for items restarts AUTOINCREMENT ids, and
                    // VACUUM shrinks the database file. The stored PendingIntents are also
                    // dropped, so later "open" calls fall back to launch intents.
                    SQLiteDatabase db = database.getWritableDatabase();
                    db.execSQL("DELETE FROM items");
                    db.execSQL("DELETE FROM sqlite_sequence WHERE name='items'");
                    db.execSQL("VACUUM");
                    InboxListener.pendingIntents.clear();
                    activity.getSystemService(NotificationManager.class)
                            .cancel(7101);
                    result.c(true);
                    break;
                case "getSettings":
                    // The stored set is returned as a list whose order follows the set, not the
                    // list last written.
                    Set<String> off = prefs.getStringSet(
                            "off", Collections.emptySet());
                    Objects.requireNonNull(off);
                    // These defaults (skipGroups false, no sources off, hours "12,18,21", 14 keep
                    // days, empty email) are reported until setSettings writes a value; "list"
                    // uses the same 14-day default.
                    result.c(MapsKt.mapOf(new Pair[]{
                            new Pair("skipGroups", prefs.getBoolean("skipGroups", false)),
                            new Pair("off", CollectionsKt.toList(off)),
                            new Pair("digestHours", prefs.getString(
                                    "digestHours", "12,18,21")),
                            new Pair("keepDays", prefs.getInt(
                                    "keepDays", 14)),
                            new Pair("email", prefs.getString("email", ""))
                    }));
                    break;
                case "setSettings":
                    // Only keys present in the call are written, and absent ones keep their old
                    // values. apply() updates memory at once, so schedule sees the new values.
                    SharedPreferences.Editor edit = prefs.edit();
                    // Each value is cast to its expected type. A wrong type throws
                    // ClassCastException before apply(), so none of this call's changes are saved
                    // and the error goes to result.a.
                    Boolean skipGroups = (Boolean) call.k("skipGroups");
                    if (skipGroups != null) {
                        edit.putBoolean("skipGroups", skipGroups);
                    }
                    List<String> offSources = (List<String>) call.k("off");
                    if (offSources != null) {
                        // The list becomes a set, so duplicate sources collapse to one.
                        edit.putStringSet("off", CollectionsKt.toSet(offSources));
                    }
                    String digestHours = (String) call.k("digestHours");
                    if (digestHours != null) {
                        edit.putString("digestHours", digestHours);
                    }
                    Integer keepDays = (Integer) call.k("keepDays");
                    if (keepDays != null) {
                        // keepDays is stored as given; the next "list" call turns it into a
                        // retention window in milliseconds.
                        edit.putInt("keepDays", keepDays);
                    }
                    String digestEmail = (String) call.k("email");
                    if (digestEmail != null) {
                        edit.putString("email", digestEmail);
                    }
                    edit.apply();
                    DigestScheduler.schedule(activity);
                    result.c(true);
                    break;
                case "appLabel":
                    // Any failure, including a missing "pkg" or an unknown package, passes null
                    // instead of a label.
                    String label = null;
                    try {
                        PackageManager pm = activity.getPackageManager();
                        label = pm.getApplicationLabel(pm.getApplicationInfo(
                                (String) Objects.requireNonNull(call.k("pkg")), 0)).toString();
                    } catch (Exception e) {
                        // The label stays null.
                    }
                    result.c(label);
                    break;
                case "dial":
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    Uri num = Uri.parse("tel:" + Objects.requireNonNull(call.k("number")));
                    activity.startActivity(new Intent(Intent.ACTION_DIAL, num));
                    result.c(true);
                    break;
                case "sms":
                    // The smsto: URI with ACTION_SENDTO opens a messaging app addressed to the
                    // number.
                    Uri sms = Uri.parse("smsto:" + Objects.requireNonNull(call.k("number")));
                    activity.startActivity(new Intent(Intent.ACTION_SENDTO, sms));
                    result.c(true);
                    break;
                case "email":
                    String to = (String) call.k("to");
                    // A missing "to" gives a bare mailto: URI, and a given address passes through
                    // Uri.encode; an absent subject or body puts null extras.
                    Uri mail = Uri.parse("mailto:" + Uri.encode(to != null ? to : ""));
                    Intent email = new Intent(Intent.ACTION_SENDTO, mail)
                            .putExtra(Intent.EXTRA_SUBJECT, (String) call.k("subject"))
                            .putExtra(Intent.EXTRA_TEXT, (String) call.k("body"));
                    // The chooser lets the user pick a mail app each time instead of going to a
                    // default handler.
                    activity.startActivity(Intent.createChooser(email, "메일 보내기"));
                    result.c(true);
                    break;
                case "testDigest":
                    DigestScheduler.sendDigest(activity, true);
                    result.c(true);
                    break;
                case "open":
                    // Both "convo" and "pkg" are required, even though "pkg" is only used when no
                    // PendingIntent is sent.
                    String convo = (String) call.k("convo");
                    Objects.requireNonNull(convo);
                    String packageName = (String) call.k("pkg");
                    Objects.requireNonNull(packageName);
                    PendingIntent stored = InboxListener.pendingIntents.get(convo);
                    boolean sent = false;
                    // A stored PendingIntent whose send throws, for example because it was
                    // cancelled, counts as not sent.
                    try {
                        if (stored != null) {
                            stored.send();
                            sent = true;
                        }
                    } catch (Exception e) {
                    }
                    if (!sent) {
                        // No usable PendingIntent: launch the source app instead.
                        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                        // When the package has no launch intent nothing is opened, but the reply
                        // is still true.
                        if (launch != null) {
                            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(launch);
                        }
                    }
                    // The conversation is marked seen however it was opened, even when nothing
                    // opened.
                    database.getWritableDatabase().execSQL(
                            "UPDATE items SET seen=1 WHERE convo=? AND seen=0",
                            new String[]{convo});
                    result.c(true);
                    break;
                default:
                    result.b();
                    break;
            }
        } catch (Exception ex) {
            result.a("inbox", ex.getMessage(), null);
        }
    }
}
