/*
 * Plain row drawn with the child layout. Its constructor takes the title before the message and
 * swaps them into InfoItem's summary-first order.
 */
package com.lenovo.lenovoabout.info.item;

import android.view.LayoutInflater;
import android.view.View;

import com.lenovo.FileBrowser.Pad.R;

public class TextInfoItem extends InfoItem {
	public TextInfoItem(String title, String message, Level level) {
		super(message, title, level);
	}

	@Override
	public View newView(View convert_view, LayoutInflater inflater) {
		return newViewByLayout(convert_view, inflater, R.layout.dd_child_item);
	}
}
