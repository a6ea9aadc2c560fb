/*
 * Skips the TextSwitcher transition when the new text equals the last text set, so repeating the
 * same value animates nothing.
 */
package com.galdevio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextSwitcher;

/**
 * 如果前后两次的值相同 则不触发notifyChange
 */
public class TextSwitcherEx extends TextSwitcher {
	private String currentText;
	@Override
	public void setText(CharSequence text) {
		// Null always switches to an empty string, even when empty text is already shown.
		if(null==text){
			currentText = "";
			super.setText(currentText);
		} else if(!text.equals(currentText)){
			Log.d("TextSwitcherEx", "111setText text="+text+" curText="+currentText);
			super.setText(text);
			currentText = text.toString();
		} else {
			Log.d("TextSwitcherEx", "222setText text="+text+" curText="+currentText);
		}
	}

	public TextSwitcherEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
