/*
 * Wraps MATCH_ALL in the ResolveInfoFlags object that the newer queryIntentActivities overload
 * takes.
 */
package compat;

import android.content.pm.PackageManager;

/** The flags that Android 13 and later take for queryIntentActivities. */
public final class QueryFlags {
    public static PackageManager.ResolveInfoFlags matchAll() {
        return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL);
    }
}
