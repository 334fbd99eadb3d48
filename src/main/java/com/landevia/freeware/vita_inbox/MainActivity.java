/*
 * Activity that routes calls from the Dart UI to InboxMethodHandler and can report whether
 * InboxListener currently holds system notification-listener access.
 */
package com.landevia.freeware.vita_inbox;

import android.content.ComponentName;
import android.os.Bundle;
import android.provider.Settings;

import app.inbox.InboxMethodHandler;

import base.BaseActivity;

import java.util.Objects;

import kotlin.text.StringsKt;

public final class MainActivity extends BaseActivity {
    public static final int requestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Dart UI's method calls reach the app through this handler.
        setMethodCallHandler(new InboxMethodHandler(this));
    }

    public boolean isNotificationListenerEnabled() {
        // The setting is a colon-separated list of flattened component names; each is unflattened
        // and compared with this app's InboxListener. Any match returns true, and an absent
        // setting means false.
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (flat == null) {
            return false;
        }
        ComponentName mine = new ComponentName(this, InboxListener.class);
        for (String name : StringsKt.split(flat, new char[]{':'}, false, 0)) {
            if (Objects.equals(ComponentName.unflattenFromString(name), mine)) {
                return true;
            }
        }
        return false;
    }
}
