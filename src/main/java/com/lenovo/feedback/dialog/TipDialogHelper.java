/*
 * Gates an action behind a tip dialog. showIfNeeded shows the dialog only under the isCmcc or
 * isCta configuration, and showDialog skips it once FeedbackManager reports the key as done. Every
 * skipped path calls onConfirm at once on the calling thread, while a shown dialog calls back
 * later from its buttons, so callers must handle both timings. The confirm button marks the key
 * done only when the dialog's checkbox is ticked, and that is what keeps the tip from coming back.
 */
package com.lenovo.feedback.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.feedback.FeedbackManager;
import com.lenovo.lenovoabout.core.AboutConfig;

public class TipDialogHelper
{
    private Context context;

    public TipDialogHelper(Context mContext)
    {
        context = mContext;
    }

    /**
     * A Holo theme is forced only on exactly API 14 (ICE_CREAM_SANDWICH): dark when
     * FeedbackConfig.text is "dark", light for any other value including null. Every other API
     * level gets the context's default dialog theme.
     */
    public AlertDialog.Builder createBuilder()
    {
        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if ("dark".equals(FeedbackConfig.text))
            {
                builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK); 
            }
            else 
            {
                builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            }
        }
        else
        {
            builder = new AlertDialog.Builder(context); 
        }
        return builder;
    }
    
    public void showIfNeeded(String key, final TipDialogListener listener)
    {
        AboutConfig config = new AboutConfig(context);
        if (config.isCmcc() || config.isCta())
        {
            showDialog(key, listener);
        }
        else
        {
            listener.onConfirm();
        }
    }

    public void showDialog(final String key, final TipDialogListener listener)
    {
        if (!FeedbackManager.getInstance(context).isKeyDone(key))
        {
            AlertDialog.Builder builder = createBuilder();
            builder.setTitle(R.string.fb_tip);

            View view = LayoutInflater.from(context).inflate(R.layout.fb_dialog_choice, null);
            builder.setView(view);
            final CheckBox warnCheck = (CheckBox) view.findViewById(R.id.warn_check);

            final Context pContext = context;
            final String pKey = key;
            final TipDialogListener pListener = listener;
            
            // The checkbox is read at click time, so ticking it any time before confirming counts.
            // If it is left unticked, the key stays not done and the tip appears again on the next
            // call.
            builder.setPositiveButton(R.string.fb_sure, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (warnCheck.isChecked())
                    {
                        FeedbackManager.getInstance(pContext).markKeyDone(pKey);
                    }
                    pListener.onConfirm();
                }
            });
            builder.setNegativeButton(R.string.fb_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    pListener.onCancel();
                    dialog.dismiss();
                }
            });
            // Only the two buttons report back. Dismissing the dialog with the back key fires
            // neither onConfirm nor onCancel, because no cancel listener is set.
            builder.show();
        }
        else
        {
            listener.onConfirm();
        }
    }

    public interface TipDialogListener
    {
        void onConfirm();

        void onCancel();
    }

}
