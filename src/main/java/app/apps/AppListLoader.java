/*
 * Builds, on each invoke() call, a list with one map per installed package, read from the
 * PackageManager with permissions included. A single launcher-intent query runs first, so each
 * package's map can report a launcher activity through a set lookup. Packages without
 * ApplicationInfo are dropped, along with the cases the class comment names. Each remaining
 * package gets a fixed-key map of permissions, installer, APK paths and size, install times and
 * target SDK. The return type is Object to fit Function0, but the value returned is always a List
 * of these maps.
 */
package app.apps;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import compat.QueryFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

/**
 * Lists the installed packages with their install details and granted
 * permissions. System packages are included only when asked for; the app's
 * own package is always left out.
 */
public final class AppListLoader implements Function0<Object> {

    /**
     * Supplies appContext, which gives both the PackageManager and the package name used to keep
     * this app out of the list.
     */
    public final AppListHost host;
    /**
     * When false, packages with FLAG_SYSTEM are skipped; when true they are kept and their map's
     * "system" key is true.
     */
    public final boolean includeSystem;

    public AppListLoader(AppListHost host, boolean includeSystem) {
        this.host = host;
        this.includeSystem = includeSystem;
    }

    @Override
    public Object invoke() {
        PackageManager pm = host.appContext.getPackageManager();
        // Android 13 (TIRAMISU) and later use the PackageInfoFlags overload, earlier versions the
        // int-flags one; both ask for GET_PERMISSIONS so requestedPermissions and
        // requestedPermissionsFlags are filled.
        Iterable<PackageInfo> packages = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS))
                : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        String ownPkg = host.appContext.getPackageName();

        // Packages that have a launcher activity. If the query fails the set
        // stays empty and every app is reported as non-launchable.
        Set<String> launcherPackages;
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            Iterable<ResolveInfo> hits = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? pm.queryIntentActivities(launcher, QueryFlags.matchAll())
                    : pm.queryIntentActivities(launcher, 0);
            // A package with several launcher activities is added once per activity; toSet below
            // collapses the repeats.
            List<String> pkgs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(hits, 10));
            for (ResolveInfo r : hits) {
                pkgs.add(r.activityInfo.packageName);
            }
            launcherPackages = CollectionsKt.toSet(pkgs);
        } catch (Exception ignored) {
            launcherPackages = Collections.emptySet();
        }

        List<Object> result = new ArrayList<>();
        for (PackageInfo pkg : packages) {
            final Map<String, Object> entry;
            ApplicationInfo ai = pkg.applicationInfo;
            // These checks run before the own-package test, so a null ApplicationInfo never
            // reaches the branch that dereferences it.
            if (ai == null || ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && !includeSystem)) {
                entry = null;
            } else if (Objects.equals(pkg.packageName, ownPkg)) {
                // Skip our own package.
                entry = null;
            } else {
                // requestedPermissions and requestedPermissionsFlags are
                // parallel arrays; granted permissions carry
                // REQUESTED_PERMISSION_GRANTED in their flags.
                String[] perms = pkg.requestedPermissions;
                List<String> granted = new ArrayList<>();
                if (perms != null) {
                    for (int i = 0; i < perms.length; i++) {
                        // A missing flags array, or one shorter than perms, leaves flags at 0, so
                        // that permission counts as not granted. Example: perms [A, B] with flags
                        // [GRANTED, 0] gives granted [A].
                        int flags = 0;
                        if (pkg.requestedPermissionsFlags != null) {
                            Integer f = i >= 0 && i < pkg.requestedPermissionsFlags.length
                                    ? pkg.requestedPermissionsFlags[i]
                                    : null;
                            flags = f != null ? f : 0;
                        }
                        if ((flags & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                            granted.add(Objects.requireNonNull(perms[i]));
                        }
                    }
                }

                // From Android 11 (R) the installer comes from InstallSourceInfo, before that from
                // getInstallerPackageName; any exception, such as an unknown package, leaves
                // installSource null and the map carries that null.
                String installSource = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        InstallSourceInfo info = pm.getInstallSourceInfo(pkg.packageName);
                        installSource = info.getInstallingPackageName();
                    } else {
                        //noinspection deprecation
                        installSource = pm.getInstallerPackageName(pkg.packageName);
                    }
                } catch (Exception ignored) {
                    // The installer stays null.
                }

                // The keys are fixed: "version" becomes "" when versionName is null, and "splits"
                // and "requested" become empty lists rather than null. apkSize uses File.length,
                // which gives 0 when the file does not exist or cannot be read.
                entry = MapsKt.mapOf(new Pair[]{
                        new Pair("package", pkg.packageName),
                        new Pair("label", pm.getApplicationLabel(ai).toString()),
                        new Pair("version", pkg.versionName != null ? pkg.versionName : ""),
                        new Pair("apk", ai.sourceDir),
                        new Pair("splits", ai.splitSourceDirs != null ? ArraysKt.asList(ai.splitSourceDirs) : Collections.emptyList()),
                        new Pair("apkSize", new File(ai.sourceDir).length()),
                        new Pair("system", (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0),
                        new Pair("launcher", launcherPackages.contains(pkg.packageName)),
                        new Pair("installer", installSource),
                        new Pair("firstInstall", pkg.firstInstallTime),
                        new Pair("lastUpdate", pkg.lastUpdateTime),
                        new Pair("targetSdk", ai.targetSdkVersion),
                        new Pair("requested", pkg.requestedPermissions != null
                                ? ArraysKt.asList(pkg.requestedPermissions)
                                : Collections.emptyList()),
                        new Pair("granted", granted)
                });
            }
            // Skipped packages leave entry null, so only built maps reach the result.
            if (entry != null) result.add(entry);
        }
        return result;
    }
}
