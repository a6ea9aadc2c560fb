/*
 * Builds a horizontal row of tabs, each inflated from pagertabstrip_item with a title and a
 * checkbox image, and keeps it in step with a paging view. setMaxPageCount fixes the tab width
 * from screen width and density, and addPagerStripView appends tabs. setCurrentItem highlights one
 * tab and centres it by scrolling, while setState and scroll move the strip during page swipes.
 * For the locales "ar" and "iw", positions are mirrored against mPageMax, so the page count must
 * be set first. Tab clicks pass the tab's logical position to the registered OnTabClickListener.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;

import java.util.Locale;

public class PagerTabStripEx extends LinearLayout {

    private int position = 0;
    // pager scroll state: 0 = idle, 2 = settling
    private int state = 0;
    private int mPagerTabStripExBg = R.drawable.widget_tabs_all_bg;
    private int mSetItemBg = R.drawable.widget_tabs_select_bg;

    private int selTextColor = R.color.category_title;
    private int noSelTextColor = R.color.clean_btn_color_pre;
    private int checkBoxVisible = View.VISIBLE;

    /**
     * Number of tabs. Mirrored positions in the "ar" and "iw" locales are computed as mPageMax - 1
     * - position, so this must be set through setMaxPageCount before items are added or addressed.
     */
    private int mPageMax = 0;
    private int mWidthPixelsPerPage;
    private int mWidthPixels;
    private float mDensity;
    
    private Locale mLocale;

    private OnTabClickListener mPagerTabStropExInterface;

    public interface OnTabClickListener {
        public void onTabClick(int position);
    }

    public PagerTabStripEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PagerTabStripEx(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mWidthPixels = getContext().getResources().getDisplayMetrics().widthPixels;
        mDensity = getContext().getResources().getDisplayMetrics().density;

        // Default width of 80 dp, used until setMaxPageCount replaces it.
        mWidthPixelsPerPage = (int) (80 * mDensity);
        setBackgroundResource(R.drawable.widget_tabs_all_bg);
        mLocale = getResources().getConfiguration().locale;
    }

    /**
     * Maps the logical position to a child index for the mirrored locales, then reads the Boolean
     * that setChecked stored in the checkbox tag. Returns false when the child or the tag is
     * missing.
     */
    public boolean isCheckAll(int position) {
        if (mLocale != null && 
        		(mLocale.getLanguage().equals("ar") || mLocale.getLanguage().equals("iw"))) {
        	position = mPageMax - 1 - position;
        }
        boolean ischeck = false;
        View v = getChildAt(position);
        if (v != null) {
            ImageView view = (ImageView) v.findViewById(R.id.checkbox);
            if (view.getTag() != null)
                ischeck = (Boolean) view.getTag();
        }
        return ischeck;

    }

    public void setChecked(int position, boolean ischeck) {
        if (mLocale != null && 
        		(mLocale.getLanguage().equals("ar") || mLocale.getLanguage().equals("iw"))) {
        	position = mPageMax - 1 - position;
        }
        View v = getChildAt(position);
        if (v != null) {
            ImageView view = (ImageView) v.findViewById(R.id.checkbox);
            setChecked(view, ischeck);
        }
    }

    /**
     * The tag holds the checked state so isCheckAll can read it back without comparing images.
     */
    private void setChecked(ImageView iv, boolean is) {
        iv.setImageResource(!is ? R.drawable.pagertabstrip_checkbox : R.drawable.pagertabstrip_checkbox_sel);
        iv.setTag(is);
    }

    public void updateScanEnd() {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View view = getChildAt(i);
            if (view != null)
                view.setClickable(true);
        }
    }

    public void setTextColor(int seltextcolor, int nosetextcolor) {
        selTextColor = seltextcolor;
        noSelTextColor = nosetextcolor;
    }

    public void setMaxPageCount(int page) {
        // Tabs share the screen width while each would be wider than 60 dp. With density 2 and
        // width 1080, 5 pages give 600 < 1080, so each tab is 216 px; 10 pages give 1200, so each
        // is fixed at 120 px and the strip scrolls. page must be positive, because 0 reaches the
        // division.
        if (((int) (mDensity * 60)) * page < mWidthPixels) {
            mWidthPixelsPerPage = mWidthPixels / page;
        } else {
            mWidthPixelsPerPage = (int) (mDensity * 60);
        }
        mPageMax = page;
    }

    public void setBackground(int pagertabstripexbg, int setItemBg) {
        mPagerTabStripExBg = pagertabstripexbg;
        mSetItemBg = setItemBg;
        setBackgroundResource(mPagerTabStripExBg);
    }

    /**
     * Called when the configuration changes, to recompute each item's
     * width.
     */
    public void disposeConfigurationChanged(Configuration newConfig) {
        mWidthPixels = getContext().getResources().getDisplayMetrics().widthPixels;
        mDensity = getContext().getResources().getDisplayMetrics().density;

        mWidthPixelsPerPage = (int) (80 * mDensity);
        // setMaxPageCount recomputes the width from the new metrics, each child is resized to it,
        // and setCurrentItem re-centres the selected tab.
        setMaxPageCount(mPageMax);
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View view = getChildAt(i);
            if (view != null) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = mWidthPixelsPerPage;
                view.setLayoutParams(params);
            }
        }
        setCurrentItem(position);
    }

    public void setCheckBoxVisibility(int isVisible) {
        checkBoxVisible = isVisible;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View view = getChildAt(i);
            if (view != null) {
                ImageView v = (ImageView) view.findViewById(R.id.checkbox);
                v.setVisibility(isVisible);
            }
        }
    }

    public void addPagerStripView(int res) {
        addPagerStripView(res, false);
    }

    /**
     * Inflates one tab, colours it as unselected and tags it with its logical position: the child
     * index, or mPageMax - 1 - index in the mirrored locales, so with 4 pages the first child
     * added gets position 3. The width is fixed at the current mWidthPixelsPerPage.
     */
    public void addPagerStripView(int res, boolean is) {
        View mView = View.inflate(getContext(), R.layout.pagertabstrip_item, null);
        TextView textView = (TextView) mView.findViewById(R.id.title);
        ImageView iv = (ImageView) mView.findViewById(R.id.checkbox);
        mView.setClickable(false);
        textView.setText(res);
        textView.setClickable(false);
        textView.setTextColor(getResources().getColor(noSelTextColor));
        iv.setVisibility(checkBoxVisible);
        iv.setClickable(false);
        setChecked(iv, is);
        mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPagerTabStropExInterface != null) {
                    // The tag is the logical position set below, not the child index.
                    int p = (Integer) v.getTag();
                    mPagerTabStropExInterface.onTabClick(p);
                }
            }
        });
        mView.setBackgroundResource(mPagerTabStripExBg);
        if (mLocale != null && 
        		(mLocale.getLanguage().equals("ar") || mLocale.getLanguage().equals("iw"))) {
        	mView.setTag(mPageMax - 1 - Integer.valueOf(getChildCount()));
        } else {
        	mView.setTag(Integer.valueOf(getChildCount()));
        }
        addView(mView, mWidthPixelsPerPage, LayoutParams.MATCH_PARENT);
    }

    public void setCurrentItem(int item) {
        Log.v("FileBrowser", "setCurrentItem(): " + item);
        int n = getChildCount();
        position = item;
        for (int i = 0; i < n; i++) {
            View view = getChildAt(i);
            TextView textView = (TextView) view.findViewById(R.id.title);
            int newPos = position;
            if (mLocale != null && 
            		(mLocale.getLanguage().equals("ar") || mLocale.getLanguage().equals("iw"))) {
            	// In the mirrored locales, item 0 highlights the last child.
            	newPos = mPageMax - 1 - item;
            }
            if (i != newPos) {
                view.setBackgroundResource(mPagerTabStripExBg);
                textView.setTextColor(getResources().getColor(noSelTextColor));
            } else {
                view.setBackgroundResource(mSetItemBg);
                textView.setTextColor(getResources().getColor(selTextColor));
            }
        }

        // Scrolls only while the pager is idle, and the formula centres the tab. Position 3 with
        // 216 px tabs on a 1080 px screen gives 3.5 * 216 - 540 = 216.
        if (state == 0) {
            scrollTo((int) ((position + 0.5) * mWidthPixelsPerPage - mWidthPixels / 2.0), 0);
        }
    }

    public void setState(int state) {
        Log.v("FileBrowser", "setState(): " + state);
        this.state = state;
    }

    public void scroll(int idx, float offset) {
        int scrollPos = 0;
        // Once settling reaches offset 0, idx becomes the committed position and the strip snaps
        // to centre it.
        if (offset == 0f && state == 2) {
            position = idx;
            scrollPos = (int) ((position + 0.5) * mWidthPixelsPerPage - mWidthPixels / 2.0);
            scrollTo(scrollPos, 0);
        } else {
            scrollPos = (int) ((position + 0.5) * mWidthPixelsPerPage - mWidthPixels / 2.0);
            // Otherwise the strip slides from the centred position. When idx differs from position
            // it moves by (offset - 1) tab widths, so offset 0.25 shifts it 0.75 widths left; when
            // they match it moves offset widths right.
            if (idx != position) {
                scrollPos += (int) ((offset - 1) * mWidthPixelsPerPage);
            } else {
                scrollPos += (int) (offset * mWidthPixelsPerPage);
            }
            scrollTo(scrollPos, 0);
        }

    }

    public void setOnTitleClickListener(OnTabClickListener u) {
        mPagerTabStropExInterface = u;
    }

}
