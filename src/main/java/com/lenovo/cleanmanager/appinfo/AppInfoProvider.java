package com.lenovo.cleanmanager.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Icons and labels of installed packages, looked up once through the package manager and kept.
 */
public class AppInfoProvider {
	private static AppInfoProvider instance;

	private final PackageManager packageManager;
	private final HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
	private final HashMap<String, CharSequence> labels = new HashMap<String, CharSequence>();

	private AppInfoProvider(Context context) {
		packageManager = context.getApplicationContext().getPackageManager();
	}

	public static synchronized AppInfoProvider getInstance(Context context) {
		if (instance == null) {
			instance = new AppInfoProvider(context);
		}
		return instance;
	}

	/**
	 * The app icon as a bitmap, or null when the package is not installed.
	 */
	public synchronized Bitmap getIcon(String pkg) {
		if (!icons.containsKey(pkg)) {
			Bitmap bitmap = null;
			try {
				Drawable d = packageManager.getApplicationIcon(pkg);
				if (d instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) d).getBitmap();
				} else {
					int w = Math.max(1, d.getIntrinsicWidth());
					int h = Math.max(1, d.getIntrinsicHeight());
					bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					d.setBounds(0, 0, w, h);
					d.draw(canvas);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
			icons.put(pkg, bitmap);
		}
		return icons.get(pkg);
	}

	/**
	 * The app label, or the package name when the package is not installed.
	 */
	public synchronized CharSequence getLabel(String pkg) {
		if (!labels.containsKey(pkg)) {
			CharSequence label = pkg;
			try {
				ApplicationInfo info = packageManager.getApplicationInfo(pkg, 0);
				label = packageManager.getApplicationLabel(info);
			} catch (PackageManager.NameNotFoundException e) {
			}
			labels.put(pkg, label);
		}
		return labels.get(pkg);
	}
}
