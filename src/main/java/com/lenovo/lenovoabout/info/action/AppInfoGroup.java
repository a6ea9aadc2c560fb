/*
 * Builds a group that describes one installed package as normal-level rows: its label, version
 * code and name, manifest meta-data, activities, requested permissions and receivers. Every lookup
 * goes through the PackageManager inside the constructor. If a lookup throws, the rows added so
 * far stay and the rest are skipped.
 */
package com.lenovo.lenovoabout.info.action;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.lenovoabout.info.item.InfoGroup;

import java.util.Set;

public class AppInfoGroup extends InfoGroup {
	Context context;
	PackageManager packageManager;

	public AppInfoGroup(Context context) {
		// Defaults to the calling app's own package.
		this(context, context.getPackageName());
	}

	public AppInfoGroup(Context context, String package_name) {
		super("本地应用程序", "应用程序相关信息");
		this.context = context;
		this.packageManager = context.getPackageManager();
		try {
			// The flags are distinct single bits, so adding them gives the same value as OR-ing
			// them.
			PackageInfo packageInfo = packageManager.getPackageInfo(package_name,
					PackageManager.GET_META_DATA
							+ PackageManager.GET_ACTIVITIES + PackageManager.GET_RECEIVERS + PackageManager
							.GET_PERMISSIONS);

			ApplicationInfo appInfo = packageManager.getApplicationInfo(package_name, PackageManager
					.GET_META_DATA);
			// Concatenating with "" turns the CharSequence label into a String.
			String name = appInfo.loadLabel(packageManager) + "";
			// Replaces the title passed to super with one built from the app label.
			this.title = name + "-应用信息";
			addNormalChildItem("Name", name);
			addNormalChildItem("VERSION_CODE", packageInfo.versionCode + "");
			addNormalChildItem("VERSION_NAME", packageInfo.versionName);

			// The bundle and each array are null when the package declares none of that kind, so
			// each block is guarded.
			if (appInfo.metaData != null) {
				Set<String> keys = appInfo.metaData.keySet();
				for (String key : keys) {
					Object value = appInfo.metaData.get(key);
					addNormalChildItem("metaData." + key, value + "");
				}
			}

			if (packageInfo.activities != null) {
				for (ActivityInfo info : packageInfo.activities) {
					addNormalChildItem(shortName(info.name), info.name);
				}
			}

			if (packageInfo.requestedPermissions != null) {
				for (String permission : packageInfo.requestedPermissions) {

					addNormalChildItem(shortName(permission), permission);
				}
			}

			if (packageInfo.receivers != null) {
				for (ActivityInfo resolveInfo : packageInfo.receivers) {
					addNormalChildItem(shortName(resolveInfo.name), resolveInfo.name);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the text after the last dot, so "a.b.MainActivity" gives "MainActivity". A name with
	 * no dot comes back whole, because lastIndexOf returns -1 and adding 1 gives 0.
	 */
	String shortName(String name) {
		return name.substring(name.lastIndexOf(".") + 1);
	}

}
