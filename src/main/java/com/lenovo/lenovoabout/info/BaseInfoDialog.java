/*
 * Shows a dialog whose body is an expandable list backed by one InfoListAdapter, while subclasses
 * supply the groups through createItems. The dialog and list view are built on the first show call
 * and reused afterwards. The groups are rebuilt each time show finds the dialog hidden, so every
 * opening shows fresh data. dismiss needs show to have run first.
 */
package com.lenovo.lenovoabout.info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ExpandableListView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.info.item.InfoGroup;

import java.util.ArrayList;

public abstract class BaseInfoDialog {
	protected Context mContext;
	LayoutInflater mLayoutInflater;
	ExpandableListView mExpandableListView;
	InfoListAdapter mListAdapter;

	String mTitle;
	Dialog mDialog;

	public BaseInfoDialog(Context context, String title) {
		mContext = context;
		mTitle = title;
		mLayoutInflater = LayoutInflater.from(mContext);
		// The adapter outlives each opening and gets new groups on every show.
		mListAdapter = new InfoListAdapter(mContext);
	}

	public void show() {

		if (mDialog == null) {
			mExpandableListView = (ExpandableListView) mLayoutInflater.inflate(R.layout.dd_content, null);
			mExpandableListView.setAdapter(mListAdapter);
			// The adapter handles clicks itself and forwards them to the tapped item.
			mExpandableListView.setOnChildClickListener(mListAdapter);
			mExpandableListView.setOnGroupClickListener(mListAdapter);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setTitle(mTitle);
			builder.setView(mExpandableListView);
			builder.setPositiveButton(android.R.string.ok, null);
			mDialog = builder.create();
		}

		// A show call while the dialog is visible does nothing, so createItems runs once per
		// opening.
		if (!mDialog.isShowing()) {
			ArrayList<InfoGroup> info_groups = createItems(mContext);
			mListAdapter.setItems(info_groups);
			mDialog.show();
		}
	}

	/**
	 * mDialog is null until show has run, so this must follow a show call.
	 */
	public void dismiss() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	protected abstract ArrayList<InfoGroup> createItems(Context context);

}
