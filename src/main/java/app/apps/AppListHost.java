/*
 * Keeps only the application-level context of whatever context it is given, taken once at
 * construction.
 */
package app.apps;

import android.content.Context;

/** Holds the application context that AppListLoader reads. */
public final class AppListHost {
    public final Context appContext;

    public AppListHost(Context context) {
        appContext = context.getApplicationContext();
    }
}
