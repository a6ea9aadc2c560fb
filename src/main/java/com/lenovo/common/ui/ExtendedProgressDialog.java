/*
 * Shows a modal two-bar progress dialog for a multi-file job: one bar tracks the item in progress
 * and one tracks the whole job. Each bar is scaled to 0–100 percent, with formatted sizes and a
 * completed/total count beside them. The layout views are looked up once at construction and
 * afterwards only updated by the setters. Callers should set a maximum (setTotalMaxSize,
 * setCurrentMaxSize) before reporting completed amounts, because completion updates are ignored
 * while the matching maximum is zero. The Cancel button and a back-key cancel both notify the
 * shared CancelListener until dismissDialog marks the dialog cancelled.
 */
package com.lenovo.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.FileUtils;

import java.util.Locale;

public class ExtendedProgressDialog {

	private Context context;
	AlertDialog dialog;
	private ProgressBar currentProgressBar;
	private ProgressBar totalProgressBar;
	private TextView currentFilenameText;
	private TextView currentCompleteText;
	private TextView currentMaxText;
	private TextView totalProgressText;
	private TextView totalCompleteText;
	private TextView totalMaxText;
	/**
	 * Byte size of the current item; while it stays 0, setCurrentCompleteSize changes nothing.
	 */
	private long currentMaxSize;
	private long totalMaxSize;
	/**
	 * Item count shown after the slash in the count label; completed counts above it are clamped
	 * to it.
	 */
	private int totalMaxNum;
	String title;
	/**
	 * Set by dismissDialog; once true, the cancel handlers no longer call the listener.
	 */
	boolean cancelled = false;
	/**
	 * Read once at build time; its language code decides the separator order in the size and count
	 * labels.
	 */
	private Locale locale;
	
	SimpleProgressDialog.CancelListener cancelListener;

	public ExtendedProgressDialog(Context context, String title) {
		this.context = context;
		this.title = title;
		buildDialog();
	}

	private void buildDialog() {
		View mProgressView = LayoutInflater.from(context).inflate(
				R.layout.progressex, null);

		locale = context.getResources().getConfiguration().locale;
		currentFilenameText = (TextView) mProgressView.findViewById(R.id.current_filename);
		currentFilenameText.setText("");
		currentProgressBar = (ProgressBar) mProgressView
				.findViewById(R.id.current_progress_bar);
		// Both bars always run 0–100; the setters convert byte counts to a percentage instead of
		// changing the bar maximum.
		currentProgressBar.setMax(100);
		currentProgressBar.setProgress(0);

		currentCompleteText = (TextView) mProgressView.findViewById(R.id.currentcompleteText);
		currentCompleteText.setText("0");
		currentMaxText = (TextView) mProgressView.findViewById(R.id.currentmaxText);
		totalProgressText = (TextView) mProgressView.findViewById(R.id.total_progress_text);
		totalProgressText.setText("");
		totalProgressBar = (ProgressBar) mProgressView.findViewById(R.id.total_progress_bar);
		totalProgressBar.setMax(100);
		totalProgressBar.setProgress(0);
		
		totalCompleteText = (TextView) mProgressView.findViewById(R.id.total_completeText);
		totalCompleteText.setText("0");
		totalMaxText = (TextView) mProgressView.findViewById(R.id.total_maxText);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(mProgressView);
		if (title != null)
			builder.setTitle(title);
		// The Cancel button and a back-key cancel forward to the listener only while the dialog
		// has not been dismissed through dismissDialog.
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
		// Touches outside the dialog do not cancel it, so only the button or the back key can.
		dialog.setCanceledOnTouchOutside(false);
	}

	public void show() {
		dialog.show();
		// button2 is the id AlertDialog gives its negative (Cancel) button; it is looked up after
		// show() because the button views exist only once the dialog is shown, and focusing it
		// makes Cancel the default for key navigation.
		View btn = dialog.findViewById(android.R.id.button2);
		if (btn != null)
			btn.requestFocus();
	}
	
	public void setCancelListener(SimpleProgressDialog.CancelListener listener) {
		this.cancelListener = listener;
	}
	
	public void setTotalMaxSize(long size) {
		
		Log.v("FileBrowser", "setTotalProgressMaxSize maxsize = " + size);
		this.totalMaxSize = size;
		totalProgressBar.setMax(100);
		String totalMaxString = "";
		
		// right-to-left languages put the separator after the size
		if(locale != null && (locale.getLanguage().equals("ar") || locale.getLanguage().equals("iw"))) {
				totalMaxString = FileUtils.formatSizeText(context, size)+"/";
		} else {
			totalMaxString = "/"+FileUtils.formatSizeText(context, size);
		}
		
		Log.v("FileBrowser", "setTotalProgressMaxSize maxString = " + totalMaxString);
		totalMaxText.setText(totalMaxString);
	}
	
	public void setTotalMaxNum(int num) {
		this.totalMaxNum = num;
		Log.v("FileBrowser", "setTotalProgressMaxNum maxnum = " + num);
		// Resets the count label to the first item, e.g. num 4 shows "1/4".
		setTotalCompleteNum(1);
	}

	public void setTotalCompleteSize(long completesize) {
		int mValue;
		if (totalMaxSize > 0) {
			if(completesize > totalMaxSize) {
				completesize = totalMaxSize;
			}
			// The percentage is computed in long arithmetic and truncated, so 750 of 1000 bytes
			// gives 75 and 999 of 1000 gives 99; the clamp above keeps it at 100 or below.
			mValue = (int) (100 * completesize / totalMaxSize);
			totalProgressBar.setProgress(mValue);
			String completeString = FileUtils.formatSizeText(context, completesize);
			totalCompleteText.setText(completeString);
		}
	}
	
	public void setTotalCompleteNum(int completenum) {
		Log.v("FileBrowser", "setTotalCompleteNum completenum = " + completenum);
		// Counts past the total are clamped, so 5 of 3 shows "3/3"; for Arabic or Hebrew the order
		// flips, so 2 of 7 shows "7/2".
		if(completenum > totalMaxNum) {
			completenum = totalMaxNum;
		}
		String str = completenum + "/" + totalMaxNum;
		if(locale != null && (locale.getLanguage().equals("ar") || locale.getLanguage().equals("iw"))) {
			str = totalMaxNum + "/"+completenum;
		}
		
		totalProgressText.setText(str);
	}
	
	public void setCurrentMaxSize(long size) {
		this.currentMaxSize = size;
		currentProgressBar.setMax(100);
		
		String currentMaxString = "";
		if(locale != null && (locale.getLanguage().equals("ar") || locale.getLanguage().equals("iw"))) {
			currentMaxString = FileUtils.formatSizeText(context, size)+"/";
		} else {
			currentMaxString = "/"+FileUtils.formatSizeText(context, size);
		}
		currentMaxText.setText(currentMaxString);
		
	}
	
	public void setCurrentCompleteSize(long size) {
		int mValue;
		if (currentMaxSize > 0) {
			if(size > currentMaxSize) {
				size = currentMaxSize;
			}
			// Uses the same truncating percentage as the total bar, e.g. 512 of 2048 bytes gives
			// 25.
			mValue = (int) (100 * size / currentMaxSize);
			currentProgressBar.setProgress(mValue);
			String completeString = FileUtils.formatSizeText(context, size);
			currentCompleteText.setText(completeString);
		}
	}
	
	public void setCurrentTipText(String currentFileName,int filenametext_id) {
		Log.v("FileBrowser", "setCurrentTipText title = " + currentFileName);
		// A null name falls back to the string resource filenametext_id.
		if(currentFileName != null)
			currentFilenameText.setText(currentFileName);
		else {
			currentFilenameText.setText(context.getResources().getString(filenametext_id));
		}
	}
	
	public void dismissDialog(boolean force) {
		dialog.dismiss();
		// The flag is set after dismissing, so isCancelled reports true and later cancel events no
		// longer reach the listener.
		cancelled = true;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
}
