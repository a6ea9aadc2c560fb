/*
 * Describes one scan result entry: its name, which is a path or a package name for cache entries,
 * its byte size and file count, a selection flag and, for app entries, the package name, version
 * code and label.
 */
package com.lenovo.cleanmode;

import android.graphics.drawable.Drawable;


public class FileItem implements Cloneable, Comparable {

	private Drawable icon = null;
	private String name = "";
	private String summary = "";
	private int fileNum = 0;
	private int prevFileNum = 0;
	private long size = 0;
	private boolean selected = false;
	
	private long unusedSize = 0;
	private String packageName = null;
	private String unusedText = null;
	
	private int versionCode = 0;
	private String labelName = null;

	/**
	 * The argument must be a com.lenovo.common.util.FileItem; any other type makes the cast throw ClassCastException.
	 */
	public int compareTo(Object another) {
		return compareWith((com.lenovo.common.util.FileItem)another);
	}
	
	/**
	 * Starts with an empty summary, zero size and file count, and not selected.
	 */
	public FileItem(String name, Drawable icon) {
		super();
		this.icon = icon;
		this.name = name;
		
	}
	
	/**
	 * Shallow copy through Object.clone: primitive fields are copied, while the strings and the
	 * icon are shared with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

	public Drawable getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getFileNum() {
		return fileNum;
	}

	public void setFileNum(int fileNum) {
		this.fileNum = fileNum;
	}
	
	public int getPrevFileNum() {
		return prevFileNum;
	}

	public void setPrevFileNum(int fileNum) {
		this.prevFileNum = fileNum;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	
	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}
	
	/**
	 * Orders by comparing this name with the other item's path lexicographically; a null name
	 * throws IllegalArgumentException.
	 */
	public int compareWith(com.lenovo.common.util.FileItem another) {
		if (this.name == null) {
			throw new IllegalArgumentException();
		}
		return this.name.compareTo(another.getPath());
	}
}
