/*
 * A test helper that plays the method-channel caller. call hands a method name and arguments to
 * MainActivity.invokeMethod together with a fresh Channel, then returns that Channel. Its three
 * callbacks fill value, error or notImplemented, so a test reads the field that matches the
 * outcome it expects. reset and store prepare the shared database and stored intents between
 * tests.
 */
package com.landevia.freeware.vita_inbox;

import android.content.ContentValues;
import android.content.Context;

import app.inbox.InboxDatabase;

import java.util.Map;

/** The Dart UI's side of the method channel in tests: sends a call and keeps the answer. */
final class Channel implements a0.l_2 {
    Object value;
    String error;
    boolean notImplemented;

    static Channel call(MainActivity activity, String method, Map<String, ?> args) {
        Channel reply = new Channel();
        activity.invokeMethod(new K.Q_2(method, args), reply);
        return reply;
    }

    /** A fresh process: no database kept from an earlier test, no stored contentIntents. */
    static void reset() {
        // The database is closed first, then cleared, so the next InboxDatabase.lock.getInstance
        // builds a new one for the next test.
        if (InboxDatabase.instance != null) InboxDatabase.instance.close();
        InboxDatabase.instance = null;
        InboxListener.pendingIntents.clear();
    }

    /**
     * Inserts a row straight into items, bypassing capture. convo is prefixed with "sms|", so
     * tests refer to these rows by keys such as "sms|a".
     */
    static void store(Context ctx, String convo, long time, int seen) {
        ContentValues v = new ContentValues();
        v.put("pkg", "com.android.mms");
        v.put("source", "sms");
        v.put("convo", "sms|" + convo);
        v.put("title", convo);
        v.put("text", "hi " + convo + time);
        v.put("time", time);
        v.put("seen", seen);
        InboxDatabase.lock.getInstance(ctx).getWritableDatabase().insert("items", null, v);
    }

    @Override
    public void c(Object result) {
        value = result;
    }

    @Override
    public void a(String code, String message, Object details) {
        // Only the code is kept, because tests assert on it, for example "inbox".
        error = code;
    }

    @Override
    public void b() {
        notImplemented = true;
    }
}
