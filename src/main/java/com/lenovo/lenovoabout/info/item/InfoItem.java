/*
 * Base for every row in the info list. It stores a title, a summary and a severity Level, and
 * draws them into a two-text layout colored by level. Subclasses choose the layout in newView and
 * may react to taps by overriding onClick, which does nothing here.
 */
package com.lenovo.lenovoabout.info.item;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;

public abstract class InfoItem implements View.OnClickListener {
	public static final int COLOR_NORMAL_TITLE = Color.parseColor("#191919");
	public static final int COLOR_NORMAL_SUMMARY = Color.parseColor("#808080");
	public static final int COLOR_WARN_TITLE = Color.parseColor("#ff9900");
	public static final int COLOR_WARN_SUMMARY = Color.parseColor("#ff9933");
	public static final int COLOR_ERROR_TITLE = Color.parseColor("#ff0033");
	public static final int COLOR_ERROR_SUMMARY = Color.parseColor("#ff0000");


	/**
	 * Declaration order is not severity order, which InfoGroup.getLevel decides.
	 */
	public enum Level {
		NORMAL,
		ERROR,
		WARN,
	}

	/**
	 * Stored on the row view with setTag, so a recycled view skips findViewById.
	 */
	public static class ViewHolder {
		public TextView titleView;
		public TextView summaryView;
	}

	protected String title;
	protected String summary;
	protected Level level = Level.NORMAL;

	/**
	 * The first argument becomes the summary, not the title. TextInfoItem swaps its own parameters
	 * to match.
	 */
	public InfoItem(String message, String title, Level level) {
		this.summary = message;
		this.title = title;
		this.level = level;
	}

	@Override
	public void onClick(View v) {
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public Level getLevel() {
		return level;
	}

	/**
	 * A non-null convertView must carry the ViewHolder tag that this method sets, because the tag
	 * is cast without checking.
	 */
	protected View newViewByLayout(View convertView, LayoutInflater inflater, int inflater_layout) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(inflater_layout, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.summaryView = (TextView) convertView.findViewById(R.id.summary);

		}
		holder.titleView.setText(title);
		holder.summaryView.setText(summary);

		// Calls getLevel instead of reading the field, so group rows are colored by the level
		// derived from their children.
		switch (getLevel()) {
			case NORMAL:
				holder.titleView.setTextColor(COLOR_NORMAL_TITLE);
				holder.summaryView.setTextColor(COLOR_NORMAL_SUMMARY);
				break;
			case WARN:
				holder.titleView.setTextColor(COLOR_WARN_TITLE);
				holder.summaryView.setTextColor(COLOR_WARN_SUMMARY);
				break;
			case ERROR:
				holder.titleView.setTextColor(COLOR_ERROR_TITLE);
				holder.summaryView.setTextColor(COLOR_ERROR_SUMMARY);
				break;
		}
		return convertView;
	}

	public abstract View newView(View convertView, LayoutInflater inflater);
}
