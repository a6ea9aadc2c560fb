/*
 * Feeds a ViewPager with the pages of a TabPages built from the pager's context. Each position
 * asks its page for a view, which is added to the container when created and removed when
 * destroyed.
 */
package com.lenovo.cleanmanager.media;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager over the media pages of TabPages: 0 is audio, 1 is video.
 */
public class FileBrowserPagerAdapter extends PagerAdapter {
	private final TabPages pages;

	public FileBrowserPagerAdapter(ViewPager pager) {
		pages = new TabPages(pager.getContext());
	}

	@Override
	public int getCount() {
		return pages.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The position is used twice: once to pick the page and once for the page to build its
		// view. The returned view is also the key object that isViewFromObject compares.
		View view = pages.getPage(position).getPageView(position, container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
