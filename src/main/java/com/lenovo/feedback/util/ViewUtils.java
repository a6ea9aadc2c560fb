/*
 * Hides the soft keyboard of a view's window, and marks a view as selected.
 */
package com.lenovo.feedback.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * View helpers.
 */
public class ViewUtils {

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing happens without an input method service or without a view.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Marks the tapped row as the selected one.
     */
    public static void highlightView(Context context, View view) {
        if (view != null) {
            // Only sets this view's selected state; other rows keep theirs.
            view.setSelected(true);
        }
    }
}
