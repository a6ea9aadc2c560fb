package com.lenovo.cleanmanager.junk;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.Checkable;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * A set of files of one junk category with a checked flag. It starts checked.
 */
public class JunkFileGroup implements Checkable {
	private RubbishCategory.CategoryType junkType = RubbishCategory.CategoryType.UNKNOWN;
	private List<File> files = Collections.emptyList();
	private boolean checked = true;

	public JunkFileGroup() {
	}

	public JunkFileGroup(RubbishCategory.CategoryType type, List<File> files) {
		this.junkType = type;
		// Keeps the caller's list as given, with no copy.
		this.files = files;
	}

	/**
	 * Get list of detected junk files
	 */
	public List<File> getFiles() {
		return this.files;
	}

	/**
	 * Get total count of detected junk files
	 */
	public int getFileCount() {
		return files.size();
	}

	/**
	 * Get total file size of detected junk files
	 */
	public long getTotalSize() {
		long fsize = 0;
		for (int i = 0; i < files.size(); i++) {
			File tmpfile = files.get(i);
			if (tmpfile != null) {
				fsize += tmpfile.length();
			}
		}
		return fsize;
	}

	/**
	 * Get text of total detected junk size with std size text
	 */
	public String getSizeText(Context context) {
		return Formatter.formatFileSize(context, getTotalSize());
	}

	/**
	 * Get junk type of current scan result
	 */
	public RubbishCategory.CategoryType getType() {
		return junkType;
	}

	@Override
	public void setChecked(boolean isChecked) {
		this.checked = isChecked;
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void toggle() {
		this.setChecked(!this.checked);
	}

}
