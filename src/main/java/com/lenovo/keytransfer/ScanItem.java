/*
 * Holds one scanned file: its path, display name, size, a time value, and whether it is selected
 * for transfer.
 */
package com.lenovo.keytransfer;

public class ScanItem implements Cloneable, Comparable{
	private String path = "";
	private String name = "";
	private long size = 0;
	private boolean selected = false;
	private long time = 0;

	/**
	 * Orders items by path with String.compareTo; an argument that is not a ScanItem throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object obj) {  
		return compareByPath((ScanItem)obj);  
	}  

	/**
	 * 构造函数
	 * 
	 * @param path
	 */
	public ScanItem(String path) {
		super();
		this.path = path;
	}

	/**
	 * Object.clone gives a shallow copy, and all fields are strings or primitives.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	/**
	 * 获取路径地址
	 * @return
	 */
	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	/**
	 * 获取大小
	 * @return
	 */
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

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Throws IllegalArgumentException only when this item's path is null; a null path in the other
	 * item makes String.compareTo throw instead.
	 */
	public int compareByPath(ScanItem o) {
		if (path == null) throw new IllegalArgumentException();
		return this.path.compareTo(o.getPath());
	}
}
