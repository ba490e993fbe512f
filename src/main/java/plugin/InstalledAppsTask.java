/*
 * Builds one map per installed package with its name, label, version, APK paths and size, system
 * flag, launcher flag, installer, install times, target SDK and requested and granted permissions.
 * The package list is read once, a set of packages with launcher activities is built from a
 * MAIN/LAUNCHER query, and then each package is filtered and described in the order
 * getInstalledPackages returned them. The host's own package, entries without applicationInfo, and
 * system apps unless includeSystemApps is true are left out.
 */
package plugin;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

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

public final class InstalledAppsTask implements Function0 {
    public final Plugin plugin;
    public final boolean includeSystemApps;

    public InstalledAppsTask(Plugin plugin, boolean z) {
        this.plugin = plugin;
        this.includeSystemApps = z;
    }

    @Override
    public final Object invoke() {

        Set packageStackTopLauncherApp;
        Plugin plugin = this.plugin;

        boolean z = this.includeSystemApps;

        Context context = plugin.appContext;
        // appContext must be set before invoke() runs; otherwise the call ends in a throw.
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appContext");
            throw null;
        }

        PackageManager packageManager = context.getPackageManager();

        // API 33 and later use the PackageInfoFlags overload; both branches request the same flag
        // value.
        List<PackageInfo> installedPackages = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS))
                : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);


        Intrinsics.checkNotNullExpressionValue(installedPackages, "getInstalledPackages(...)");
        Context context2 = plugin.appContext;
        if (context2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appContext");
            throw null;
        }

        String packageName = context2.getPackageName();
        Intent intent = new Intent("android.intent.action.MAIN");
        Intent intentAddCategory = intent.addCategory("android.intent.category.LAUNCHER");
        Intrinsics.checkNotNullExpressionValue(intentAddCategory, "addCategory(...)");

        try {
            Iterable iterableQueryIntentActivities;
            if (Build.VERSION.SDK_INT >= 33) {
                iterableQueryIntentActivities = packageManager.queryIntentActivities(intentAddCategory, PackageManager.ResolveInfoFlags.of(0L));
            } else {
                iterableQueryIntentActivities = packageManager.queryIntentActivities(intentAddCategory, 0);
            }

            Intrinsics.checkNotNull(iterableQueryIntentActivities);
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterableQueryIntentActivities, 10));

            for (Object obj2 : iterableQueryIntentActivities) {
                arrayList.add(((ResolveInfo) obj2).activityInfo.packageName);
            }


            // Held as a set, so a package with several launcher activities counts once and each
            // package's launcher flag is a single lookup.
            packageStackTopLauncherApp = CollectionsKt.toSet(arrayList);
        } catch (Exception e) {

            // A failed launcher query doesn't abort the listing; the set falls back to SetsKt.emptySet()
            // and launcher flags are read from that.
            packageStackTopLauncherApp = SetsKt.emptySet();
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
                    if (!Intrinsics.areEqual(packageInfo.packageName, packageName)) {
                        String field = null;

                        List listAsList;
                        // With no requested permissions, requested becomes CollectionsKt.emptyList() and granted
                        // stays an empty list.
                        if (packageInfo.requestedPermissions != null) {
                            listAsList = ArraysKt.toList(packageInfo.requestedPermissions);
                        } else {
                            listAsList = CollectionsKt.emptyList();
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
                                    Intrinsics.checkNotNull(str);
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

                        // version falls back to "" when versionName is null and splits to CollectionsKt.emptyList()
                        // when there are no split APKs; apkSize is File.length of sourceDir, which
                        // is 0 when that file does not exist.
                        map = MapsKt.mapOf(new Pair[]{
                                new Pair("package", packageInfo.packageName),
                                new Pair("label", packageManager.getApplicationLabel(applicationInfo).toString()),
                                new Pair("version", packageInfo.versionName != null ? packageInfo.versionName : ""),
                                new Pair("apk", applicationInfo.sourceDir),
                                new Pair("splits", applicationInfo.splitSourceDirs != null ? ArraysKt.toList(applicationInfo.splitSourceDirs) : CollectionsKt.emptyList()),
                                new Pair("apkSize", Long.valueOf(new File(applicationInfo.sourceDir).length())),
                                new Pair("system", Boolean.valueOf(system)),
                                new Pair("launcher", Boolean.valueOf(packageStackTopLauncherApp.contains(packageInfo.packageName))),
                                new Pair("installer", field),
                                new Pair("firstInstall", Long.valueOf(packageInfo.firstInstallTime)),
                                new Pair("lastUpdate", Long.valueOf(packageInfo.lastUpdateTime)),
                                new Pair("targetSdk", Integer.valueOf(applicationInfo.targetSdkVersion)),
                                new Pair("requested", listAsList),
                                new Pair("granted", fieldList)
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
