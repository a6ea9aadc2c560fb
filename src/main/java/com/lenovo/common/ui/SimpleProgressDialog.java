/*
 * Shows a modal single-bar progress dialog whose bar always runs 0–100 percent, with optional
 * completed and maximum labels and a status line. setMaxValue stores the real maximum, and
 * setProgress, setMaxText and setCompleteText do nothing until it is positive. Cancellation
 * follows the same rule as the two-bar dialog: the Cancel button or a back-key cancel calls the
 * CancelListener only until dismissDialog sets the cancelled flag.
 */
package com.lenovo.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;

public class SimpleProgressDialog {
	/**
	 * Callback for a user cancel; ExtendedProgressDialog uses it too.
	 */
	public interface CancelListener {
		public void onCancel();
	}

	private Context context;
	AlertDialog dialog;
	private ProgressBar progressBar;
	private TextView progressText;
	String title;
	boolean cancelled = false;
	CancelListener cancelListener;
	private TextView completeText;
	private TextView maxText;
	/**
	 * Real maximum in the caller's units; while it is 0, the bar and labels are not updated.
	 */
	private long maxValue;

	public SimpleProgressDialog(Context context, String title) {
		this.context = context;
		this.title = title;
		buildDialog();
	}

	private void buildDialog() {
		View mProgressView = LayoutInflater.from(context).inflate(
				R.layout.progress, null);
		progressText = (TextView) mProgressView
				.findViewById(R.id.progress_text);
		progressText.setText("");
		progressBar = (ProgressBar) mProgressView
				.findViewById(R.id.progress_bar);
		progressBar.setMax(100);
		progressBar.setProgress(0);

		completeText = (TextView) mProgressView.findViewById(R.id.completeText);
		maxText = (TextView) mProgressView.findViewById(R.id.maxText);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(mProgressView);
		if (title != null)
			builder.setTitle(title);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (cancelListener != null && !cancelled)
							cancelListener.onCancel();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {

				if (cancelListener != null && !cancelled)
					cancelListener.onCancel();
			}
		});

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
	}

	public void show() {
		dialog.show();
		// Focus goes to the negative (Cancel) button, which exists only after show().
		View btn = dialog.findViewById(android.R.id.button2);
		if (btn != null)
			btn.requestFocus();
	}

	public void setCancelListener(CancelListener listener) {
		this.cancelListener = listener;
	}

	public void setProgressText(String title, int titleId) {
		if(title != null)
		progressText.setText(title);
		else {
			progressText.setText(context.getResources().getString(titleId));
		}
	}

	public void setMaxValue(long max) {
		this.maxValue = max;
		progressBar.setMax(100);
	}

	/**
	 * The label is filled and made visible only once a positive maximum is set; before that the
	 * text is dropped.
	 */
	public void setMaxText(String max) {
		if (maxValue > 0) {
			maxText.setText(max);
			maxText.setVisibility(View.VISIBLE);
		}
	}

	public void setProgress(long value) {
		int mValue;
		if (maxValue > 0) {
			// Scaled to a percentage in long arithmetic and truncated, e.g. 30 of 120 gives 25.
			mValue = (int) (100 * value / maxValue);
			progressBar.setProgress(mValue);
		}

	}

	public void setCompleteText(String complete) {
		if (maxValue > 0) {
			completeText.setText(complete);
			completeText.setVisibility(View.VISIBLE);
		}
	}

	public void dismissDialog(boolean force) {
		dialog.dismiss();
		// Marks the dialog cancelled so later cancel events are not forwarded to the listener.
		cancelled = true;
	}

	public void setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
	}

	public boolean isCancelled() {
		return cancelled;
	}

}
