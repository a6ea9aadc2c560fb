/*
 * Keeps one factory per media tab, with audio at index 0 and video at index 1, each building its
 * page from the shared context. getPage returns that factory's item, or null when the position is
 * out of range; with two pages, getPage(2) returns null.
 */
package com.lenovo.cleanmanager.media;

import android.content.Context;

import com.lenovo.cleanmanager.ui.ItemFactory;

import java.util.ArrayList;

public final class TabPages {

	private Context context = null;
	private ArrayList<ItemFactory<? extends MediaPageSource>> pages = new ArrayList<ItemFactory<? extends MediaPageSource>>();
	
	public TabPages(Context context) {
		this.context = context;
		pages.add(0, new ItemFactory<AudioPage>() {
			@Override
			protected AudioPage createItem() {
				return createPage();
			}
			protected AudioPage createPage() {
				return new AudioPage(TabPages.this.context);
			}
		});
		pages.add(1, new ItemFactory<VideoCleanPage>() {
			@Override
			protected VideoCleanPage createItem() {
				return createPage();
			}
			protected VideoCleanPage createPage() {
				return new VideoCleanPage(TabPages.this.context);
			}
		});
		// Only two factories are ever added, so the backing array is trimmed to that size.
		pages.trimToSize();
	}

	public int getCount() {
		return pages.size();
	}

	public MediaPageSource getPage(int position) {
		return (position < 0 || position >= pages.size()) ? null : pages.get(position).getItem();
	}

}
