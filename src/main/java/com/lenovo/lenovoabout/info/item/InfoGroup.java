/*
 * A titled row that also holds child rows, used as one expandable section. Its level is not stored
 * but derived from its children. It draws with the group layout, while each child draws with its
 * own.
 */
package com.lenovo.lenovoabout.info.item;

import android.view.LayoutInflater;
import android.view.View;

import com.lenovo.FileBrowser.Pad.R;

import java.util.ArrayList;

public class InfoGroup extends TextInfoItem {
	protected ArrayList<InfoItem> childs = new ArrayList<InfoItem>();

	public InfoGroup(String title, String summary) {
		super(title, summary, InfoItem.Level.NORMAL);
	}

	public void add(InfoItem item) {
		childs.add(item);
	}

	public InfoItem get(int pos) {
		return childs.get(pos);
	}

	public int size() {
		return childs.size();
	}

	/**
	 * Returns the live list, so changes made through it change this group's children.
	 */
	public ArrayList<InfoItem> getChilds() {
		return childs;
	}

	public boolean hasError() {
		return hasLevel(InfoItem.Level.ERROR);
	}

	public boolean hasWarn() {
		return hasLevel(InfoItem.Level.WARN);
	}

	/**
	 * Stops at the first child with the target level, and an empty group matches none.
	 */
	public boolean hasLevel(Level target) {
		boolean has = false;
		for (InfoItem child : childs) {
			if (child.getLevel() == target) {
				has = true;
				break;
			}
		}
		return has;
	}

	@Override
	public Level getLevel() {
		// ERROR outranks WARN, and WARN outranks NORMAL, so children NORMAL, WARN, ERROR give
		// ERROR, and an empty group gives NORMAL. The level given to the constructor plays no
		// part.
		return hasError() ? InfoItem.Level.ERROR : hasWarn() ? InfoItem.Level.WARN : InfoItem.Level.NORMAL;
	}

	@Override
	public View newView(View convert_view, LayoutInflater inflater) {
		return newViewByLayout(convert_view, inflater, R.layout.dd_group_item);
	}

	/**
	 * Appends the source's child items, while the source's own title and summary are dropped.
	 */
	public void merge(InfoGroup source) {
		childs.addAll(source.childs);
	}

	public void addNormalChildItem(String tag_name, String text) {
		add(new TextInfoItem(tag_name, text, InfoItem.Level.NORMAL));
	}
}
