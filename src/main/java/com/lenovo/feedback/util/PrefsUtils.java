/*
 * Gives access to the private "baseinfo" preferences file; each getEditor call returns a new
 * editor whose changes are lost unless the caller commits or applies them.
 */
package com.lenovo.feedback.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {

    public static SharedPreferences getPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "baseinfo", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        return editor;
    }

}
