package com.lenovo.cleanmanager.junk;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * File helpers of the junk scan and clean: sizes, recursive delete and the empty-folder test.
 */
public class FileUtils {

	/**
	 * Length of a file, or the summed length of every file under a directory.
	 */
	public static long getFileSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFileSize(child);
			}
		}
		return size;
	}

	/**
	 * Deletes a file, or a directory with everything under it.
	 */
	public static boolean deleteFolder(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFolder(child);
				}
			}
		}
		return file.delete();
	}

	/**
	 * True for a directory that holds no entry.
	 */
	public static boolean isEmptyFolder(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return false;
		}
		String[] names = dir.list();
		return names != null && names.length == 0;
	}

	/**
	 * True when the directory cannot be scanned: missing, not a directory or unreadable.
	 */
	public static boolean shouldSkip(File dir) {
		return dir == null || !dir.isDirectory() || !dir.canRead();
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
