/*
 * Single-line list row that adds a colon view between title and summary and keeps the colon's
 * visibility tied to the summary's.
 */
package com.lenovo.lenovoabout.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.AboutResources;

public class SingleLineListItemView extends ListItemView {

    TextView tvColon;

    public SingleLineListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Looked up after super returns, when the inflated content is already attached, so
        // findViewById on this view reaches it.
        tvColon = (TextView)findViewById(R.id.colon);

        // Reads the show-summary flag again because the parent constructor does not keep it; index
        // 3 with default true matches the parent.
        TypedArray ta = context.obtainStyledAttributes(attrs,
                AboutResources.Styleable.ListItemView);
        boolean isShowSummary = ta.getBoolean(3, true);
        ta.recycle();

        tvColon.setVisibility(isShowSummary ? View.VISIBLE : View.GONE);
        
    }
    
    /**
     * Uses only resources, so it works when the parent constructor calls it before tvColon is set.
     */
    public int getListItemViewHeight() {
        return (int)getResources().getDimension(R.dimen.ab_list_item_view_height);
    }

    protected View createContentView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.ab_single_line_list_item_view, null);
    }
    
    /**
     * Shows or hides the colon along with the summary; copy relies on this override to carry over
     * the colon state.
     */
    public void setSummaryVisibility(int visiblity) {
        super.setSummaryVisibility(visiblity);
        tvColon.setVisibility(visiblity);

    }
}
