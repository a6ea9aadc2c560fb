/*
 * Routes string paths to a FileHandle chosen by a scheme-like prefix, then forwards each file
 * operation to that handle. stripPrefix removes a known prefix and records the matching FileType
 * in the static currentType, which createFileAccess reads right after. Only the native type
 * produces a NativeFile, so paths with the wifi, bt or ftp prefix get a null handle.
 */
package com.lenovo.common.util;

import java.util.ArrayList;
import java.util.List;

public class FileRouter
{
	public static String filePrefix = "file:////";
	public static String wifiPrefix = "http:////";
	public static String btPrefix = "bt:////";
	public static String ftpPrefix = "ftp:////";

	public enum FileType {
		FILE_TYPE_NATIVE, FILE_TYPE_WIFI, FILE_TYPE_BT, FILE_TYPE_FTP;
	}

	public static FileType currentType = FileType.FILE_TYPE_NATIVE;

	/**
	 * A path with no known prefix is returned unchanged and counted as native. It is synchronized
	 * because currentType is shared by all callers.
	 */
	public static synchronized String stripPrefix(String filePath) {
		String newFilePath = filePath;
		if (filePath.startsWith(filePrefix)) {
			currentType = FileType.FILE_TYPE_NATIVE;
			newFilePath = filePath.substring(filePrefix.length(), filePath
					.length());
		} else if (filePath.startsWith(wifiPrefix)) {
			currentType = FileType.FILE_TYPE_WIFI;
			newFilePath = filePath.substring(wifiPrefix.length(), filePath
					.length());
		} else if (filePath.startsWith(btPrefix)) {
			currentType = FileType.FILE_TYPE_BT;
			newFilePath = filePath.substring(btPrefix.length(), filePath
					.length());
		} else if (filePath.startsWith(ftpPrefix)) {
			currentType = FileType.FILE_TYPE_FTP;
			newFilePath = filePath.substring(ftpPrefix.length(), filePath
					.length());
		} else {
			currentType = FileType.FILE_TYPE_NATIVE;
		}
		return newFilePath;
	}

	/**
	 * Holds the class lock across stripPrefix and the switch, so the currentType it reads is the
	 * one set for this path.
	 */
	public static synchronized FileHandle createFileAccess(String filePath) {
		FileHandle fileEx = null;
		String newFilePath = stripPrefix(filePath);
		switch (currentType) {
		case FILE_TYPE_NATIVE:
			fileEx = new NativeFile(newFilePath);
			break;
		default:
			break;
		}
		return fileEx;
	}
	
	/**
	 * Returns an empty list when no handle exists for the path's type.
	 */
	public static List<FileHandle.FileInfo> listDirectory(String dirPath, boolean isSdcardPath) {
		FileHandle fileEx = createFileAccess(dirPath);
		if (fileEx == null) {
			return new ArrayList<FileHandle.FileInfo>();
		}
		return fileEx.listFiles(isSdcardPath);
	}
	
	public static boolean deleteFile(String dirPath) {
		FileHandle fileEx = createFileAccess(dirPath);
		return fileEx.delete();
	}

	public static boolean renameFile(String dirPath, String newPathName) {
		FileHandle fileEx = createFileAccess(dirPath);
		// The target is stripped in its own stripPrefix call, so its prefix is removed
		// independently of the source's.
		return fileEx.renameTo(stripPrefix(newPathName));
	}
	
	/**
	 * Creates missing ancestors first by recursing on the parent, then makes only the last
	 * directory, because NativeFile.makeDirectory creates a single level.
	 */
	public static boolean makeDirectories(String dirPath) {
		String parentDir = getParentPath(dirPath);
		if (!FileRouter.exists(parentDir)) {
			makeDirectories(parentDir);
		}
		FileHandle fileEx = createFileAccess(dirPath);
		return fileEx.makeDirectory();
	}
	
	public static String getFileName(String dirPath) {
		FileHandle fileEx = createFileAccess(dirPath);
		return fileEx.getName();
	}

	public static String getParentPath(String dirPath) {
		FileHandle fileEx = createFileAccess(dirPath);
		return fileEx.getParent();
	}
	
	public static boolean isDirectory(String dirPath) {
		FileHandle fileEx = createFileAccess(dirPath);
		return fileEx.isDirectory();
	}

	public static boolean isFile(String dirPath) {
		FileHandle fileEx = createFileAccess(dirPath);
		return fileEx.isFile();
	}

	public static boolean exists(String dirPath) {
		FileHandle fileEx = createFileAccess(dirPath);
		return fileEx.exists();
	}

	public static long lastModified(String dirPath) {
		FileHandle fileEx = createFileAccess(dirPath);
		return fileEx.lastModified();
	}

	public static long getLength(String dirPath) {
		FileHandle fileEx = createFileAccess(dirPath);
		return fileEx.length();
	}
}
