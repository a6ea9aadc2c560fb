/*
 * Collects error rows for manifest entries that a package lacks. The constructor scans the target
 * package once with PackageScanner. Each check method then queries that scan and adds an ERROR
 * item, titled with the name's last dot segment, only when the entry is missing. A group where
 * every check passes stays empty and reports NORMAL.
 */
package com.lenovo.lenovoabout.info.action;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.lenovoabout.info.item.InfoGroup;
import com.lenovo.lenovoabout.info.item.InfoItem;
import com.lenovo.lenovoabout.info.item.TextInfoItem;
import com.lenovo.lenovoabout.system.PackageScanner;

public class ManifestCheckGroup extends InfoGroup {
	PackageScanner mAndroidManifestChecker;

	public ManifestCheckGroup(String title, String summary, Context context, String targetPackageName) {
		super(title, summary);
		mAndroidManifestChecker = new PackageScanner(context);
		mAndroidManifestChecker.scan(targetPackageName);
	}

	public void checkActivity(String name) {
		if (!mAndroidManifestChecker.hasActivity(name)) {
			add(new TextInfoItem(lastFragment(name), name, InfoItem.Level.ERROR));
		}
	}

	public void checkReceiver(String name) {
		if (!mAndroidManifestChecker.hasReceiver(name)) {
			add(new TextInfoItem(lastFragment(name), name, InfoItem.Level.ERROR));
		}
	}

	public void checkPermission(String name) {
		if (!mAndroidManifestChecker.hasPermission(name)) {
			add(new TextInfoItem(lastFragment(name), name, InfoItem.Level.ERROR));
		}
	}

	/**
	 * A meta entry fails when its string value is null or empty.
	 */
	public void checkMeta(String name) {
		if (TextUtils.isEmpty(mAndroidManifestChecker.getMetaDataString(name))) {
			add(new TextInfoItem(lastFragment(name), name, InfoItem.Level.ERROR));
		}
	}

	/**
	 * Same last-segment rule as shortName in AppInfoGroup, so "x.y.Z" gives "Z".
	 */
	String lastFragment(String name) {
		return name.substring(name.lastIndexOf(".") + 1);
	}
}
