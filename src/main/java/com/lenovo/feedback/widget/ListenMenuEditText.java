/*
 * Lets one listener observe each text context-menu action of the edit field before the field
 * handles it.
 */
package com.lenovo.feedback.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that reports the text context-menu items (paste, cut...) it handles.
 */
public class ListenMenuEditText extends EditText {

    public interface TextContextMenuItemListener {
        void onTextContextMenuItem(int id);
    }

    private TextContextMenuItemListener listener;

    public ListenMenuEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextContextMenuItemListener(TextContextMenuItemListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The listener runs first, so during the callback the text still holds its state from
        // before the paste or cut.
        if (listener != null) {
            listener.onTextContextMenuItem(id);
        }
        // The result is still that of EditText; the listener cannot consume the item.
        return super.onTextContextMenuItem(id);
    }
}
