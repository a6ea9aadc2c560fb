package com.lenovo.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView of the lists; sListViewDispatchTouch tells every LinearLayoutEx whether its children
 * get touches.
 */
public class ListViewEx extends ListView {
	public static boolean sListViewDispatchTouch = true;

	public ListViewEx(Context context) {
		super(context);
	}

	public ListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
