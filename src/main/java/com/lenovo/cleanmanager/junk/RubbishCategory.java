package com.lenovo.cleanmanager.junk;

import java.io.File;

/**
 * One scanned file with its junk category.
 */
public class RubbishCategory {

	public enum CategoryType {
		UNKNOWN, APK_FILE, EMPTY_DIR, TEMP_FILE, LOG_FILE, THUMB_FILE, LOST_FILE, REMANENT_FILE, STILL_USED_FOLDER, INVALID_FILE
	}

	private File file;
	private CategoryType type;

	/**
	 * The category comes from the filter: 1 is a remnant folder, 2 a folder still in use, anything
	 * else (or no filter) is unknown.
	 */
	public RubbishCategory(File f, JunkFileFilter filter) {
		this.file = f;
		int result = filter == null ? 0 : filter.classify(f);
		if (result == 1) {
			type = CategoryType.REMANENT_FILE;
		} else if (result == 2) {
			type = CategoryType.STILL_USED_FOLDER;
		} else {
			type = CategoryType.UNKNOWN;
		}
	}

	public RubbishCategory(File f, JunkFileFilter filter, CategoryType type) {
		this.file = f;
		this.type = type;
	}

	public File getFile() {
		return file;
	}

	public CategoryType getType() {
		return type;
	}
}
