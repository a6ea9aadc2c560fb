/*
 * A list adapter for a subclass to extend: it shows CleanItem2 entries with checkboxes and deletes
 * the checked ones from storage. Each row shows the item's label with its size in a colored span,
 * its install path, and a checkbox that flips the item's checked flag and calls
 * onSelectionChanged. startClean runs a background task that deletes every path of each checked
 * item and records the totals. Back on the UI thread, the task removes those items from the list,
 * refreshes the view and calls onCleanFinished, after which getCleanedSize, getSizeText and
 * getFileCount hold the results.
 */
package com.lenovo.cleanmanager.allRubbish;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lenovo.cleanmanager.CleanItem2;
import com.lenovo.cleanmanager.ResourceHelper;
import com.lenovo.cleanmanager.junk.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import galdevio.span.ColoredText;

public abstract class RubbishListAdapter extends BaseAdapter {

	@Override
	public Object getItem(int position) {
		return getRubbishItem(position);
	}

	public RubbishListAdapter(Context context, LinkedList<CleanItem2> items) {
		mContext = context;

		// The list is kept by reference, so changes the caller makes show up in getCount and
		// getView.
		mItems = items;
	}

	private Context mContext;
	private LinkedList<CleanItem2> mItems;
	private long cleanedSize = 0;

	private void setCleanedSize(long size) {
		this.cleanedSize = size;
	}

	public long getCleanedSize() {
		return this.cleanedSize;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	public CleanItem2 getRubbishItem(int location) {
		CleanItem2 rItem = null;
		// A position at or past the end gives null instead of throwing, and callers check for
		// null.
		if (location < getCount())
			rItem = mItems.get(location);
		return rItem;
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	public Context getContext() {
		return mContext;
	}

	public class ViewHolder {
		TextView title;
		TextView content;
		CheckBox checkBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					ResourceHelper.getResourceId(mContext, "layout",
							"sysclear_system_list_item"), parent, false);
			convertView.findViewById(ResourceHelper.getResourceId(mContext,
					"id", "img_sysclear_system_type")).setVisibility(View.GONE);
			holder.title = (TextView) convertView.findViewById(ResourceHelper
					.getResourceId(mContext, "id",
							"txt_sysclear_system_name"));
			holder.content = (TextView) convertView
					.findViewById(ResourceHelper.getResourceId(mContext, "id",
							"txt_sysclear_system_content"));
			holder.checkBox = (CheckBox) convertView
					.findViewById(ResourceHelper.getResourceId(mContext, "id",
							"ckb_sysclear_system_checked"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CleanItem2 rItem = getRubbishItem(position);
		if (rItem != null) {

			synchronized (this) {
				String tmp = rItem.getLabel() + " [" + rItem.getSizeText(getContext()) + "]";
				ColoredText colorText = new ColoredText(tmp);
				// Marks the text after the first "[" through the char before the final "]": for
				// "Cache [2.0 MB]" the index is 6, so the span runs 7 to 13 and covers "2.0 MB".
				int comma = tmp.indexOf("[");
				colorText.setColorSpan(getContext().getResources().getColor(ResourceHelper.getResourceId(mContext, "color", "list_item_pressed")), comma + 1, tmp.length() - 1);
				holder.title.setText(colorText.getText());
				holder.content.setText(getContext().getString(ResourceHelper.getResourceId(mContext, "string",
						"sysclear_trash_root_folder"))
						+ rItem.getInstallPath());
				// The listener is cleared before setChecked so that a recycled row's old listener
				// does not change the item it showed before.
				holder.checkBox.setOnCheckedChangeListener(null);
				holder.checkBox.setChecked(rItem.isChecked());
				// The listener reads the item from this tag, not from a captured position, so it
				// always acts on the item now bound to the row.
				holder.checkBox.setTag(rItem);
			}
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setVisibility(View.VISIBLE);

			holder.checkBox
					.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							CleanItem2 item = (CleanItem2) buttonView.getTag();
							// Acting only on a real change keeps a rebind from calling
							// notifyDataSetChanged and onSelectionChanged again.
							if (item.isChecked() != isChecked) {
								item.setChecked(isChecked);
								notifyDataSetChanged();
								onSelectionChanged();
							}
						}
					});
		}

		return convertView;
	}

	public abstract void onSelectionChanged();

	public abstract void onCleanFinished();

	public synchronized int getSelectedCount() {
		int cnt = getCount();
		int selectedCnt = 0;
		for (int i = 0; i < cnt; i++) {
			CleanItem2 rItem = getRubbishItem(i);
			if (rItem != null && rItem.isChecked()) {
				selectedCnt++;
			}
		}
		return selectedCnt;
	}

	public synchronized String getSelectedSizeText() {
		int cnt = getCount();
		long sumSize = 0;
		for (int i = 0; i < cnt; i++) {
			CleanItem2 rItem = getRubbishItem(i);
			if (rItem != null && rItem.isChecked()) {
				sumSize += rItem.getSize();
			}
		}
		return Formatter.formatFileSize(getContext(), sumSize);
	}

	private class RubbishCleanTask extends
			AsyncTask<Void, Void, Integer> {
		/**
		 * Filled on the background thread and emptied out of mItems in onCleanDone.
		 */
		private final java.util.ArrayList<CleanItem2> cleanedItems = new java.util.ArrayList<CleanItem2>();

		@Override
		protected Integer doInBackground(Void... params) {
			return cleanSelected(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onCleanDone(result);
		}

		protected Integer cleanSelected(Void... params) {
			int cleanFileCnt = 0;
			long cleanSizeSum = 0;
			int cnt = getCount();
			
			// On an empty list the task returns 0 and leaves cleanedSize, sizeText and fileCount
			// as they were, so sizeText stays null if no clean has finished.
			if (getCount() == 0) {
				return 0;
			}
			
			synchronized (this) {
				for (int i = 0; i < cnt; i++) {
					CleanItem2 rItem = getRubbishItem(i);

					if (rItem != null && rItem.isChecked()) {
						cleanSizeSum += rItem.getSize();
						// The count adds each item's path count, whether or not every path exists
						// or is deleted.
						cleanFileCnt += rItem.getPathCount();

						Iterator<String> iterator = rItem.getPaths()
								.iterator();
						while (iterator.hasNext()) {
							File tmp = new File(iterator.next());
							Log.i("sysclear", "clearSelectedTrash: " + tmp.toString());
							// A path that is neither a file nor a directory, such as one already
							// gone, is skipped.
							if (tmp.isFile()) {
								tmp.delete();
							} else if (tmp.isDirectory()) {
								FileUtils.deleteFolder(tmp);
							}
						}

						// Taken out of the list on the UI thread in onCleanDone: a list shown by a
						// ListView must not change under it from this thread.
						cleanedItems.add(rItem);
					}
				}
			}
			// Results go into adapter fields here, so onCleanFinished can read them through the
			// getters.
			setCleanedSize(cleanSizeSum);
			sizeText = Formatter.formatFileSize(getContext(), cleanSizeSum);
			fileCount = cleanFileCnt;

			try {
				Thread.sleep(100);
			} catch (Exception e) {
				Log.i("sysclear-remanent", "interrupted in remanentAdapter");
			}
			return fileCount;
		}

		protected void onCleanDone(Integer result) {
			// Removal matches by CleanItem2 equality and runs on the UI thread, after the
			// background loop is done.
			mItems.removeAll(cleanedItems);
			notifyDataSetChanged();
			onCleanFinished();
		}
	}

	private String sizeText;
	private int fileCount;

	/**
	 * Each call starts a new task, so two calls can run two cleans at once over the same checked
	 * items.
	 */
	public void startClean() {
		RubbishCleanTask mTask = new RubbishCleanTask();
		mTask.execute();
	}

	public String getSizeText() {
		return sizeText;
	}

	public int getFileCount() {
		return fileCount;
	}
}
