/*
 * Tells whether a package is installed by asking PackageManager for its info.
 */
package com.lenovo.lenovoabout.system;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {

    PackageManager packageManager;
    
    public PackageChecker(Context context) {
        this.packageManager = context.getPackageManager();
    }
    
    public boolean isPackageInstalled(String packageName) {
        boolean res = false;
        try {
            // Flags 0 requests only basic info. Success alone proves the package exists, and
            // NameNotFoundException leaves res false.
            packageManager.getPackageInfo(packageName, 0);
            res = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return res;
    }
}
