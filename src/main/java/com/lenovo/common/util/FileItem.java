/*
 * Holds one listing entry: display text, icon, path, size, time, directory and selection flags,
 * plus optional version and label strings, all set through plain accessors. Items are ordered by
 * their text alone through compareTo, so Collections.sort and sorted collections can use them
 * directly, and clone gives a field-by-field copy.
 */
package com.lenovo.common.util;

import android.graphics.drawable.Drawable;

public class FileItem implements Cloneable , Comparable{
	
	/**
	 * Natural order is case-sensitive String order of the text, so "B" sorts before "a"; an
	 * argument that is not a FileItem fails the cast with ClassCastException.
	 */
	public int compareTo(Object o) {		
		return compareText((FileItem) o);
	}
	
	private String text = "";
	private Drawable icon = null;
	private boolean selectable = false;
	private String path = "";
	private long size = 0;
	private long time = 0;
	private boolean isDir = false;
	private boolean copyNow = false;
	private boolean open = false;
	private int count = 0;
	private boolean quickDir = false;
	private String versionName = null;
	private String labelName = null;
	private String labelNameRaw = null;
	
	public FileItem(String path,Drawable drawable){
		icon = drawable;
		this.path = path;
	}
	
	/**
	 * Object.clone copies each field into a new item, so the copy shares the same Drawable and
	 * String objects as the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public final boolean isSelectable() {
		return selectable;
	}
	
	public final void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	public final boolean isQuickDir() {
		return quickDir;
	}
	
	public final void setQuickDir(boolean isDir) {
		this.quickDir = isDir;
	}
	
	public final String getText() {
		return text;
	}
	
	public final void setText(String text) {
		this.text = text;
	}
	
	public final void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	public final Drawable getIcon() {
		return icon;
	}

	public final String getPath() {
		return path;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final long getSize() {
		return size;
	}

	public final void setSize(long size) {
		this.size = size;
	}
	
	public final long getTime() {
		return time;
	}

	public final void setTime(long time) {
		this.time = time;
	}
	
	public final int getCount() {
		return count;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final boolean isDir() {
		return isDir;
	}

	public final void setDir(boolean isDir) {
		this.isDir = isDir;
	}
	
	public final boolean isCopyNow() {
		return copyNow;
	}
	
	public final void setCopyNow(boolean copy) {
		copyNow = copy;
	}
	
	public final boolean isOpen() {
		return open;
	}

	public final void setOpen(boolean open) {
		this.open = open;
	}

	public final String getVersionName() {
		return versionName;
	}

	public final void setVersionName(String name) {
		this.versionName = name;
	}
	
	public final String getLabelName(){
		return labelName;
	}
	
	public final void setLabelName(String labelName){
		this.labelName = labelName;
	}

	/**
	 * Throws IllegalArgumentException when this item's text is null; otherwise the result is
	 * String.compareTo, negative, zero or positive, e.g. "apple" against "banana" is negative.
	 */
	public int compareText(FileItem another) {
        String a = text;
        String b = another.getText();
        
        if (a == null)
        {
        	throw new IllegalArgumentException();
        }        
        return a.compareTo(b);       
    }

}
