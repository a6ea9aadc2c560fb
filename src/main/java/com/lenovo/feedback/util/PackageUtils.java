/*
 * Thin helpers over PackageManager for looking up an app's package info and label, listing
 * installed packages, finding the installer of this app and telling whether a package is a system
 * app.
 */
package com.lenovo.feedback.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackageUtils {

    /**
     * Returns null instead of throwing when the package is not installed or the lookup fails, so
     * callers must check for null.
     */
    public static PackageInfo getPackageInfo(Context context,
            String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager(context).getPackageInfo(
                    packageName, 0);
        } catch (Exception e) {
            // 忽略出错错误
        }
        return packageInfo;

    }

    /**
     * Needs a non-null packageInfo, so pass the result of getPackageInfo only after its null
     * check.
     */
    public static String getAppLabel(Context context, PackageInfo packageInfo) {
        CharSequence labelCS = getPackageManager(context)
                .getApplicationLabel(packageInfo.applicationInfo);
        String label = labelCS.toString();
        return label;

    }

    public static List<PackageInfo> getInstalledPackages(Context context) {
        return getPackageManager(context).getInstalledPackages(0);
    }

    public static PackageManager getPackageManager(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm;
    }

    /**
     * The package that installed this app (its download source), or this app's own package when
     * no installer is recorded.
     */
    public static String getSourcePackage(Context context) {
        String installer = null;
        try {
            installer = getPackageManager(context).getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            // unknown installer
        }
        return installer != null ? installer : context.getPackageName();
    }

    /**
     * True when the FLAG_SYSTEM bit is set in the application flags.
     */
    public static boolean isSystemApp(PackageInfo packageInfo) {
        return (packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
    }

}
