/*
 * Draws a row of equal-width text tabs with a sliding bar under the selected one, tied to a
 * ViewPager. setTitles or setTitleResources must run before the first layout, because onLayout
 * then calls initTabs once, and initTabs divides the measured width by the title count to size the
 * tabs and the bar. selectTab slides the bar and recolors the labels. A tab click changes the
 * pager page and recolors the labels, but onClick itself does not move the bar.
 */
package com.galdevio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.cleanmanager.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class CustomTabPage extends RelativeLayout implements View.OnClickListener {
	private String[] titles;
	private TextView tabView;
	/**
	 * tabWidth is 8/10 of one slot and tabSpacing is 1/10, both by integer division; with a width
	 * of 1080 and 3 titles, a slot is 360, tabWidth is 288 and tabSpacing is 36.
	 */
	public int viewWidth, tabWidth, tabSpacing;
	private int titleCount, currentPosition, previousPosition;
	private LinearLayout.LayoutParams tabParams;
	private RelativeLayout.LayoutParams indicatorParams;
	private ViewPager viewPager;
	private ImageView indicator;
	/**
	 * Set on the first layout so that initTabs builds the views only once; selectTab does nothing
	 * until then.
	 */
	private boolean laidOut;
	private List<TextView> tabViews;
	private LinearLayout tabContainer;

	public void setTitleResources(int[] itemNames, ViewPager vp) {
		String tempNames[] = new String[itemNames.length];
		for (int i = 0; i < itemNames.length; i++) {
			tempNames[i] = getContext().getString(itemNames[i]);
		}
		setTitles(tempNames, vp);
	}

	public void setTitles(String[] itemNames, ViewPager vp) {
		titles = itemNames;
		viewPager = vp;
		titleCount = itemNames.length;
	}

	public void initTabs() {
		tabWidth = viewWidth / titleCount / 10 * 8;
		tabSpacing = viewWidth / titleCount / 10;

		tabViews = new ArrayList<TextView>();

		tabContainer = new LinearLayout(getContext());
		tabContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabContainer.setWeightSum(titleCount);
		addView(tabContainer, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		tabParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tabParams.weight = 1;

		if (titles != null) {
			for (String name : titles) {
				tabView = new TextView(getContext());
				tabView.setText(name);
				tabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				tabView.setTextColor(Color.WHITE);
				tabView.setGravity(Gravity.CENTER);
				tabContainer.addView(tabView, tabParams);

				tabView.setClickable(true);
				tabView.setOnClickListener(this);

				tabViews.add(tabView);
			}
		}

		// Bar height: 4 dp converted to pixels for this screen's density.
		int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		Log.i("TabPage", "w =" + w);
		indicator = new ImageView(getContext());
		indicator.setBackgroundResource(ResourceHelper.getResourceId(getContext(), "drawable", "tab_select"));
		indicatorParams = new RelativeLayout.LayoutParams(tabWidth, w);
		indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		indicatorParams.leftMargin = tabSpacing;
		addView(indicator, indicatorParams);

		setBackgroundResource(ResourceHelper.getResourceId(getContext(), "drawable", "tab_normal"));

		if (viewPager != null) {
			if (viewPager.getCurrentItem() != 0) {
				// Puts the bar under the pager's current page: slot p starts at tabSpacing + p ×
				// (2 × tabSpacing + tabWidth), so page 2 gives 36 + 720 = 756.
				indicatorParams.leftMargin = tabSpacing + viewPager.getCurrentItem() * (tabSpacing * 2 + tabWidth);
			}

			highlightTab(viewPager.getCurrentItem());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		viewWidth = getWidth();
		if (!laidOut) {
			laidOut = true;
			initTabs();
		}
	}

	public void selectTab(int position) {
		if (laidOut) {
			// Resets the margin to the first slot, because the animation's offsets are measured
			// from there.
			if (tabSpacing != indicatorParams.leftMargin) {
				indicatorParams.leftMargin = tabSpacing;
				updateViewLayout(indicator, indicatorParams);
			}
			previousPosition = currentPosition;
			currentPosition = position;
			animateIndicator(currentPosition, previousPosition);
			highlightTab(currentPosition);
		}
	}

	private void animateIndicator(int newPosition, int oldPosition) {
		// Both branches give toX = newPosition × slot; with a slot of 360 and spacing of 36, going
		// from 0 to 2 animates 36→720 and going from 2 to 0 animates 756→0.
		int fromX = tabSpacing + (tabSpacing * 2 + tabWidth) * oldPosition;
		int toX;
		if (newPosition > oldPosition) {
			toX = newPosition * (tabSpacing * 2 + tabWidth);
		} else {
			toX = fromX - tabSpacing - (oldPosition - newPosition) * (tabSpacing * 2 + tabWidth);
		}
		Animation animation = new TranslateAnimation(fromX, toX, 0, 0);
		// Keeps the bar at its end offset after the 200 ms run; without this the bar would jump
		// back to its margin.
		animation.setFillAfter(true);
		animation.setDuration(200);
		indicator.startAnimation(animation);
	}

	@Override
	public void onClick(View v) {
		// indexOf gives the clicked label's position, which is also its pager page.
		viewPager.setCurrentItem(tabViews.indexOf(v));
		highlightTab(viewPager.getCurrentItem());
	}

	/**
	 * Greys every label, then makes the selected one white; selected must be a valid tab index.
	 */
	private void highlightTab(int selected) {
		for (TextView tv : tabViews) {
			tv.setTextColor(0xff7e7e7e);
		}
		tabViews.get(selected).setTextColor(Color.WHITE);
	}

	public CustomTabPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
