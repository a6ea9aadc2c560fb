/*
 * Builds an OK/Cancel dialog from string resources and writes the user's choice into flags on the
 * ZipTask given to the constructor, then calls reset on that task. Both buttons first dismiss the
 * dialog and set overwriteExisting to true; they differ only in skipExisting, which is true for OK
 * and false for Cancel.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.archive.ZipTask;

public class OverwriteConfirmDialog {
	private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			OverwriteConfirmDialog.this.worker.overwriteExisting = true;
			OverwriteConfirmDialog.this.worker.skipExisting = true;
			OverwriteConfirmDialog.this.worker.reset();
		}
	};
	private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			OverwriteConfirmDialog.this.worker.overwriteExisting = true;
			OverwriteConfirmDialog.this.worker.skipExisting = false;
			OverwriteConfirmDialog.this.worker.reset();
		}
	};
	private Context context;
	private ZipTask worker;

	public OverwriteConfirmDialog(Context context, ZipTask worker) {
		this.context = context;
		this.worker = worker;
	}

	/**
	 * Each call builds a new AlertDialogHelper, so every call shows a new dialog. The worker must
	 * be non-null by the time a button is pressed, because both listeners write to it directly.
	 */
	public void show() {
		AlertDialogHelper dialogHelper = new AlertDialogHelper(this.context);
		dialogHelper.setTextResources(R.string.File_overwriteTitle, R.string.File_overwriteCon,
				android.R.string.ok, android.R.string.cancel);
		dialogHelper.setButtonListeners(this.positiveListener, this.negativeListener);
		dialogHelper.show();
	}
}
