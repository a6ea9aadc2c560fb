/*
 * Base list row view. It inflates a layout supplied by the subclass, binds the title, summary and
 * arrow views by id, and applies title, summary and visibility from XML attributes. Subclasses
 * supply the layout and the row height, and the constructor calls both before the subclass
 * constructor body runs, so they must not rely on subclass fields. It also sets a themed selector
 * background and keeps a normal and a checked text color for setChecked.
 */
package com.lenovo.lenovoabout.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.AboutResources;

public abstract class ListItemView extends LinearLayout {

    protected TextView   tvTitle;
    protected TextView   tvSummary;
    protected ImageView  ivArrow;
    /**
     * Fixed highlight color parsed once in the constructor.
     */
    protected int mCheckedColor;
    /**
     * Theme's list text color, restored when a row is unchecked.
     */
    protected ColorStateList mNormalColor;

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                AboutResources.Styleable.ListItemView);
        // attribute indices: 0 title, 1 summary, 2 show arrow, 3 show summary
        boolean isShowArrow   = ta.getBoolean(2, true);
        // Both flags default to true, so an item shows its arrow and summary unless the XML turns
        // them off.
        boolean isShowSummary = ta.getBoolean(3, true);
        String titleValue     = ta.getString(0);
        String summaryValue   = ta.getString(1);
        ta.recycle();

        // Subclass hook; the returned layout must contain the title, summary and arrow ids,
        // because the lookups below are used without null checks.
        View contentView = createContentView(LayoutInflater.from(context));
        tvTitle   = (TextView)contentView.findViewById(R.id.title);
        tvSummary = (TextView)contentView.findViewById(R.id.summary);
        ivArrow   = (ImageView)contentView.findViewById(R.id.arrow);

        ivArrow.setVisibility(isShowArrow ? View.VISIBLE : View.GONE);
        tvSummary.setVisibility(isShowSummary ? View.VISIBLE : View.GONE);

        setTitle(titleValue);
        setSummary(summaryValue);

        // The content fills the width at the height defined by the subclass.
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, getListItemViewHeight()));

        setClickable(true);
        TypedValue tv = new TypedValue();
        // The selector comes from the current theme, so the row's pressed look follows the theme.
        getContext().getTheme().resolveAttribute(R.attr.listItemSelector, tv, true);
        setBackgroundResource(tv.resourceId);
		getContext().getTheme().resolveAttribute(R.attr.listViewTextColor, tv,
			    true);
        // listViewTextColor must resolve to a color state list resource, because its resourceId is
        // loaded here.
        mNormalColor = getContext().getResources().getColorStateList(tv.resourceId);
        mCheckedColor = Color.parseColor("#2cadf1");
    }

    public void setTitleVisibility(int visiblity) {
        tvTitle.setVisibility(visiblity);
    }

    public void setSummaryVisibility(int visiblity) {
        tvSummary.setVisibility(visiblity);
    }

    public void setArrowVisibility(int visiblity) {
        ivArrow.setVisibility(visiblity);
    }
    
    public TextView getTitle() {
        return tvTitle;
    }
    
    public TextView getSummary() {
        return tvSummary;
    }
    
    public ImageView getArrow() {
    	return ivArrow;
    }

    protected abstract View createContentView(LayoutInflater layoutInflater);

    public void setSummary(String text) {
        tvSummary.setText(text);
    }
    
    public void setSummary(int text) {
        tvSummary.setText(text);
    }

    public void setTitle(String text) {
        tvTitle.setText(text);
    }
    
    public void setTitle(int textResId) {
        tvTitle.setText(textResId);
    }
    
    /**
     * Copies the text as plain strings, so spans are dropped. Visibility goes through the setters,
     * so subclass overrides such as the colon handling also apply.
     */
    public void copy(ListItemView from) {
        setTitle(from.getTitle().getText().toString());
        setSummary(from.getSummary().getText().toString());
        setTitleVisibility(from.getTitle().getVisibility());
        setSummaryVisibility(from.getSummary().getVisibility());
        setArrowVisibility(from.getArrow().getVisibility());
    }
    
    /**
     * Checked rows use the fixed highlight color for both texts; unchecked rows go back to the
     * themed state list.
     */
    public void setChecked(boolean checked) {
        if (checked) {
    		tvTitle.setTextColor(mCheckedColor);
    		tvSummary.setTextColor(mCheckedColor);
        } else {
			tvTitle.setTextColor(mNormalColor);
    		tvSummary.setTextColor(mNormalColor);
        }
    }
    
    /**
     * Called during construction, before subclass fields are initialized.
     */
    public abstract int getListItemViewHeight();
}
