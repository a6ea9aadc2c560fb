/*
 * Loads one package's manifest details through PackageManager and caches its activity names,
 * requested permissions and receiver names in sets for fast lookups. scan must run first, because
 * the has* queries and getMetaDataString read only what the last scan stored. On a later scan, a
 * set is cleared and refilled only when the new package reports that list; otherwise the earlier
 * contents stay.
 */
package com.lenovo.lenovoabout.system;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;

public class PackageScanner {

    PackageManager packageManager;
    /**
     * Info from the last successful scan; getMetaDataString reads its application metadata.
     */
    PackageInfo packageInfo;
    
    HashSet<String> activityNames = new HashSet<String>();
    HashSet<String> permissionNames = new HashSet<String>();
    HashSet<String> receiverNames = new HashSet<String>();
    
    public PackageScanner(Context context) {
        this.packageManager = context.getPackageManager();
    }
    
    public void scan(String packageName) {
        try {
            // GET_META_DATA is needed for applicationInfo.metaData to be filled in, and
            // getMetaDataString depends on it.
            packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS 
                    | PackageManager.GET_META_DATA | PackageManager.GET_RECEIVERS);
            // These arrays are null when the package declares nothing of that kind, so the
            // clear-and-refill runs only when the array exists.
            if ( packageInfo.activities != null ) {
                activityNames.clear();
                for ( ActivityInfo info : packageInfo.activities ) {
                    activityNames.add(info.name);
                }
            }
            if ( packageInfo.requestedPermissions != null ) {
                permissionNames.clear();
                for ( String permissions : packageInfo.requestedPermissions ) {
                    permissionNames.add(permissions);
                }
            }
            if ( packageInfo.receivers != null ) {
                receiverNames.clear();
                for ( ActivityInfo info : packageInfo.receivers ) {
                    receiverNames.add(info.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Matches the fully qualified class name as stored in ActivityInfo.name.
     */
    public boolean hasActivity(String activityName) {
        return activityNames.contains(activityName);
    }
    
    /**
     * Looks up a class name in the receiver set from the last scan.
     */
    public boolean hasReceiver(String activityName) {
        return receiverNames.contains(activityName);
    }
    
    public boolean hasPermission(String permissionName) {
        return permissionNames.contains(permissionName);
    }
    
    /**
     * Requires a successful scan first. Bundle.getString returns null when the key is absent or
     * its value is not a string.
     */
    public String getMetaDataString(String key) {
        return packageInfo.applicationInfo.metaData.getString(key);
    }
}
