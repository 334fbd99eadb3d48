/*
 * A Robolectric test that fakes two installed packages in the shadow package manager and checks
 * the maps returned by AppListLoader.invoke. install builds a PackageInfo with a version, two
 * requested permissions of which only the first is flagged granted, and an application flag word.
 * The test then gives only the user app a launcher activity and an installer source. With the
 * second constructor argument false only the user app comes back, and with true both apps do.
 */
package com.landevia.freeware.vita_inbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.apps.AppListHost;
import app.apps.AppListLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The installed-apps list, from packages installed through the package manager. */
@RunWith(RobolectricTestRunner.class)
public class AppListLoaderTest {
    static void install(ShadowPackageManager pm, String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.2";
        info.requestedPermissions = new String[]{"android.permission.CAMERA", "android.permission.READ_SMS"};
        // These flags pair index by index with requestedPermissions: CAMERA carries GRANTED and
        // READ_SMS carries 0, so the expected granted list is CAMERA alone.
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, 0};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The flag is 0 for the user app and FLAG_SYSTEM for the other, which is what the expected
        // "system" value and the filtering by the boolean argument follow from.
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        pm.installPackage(info);
    }

    @Test
    public void listsUserAppsAndSystemAppsOnlyWhenAsked() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        install(pm, "com.user.app", 0);
        install(pm, "com.system.app", ApplicationInfo.FLAG_SYSTEM);
        ComponentName main = new ComponentName("com.user.app", "com.user.app.Main");
        // The activity and its MAIN/LAUNCHER filter make the user app launchable, which is why
        // "launcher" is expected to be true.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // The installer package set here is the value expected back under "installer".
        pm.setInstallSourceInfo("com.user.app", "com.android.vending", "com.android.vending");

        List<Map<String, Object>> apps = (List<Map<String, Object>>) new AppListLoader(new AppListHost(ctx), false).invoke();
        assertEquals(1, apps.size());
        Map<String, Object> app = apps.get(0);
        assertEquals("com.user.app", app.get("package"));
        assertEquals("1.2", app.get("version"));
        assertEquals(true, app.get("launcher"));
        assertEquals(false, app.get("system"));
        assertEquals(List.of("android.permission.CAMERA"), app.get("granted"));
        assertEquals(List.of("android.permission.CAMERA", "android.permission.READ_SMS"), app.get("requested"));
        // No split APKs were set, so "splits" should come back as an empty list rather than null.
        assertEquals(List.of(), app.get("splits"));
        assertEquals("com.android.vending", app.get("installer"));

        List<Object> all = ((List<Map<String, Object>>) new AppListLoader(new AppListHost(ctx), true).invoke())
                .stream().map(a -> a.get("package")).collect(Collectors.toList());
        // The packages are sorted before comparing, so the assertion does not depend on the order
        // the loader returns.
        assertEquals(List.of("com.system.app", "com.user.app"), all.stream().sorted().collect(Collectors.toList()));
    }
}
