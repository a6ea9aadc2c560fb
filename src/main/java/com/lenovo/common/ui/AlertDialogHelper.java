/*
 * Wraps an AlertDialog.Builder: callers set the title, message, view, choice items and button
 * labels, then show builds, displays and keeps the dialog. Button clicks pass through internal
 * listeners that forward to the caller's listeners from setButtonListeners, or cancel the dialog
 * when none is set. The back key also reaches the negative listener.
 */
package com.lenovo.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.lenovo.common.util.StorageUtils;

public class AlertDialogHelper {
    AlertDialog.Builder builder;
    private Context context;
    AlertDialog dialog;

    /**
     * The internal button listeners read these at click time, so setButtonListeners may run before
     * or after setTextResources, as long as it runs before the click.
     */
    DialogInterface.OnClickListener positiveListener, negativeListener;

    public AlertDialogHelper(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    /**
     * Each id is used only when greater than zero, so passing 0 skips that part; the buttons get
     * the internal wrapper listeners, not the caller's.
     */
    public void setTextResources(int title, int message, int pbtn, int nbtn) {
        if (title > 0) {
            String titleOfDialog = context.getResources().getString(title);
            builder.setTitle(titleOfDialog);
        }
        if (message > 0) {
            String messageOfDialog = context.getResources().getString(message);
            builder.setMessage(messageOfDialog);
        }

        if (pbtn > 0) {
            builder.setPositiveButton(pbtn, positiveClickListener);
        }

        if (nbtn > 0) {
            builder.setNegativeButton(nbtn, negativeClickListener);
        }

    }

    /**
     * Null or empty text is ignored, leaving any earlier title in the builder.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
    }

    public void setMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
    }

    public void setView(View view) {
        builder.setView(view);
    }

    public void setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        builder.setSingleChoiceItems(items, checkedItem, listener);
    }

    public void setButtonListeners(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
    }

    /**
     * Forwards to positiveListener when one is set, otherwise cancels the dialog so the button
     * still closes it.
     */
    private DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (positiveListener != null) {
                positiveListener.onClick(dialog, which);
            } else {
                dialog.cancel();
            }
        }
    };

    /**
     * Like the positive wrapper, but first passes true to StorageUtils.setDialogClosable for this
     * dialog.
     */
    private DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            StorageUtils.setDialogClosable(dialog, true);
            if (negativeListener != null) {
                negativeListener.onClick(dialog, which);
            } else {
                dialog.cancel();
            }
        }
    };

    public void show() {
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Fires negativeListener once per back press (first ACTION_DOWN, repeat count 0) with
        // which set to 0, and returns false so the default back handling still runs after it.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, 0);
                    }
                }
                return false;
            }
        });
    }

    /**
     * dialog is assigned only in show, so show must run before this.
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
