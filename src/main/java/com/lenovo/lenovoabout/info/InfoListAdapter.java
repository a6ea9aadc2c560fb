/*
 * Adapts a list of InfoGroup objects to an ExpandableListView, with each group's children as the
 * rows beneath it. Rows draw themselves: the adapter finds the group or child by position and asks
 * it for a view, passing along the recycled convertView. The adapter is also the list's click
 * listener and hands group and child taps to that item's onClick.
 */
package com.lenovo.lenovoabout.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.lenovo.lenovoabout.info.item.InfoGroup;
import com.lenovo.lenovoabout.info.item.InfoItem;

import java.util.ArrayList;

public class InfoListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener {
	Context context;
	LayoutInflater inflater;

	/**
	 * Starts empty, so both counts are zero before the first setItems call.
	 */
	ArrayList<InfoGroup> items = new ArrayList<InfoGroup>();

	public InfoListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	/**
	 * Clears and refills the held list instead of keeping the caller's list, then tells the view
	 * to redraw. Later adding or removing on the caller's list does not change which groups are
	 * shown.
	 */
	public void setItems(ArrayList<InfoGroup> data) {
		items.clear();
		items.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroupItem(groupPosition).size();
	}

	public InfoGroup getGroupItem(int groupPosition) {
		return items.get(groupPosition);
	}

	public InfoItem getChildItem(int groupPosition, int childPosition) {
		return getGroupItem(groupPosition).get(childPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupItem(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildItem(groupPosition, childPosition);
	}

	/**
	 * Ids are plain positions, which is why hasStableIds reports false.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Group rows use InfoGroup's layout, and child rows use whatever layout the child's newView
	 * picks.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		InfoGroup groupItem = getGroupItem(groupPosition);
		return groupItem.newView(convertView, inflater);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		InfoItem childItem = getChildItem(groupPosition, childPosition);
		return childItem.newView(convertView, inflater);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
	                            long id) {
		InfoItem childItem = getChildItem(groupPosition, childPosition);
		childItem.onClick(v);
		// Returning true marks the child click as handled.
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		InfoGroup groupItem = getGroupItem(groupPosition);
		groupItem.onClick(v);
		// Returning false lets the list still expand or collapse the group after the group's own
		// onClick runs.
		return false;
	}
}
