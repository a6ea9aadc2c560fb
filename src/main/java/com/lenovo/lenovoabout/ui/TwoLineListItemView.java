/*
 * Two-line list row that differs from the base only in its inflated layout and its taller row
 * height read from resources.
 */
package com.lenovo.lenovoabout.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.lenovo.FileBrowser.Pad.R;

public class TwoLineListItemView extends ListItemView {
    
    public TwoLineListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected View createContentView(LayoutInflater layoutInflater) {
        // Inflated with no parent; the base constructor attaches it with its own layout params.
        return layoutInflater.inflate(R.layout.ab_two_line_list_item_view, null);
    }

    public int getListItemViewHeight() {
        return (int)getResources().getDimension(R.dimen.ab_two_line_list_item_view_height);
    }
}
