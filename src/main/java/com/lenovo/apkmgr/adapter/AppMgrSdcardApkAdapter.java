/*
 * Pager adapter whose page count comes from BrowsersHolder. For each position it asks that
 * position's browser for the page view, adds the view to the pager's container and uses the view
 * itself as the page key, which destroyItem removes again and isViewFromObject matches by
 * identity.
 */
package com.lenovo.apkmgr.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager over the APK pages of BrowsersHolder: 0 is "not installed", 1 is "installed".
 */
public class AppMgrSdcardApkAdapter extends PagerAdapter {
	private final BrowsersHolder pages;

	public AppMgrSdcardApkAdapter(ViewPager pager) {
		// The holder is built once from the pager's context and serves every page for the
		// adapter's lifetime.
		pages = new BrowsersHolder(pager.getContext());
	}

	@Override
	public int getCount() {
		return pages.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pages.getBrowser(position).getPageView(position, container);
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
