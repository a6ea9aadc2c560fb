/*
 * Recycles the bitmaps behind the icons of a FileItem list on a minimum-priority background
 * thread, then drops its reference to the list. Each icon must be a BitmapDrawable or null, or the
 * cast throws.
 */
package com.lenovo.common.util;

import android.graphics.drawable.BitmapDrawable;

import java.util.List;

public class IconRecycleThread extends Thread {
	private List<FileItem> items;
	private boolean cancelled = false;
	
	public IconRecycleThread(List<FileItem> list) {
		items = list;
		setPriority(MIN_PRIORITY);
	}
	
	@Override
	public void run() {
		super.run();
		if (items != null) {
			int fileListSize = items.size();
			for (int i = 0; i < fileListSize && !cancelled; i++) {
				BitmapDrawable d = (BitmapDrawable) items.get(i).getIcon();
				StorageUtils.recycleBitmap(d);
			}
			items = null;
		}
	}

	@Override
	public void start() {
		super.start();
	}
}
