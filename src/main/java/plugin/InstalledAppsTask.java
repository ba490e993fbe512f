/*
 * Builds one map per installed package with its name, label, version, APK paths and size, system
 * flag, launcher flag, installer, install times, target SDK and requested and granted permissions.
 * The package list is read once, a set of packages with launcher activities is built from a
 * MAIN/LAUNCHER query, and then each package is filtered and described in the order
 * getInstalledPackages returned them. The host's own package, entries without applicationInfo, and
 * system apps unless includeSystemApps is true are left out.
 */
package plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InstalledAppsTask implements F0.a_2 {
    public final Plugin plugin;
    public final boolean includeSystemApps;

    public InstalledAppsTask(Plugin plugin, boolean z) {
        this.plugin = plugin;
        this.includeSystemApps = z;
    }

    @Override
    public final Object a() {

        Set packageStackTopLauncherApp;
        Plugin plugin = this.plugin;

        boolean z = this.includeSystemApps;

        Context context = plugin.appContext;
        // appContext must be set before a() runs; otherwise the call ends in G0.i_2.g and a throw.
        if (context == null) {
            G0.i_2.g("appContext");
            throw null;
        }

        PackageManager packageManager = context.getPackageManager();

        // API 33 and later use the PackageInfoFlags overload; both branches request the same flag
        // value.
        List<PackageInfo> installedPackages = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(4096L))
                : packageManager.getInstalledPackages(4096);


        G0.i_2.d(installedPackages, "getInstalledPackages(...)");
        Context context2 = plugin.appContext;
        if (context2 == null) {
            G0.i_2.g("appContext");
            throw null;
        }

        String packageName = context2.getPackageName();
        Intent intent = new Intent("android.intent.action.MAIN");
        Intent intentAddCategory = intent.addCategory("android.intent.category.LAUNCHER");
        G0.i_2.d(intentAddCategory, "addCategory(...)");

        try {
            Iterable iterableQueryIntentActivities;
            if (Build.VERSION.SDK_INT >= 33) {
                iterableQueryIntentActivities = packageManager.queryIntentActivities(intentAddCategory, a0.f_2.b());
            } else {
                iterableQueryIntentActivities = packageManager.queryIntentActivities(intentAddCategory, 0);
            }

            G0.i_2.b(iterableQueryIntentActivities);
            ArrayList arrayList = new ArrayList(w0.f_2.z(iterableQueryIntentActivities));

            for (Object obj2 : iterableQueryIntentActivities) {
                arrayList.add(((ResolveInfo) obj2).activityInfo.packageName);
            }


            // Held as a set, so a package with several launcher activities counts once and each
            // package's launcher flag is a single lookup.
            packageStackTopLauncherApp = w0.d_2.G(arrayList);
        } catch (Exception e) {

            // A failed launcher query doesn't abort the listing; the set falls back to w0.n_2.e
            // and launcher flags are read from that.
            packageStackTopLauncherApp = w0.n_2.e;
        }

        ArrayList arrayList2 = new ArrayList();
        for (PackageInfo packageInfo : installedPackages) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            Map map;
            if (applicationInfo != null) {

                boolean system =
                        (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                // System apps pass only when includeSystemApps is true; non-system apps always
                // pass.
                if (z || !system) {

                    // The host app itself is never listed.
                    if (!G0.i_2.a(packageInfo.packageName, packageName)) {
                        String field = null;

                        List listAsList;
                        // With no requested permissions, requested becomes w0.l_2.e and granted
                        // stays an empty list.
                        if (packageInfo.requestedPermissions != null) {
                            listAsList = w0.c_2.D(packageInfo.requestedPermissions);
                        } else {
                            listAsList = w0.l_2.e;
                        }
                        ArrayList fieldList = new ArrayList();
                        String[] strArr = packageInfo.requestedPermissions;
                        if (strArr != null) {
                            int i = 0;
                            for (String str : strArr) {
                                int i2 = i + 1;
                                // The flags array is read at the same index as
                                // requestedPermissions; a missing array or an index past its end
                                // counts as flags 0, so that permission is not listed as granted.
                                // For example, requested [A, B] with flags [2] gives granted [A].
                                int[] iArr = packageInfo.requestedPermissionsFlags;
                                Integer num2 = iArr != null
                                        ? ((i >= 0 && i < iArr.length) ? Integer.valueOf(iArr[i]) : null) : null;
                                // Bit 2 marks a granted permission.
                                if (((num2 != null ? num2.intValue() : 0) & 2) != 0) {
                                    G0.i_2.b(str);
                                    fieldList.add(str);
                                }
                                i = i2;
                            }
                        }

                        try {
                            // API 30 and later read the installer from getInstallSourceInfo,
                            // earlier releases from getInstallerPackageName; any exception leaves
                            // installer null and the package is still listed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                field = packageManager.getInstallSourceInfo(packageInfo.packageName).getInstallingPackageName();
                            } else {
                                field = packageManager.getInstallerPackageName(packageInfo.packageName);
                            }
                        } catch (Exception e) {
                        }

                        // version falls back to "" when versionName is null and splits to w0.l_2.e
                        // when there are no split APKs; apkSize is File.length of sourceDir, which
                        // is 0 when that file does not exist.
                        map = w0.o_2.z(new v0.b_2[]{
                                new v0.b_2("package", packageInfo.packageName),
                                new v0.b_2("label", packageManager.getApplicationLabel(applicationInfo).toString()),
                                new v0.b_2("version", packageInfo.versionName != null ? packageInfo.versionName : ""),
                                new v0.b_2("apk", applicationInfo.sourceDir),
                                new v0.b_2("splits", applicationInfo.splitSourceDirs != null ? w0.c_2.D(applicationInfo.splitSourceDirs) : w0.l_2.e),
                                new v0.b_2("apkSize", Long.valueOf(new File(applicationInfo.sourceDir).length())),
                                new v0.b_2("system", Boolean.valueOf(system)),
                                new v0.b_2("launcher", Boolean.valueOf(packageStackTopLauncherApp.contains(packageInfo.packageName))),
                                new v0.b_2("installer", field),
                                new v0.b_2("firstInstall", Long.valueOf(packageInfo.firstInstallTime)),
                                new v0.b_2("lastUpdate", Long.valueOf(packageInfo.lastUpdateTime)),
                                new v0.b_2("targetSdk", Integer.valueOf(applicationInfo.targetSdkVersion)),
                                new v0.b_2("requested", listAsList),
                                new v0.b_2("granted", fieldList)
                        });
                    } else {

                        map = null;
                    }
                } else {

                    map = null;
                }
            } else {

                map = null;
            }

            // Excluded packages arrive here as null and are dropped, so the result keeps the order
            // of installedPackages minus the skipped ones.
            if (map != null) {
                arrayList2.add(map);
            }
        }


        return arrayList2;
    }
}
