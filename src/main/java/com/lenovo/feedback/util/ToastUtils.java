/*
 * Shows short toasts from string resources, including one fixed network-error message.
 */
package com.lenovo.feedback.util;

import android.content.Context;
import android.widget.Toast;

import com.lenovo.FileBrowser.Pad.R;

public class ToastUtils {

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showNetErrorToast(Context context) {
        showToast(context, R.string.fb_net_close);
    }

}
