package com.lenovo.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Row icon of the file lists, named by the layouts.
 */
public class ImageViewEx2 extends ImageView {
	public ImageViewEx2(Context context) {
		super(context);
	}

	public ImageViewEx2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewEx2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
