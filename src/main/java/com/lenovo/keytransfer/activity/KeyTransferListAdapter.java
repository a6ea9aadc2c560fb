/*
 * Shows scanned items as a grid in image mode or as a list with checkboxes, and loads their icons
 * lazily on a background thread. When getView finds no usable cached icon, loadIcon queues the
 * position and releases a semaphore permit; a single IconLoader thread, started on first need,
 * takes one queued position per permit, builds the icon with StorageUtils.loadIconCache, stores it
 * in the shared BitmapCache under the item path and posts the position to iconHandler. iconHandler
 * then looks for a bound row whose holder has that position and sets the icon on the UI thread.
 * The items list is the lock shared by getView, getCount and the loader, and shutdown sets
 * released and adds a permit so the thread wakes and exits.
 */
package com.lenovo.keytransfer.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.BitmapCache;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.keytransfer.ScanConstants.KeyTransferMode;
import com.lenovo.keytransfer.ScanConstants.KeyTransferState;
import com.lenovo.keytransfer.ScanItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class KeyTransferListAdapter extends BaseAdapter {

	private Context context = null;
	private LayoutInflater inflater = null;

	private List<ScanItem> items = new ArrayList<ScanItem>();
	/**
	 * FIFO of positions waiting for decoding, guarded by its own monitor; each entry is matched by
	 * one semaphore permit.
	 */
	private List<Integer> pendingPositions = new ArrayList<Integer>();

	/**
	 * Starts with no permits so the loader blocks until a position is queued; the fair flag serves
	 * waiters in arrival order.
	 */
	private Semaphore decodeSemaphore = new Semaphore(0, true);
	/**
	 * Every row view ever inflated; iconHandler scans it to find the row now showing a given
	 * position.
	 */
	private List<View> viewList = new ArrayList<View>();
	private int lastIndex;
	private Resources resources;
	private Thread decodeThread = null;
	private OnSelectionChangedListener listener = null;
	private KeyTransferMode mode = KeyTransferMode.KEYTRANSFER_MODE_IMAGE;
	private KeyTransferState state = KeyTransferState.KEYTRANSFER_STATE_IDLE;
	private int cacheSize = 50;
	private boolean paused = false;

	private boolean simpleMode = false;
	private boolean shortNames = false;
	/**
	 * Shared with other screens through BitmapCache and keyed by file path.
	 */
	private LruCache<String, AppState.ListItemInfo> iconCache;
	private boolean released = false;

	public static final class ViewHolder {
		public ImageView image;
		public ImageView checkView;
		public ImageView shadowView;
		public TextView titleView;
		public TextView sizeView;
		public TextView timeView;
		public CheckBox checkBox;
		public int position;
	}

	/**
	 * Rows are recycled, so the handler matches on each holder's current position rather than the
	 * view that asked, and re-reads the icon from the cache, giving a null drawable if the entry
	 * was evicted. Messages with a position past getCount() are dropped while the adapter is live.
	 */
	Handler iconHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Drawable currentIcon;
			Bundle localBundle = msg.getData();
			int pos = localBundle.getInt("set_icon_pos");
			if (pos > getCount() && !released) {
				return;
			}
			synchronized (items) {
				for (int i = 0, len = viewList.size(); i < len; i++) {
					ViewHolder v = (ViewHolder) viewList.get(i).getTag();
					if (pos == Integer.valueOf(v.position) && pos < items.size()) {
						ScanItem item = items.get(pos);
						AppState.ListItemInfo cache = iconCache.get(item.getPath());
						currentIcon = null;
						if (cache != null)
							currentIcon = cache.icon;
						v.image.setImageDrawable(currentIcon);
					}
				}
			}
		}
	};

	public KeyTransferListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		resources = this.context.getResources();
		lastIndex = 0;
		this.cacheSize = 6*1024*1024;
		iconCache = BitmapCache.getCache();
	}

	/**
	 * Replaces the list reference, so the lock object for items changes with it.
	 */
	public void setItems(List<ScanItem> li) {
		items = li;
	}

	@Override
	public int getCount() {
		synchronized (items) {
			return items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (items) {
			return items.get(position);
		}
	}

	public void setMode(KeyTransferMode mode) {
		this.mode = mode;
	}
	
	public void setState(KeyTransferState state) {
		this.state = state;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public interface OnSelectionChangedListener {
		void onSelectionChanged(boolean paramBoolean, int paramInt);
	}

	public void setListener(OnSelectionChangedListener listener) {
		this.listener = listener;
	}

	class IconLoader implements Runnable {

		public void run() {
			try {
				while (true) {
					ScanItem myItem = null;
					// Each acquire consumes one permit; released is checked after waking so the
					// extra permit from shutdown ends the loop. An interrupt also ends the thread
					// silently.
					int pos = lastIndex;
					decodeSemaphore.acquire();
					if (released)
						return;
					boolean queued = false;
					synchronized (pendingPositions) {
						if (pendingPositions.size() > 0) {
							pos = pendingPositions.get(0);
							Log.v("FileBrowser", "FBKeyTransferListAdapter decodethread prepare decode pos = " + pos);
							queued = true;
							pendingPositions.remove(0);
						}
					}
					if (queued) {
						// A local copy keeps the lock and the read on the same list even if
						// setItems swaps items meanwhile.
						List<ScanItem> list = items;
						synchronized (list) {
							if (pos >= 0 && pos < list.size()) {
								myItem = list.get(pos);
							}
						}
					}
					if (myItem != null) {
						decodeIcon(myItem, pos);
					}
				}
			} catch (InterruptedException E) {
			}
		}

		/**
		 * Skips paths already cached, for example a position queued twice by repeated getView
		 * calls. On an exception nothing is posted, so the row keeps its placeholder icon.
		 */
		private void decodeIcon(ScanItem fInfo, int position) {
			if (iconCache.get(fInfo.getPath()) != null)
				return;
			try {
				Bundle localBundle = new Bundle();
				AppState.ListItemInfo cache = StorageUtils.loadIconCache(context, fInfo.getPath(), false);
				Log.v("FileBrowser", "FBKeyTransferListAdapter mCache.put key = " + fInfo.getPath());
				iconCache.put(fInfo.getPath(), cache);
				localBundle.putInt("set_icon_pos", position);
				Message localMessage = iconHandler.obtainMessage();
				localMessage.setData(localBundle);
				iconHandler.sendMessage(localMessage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void shutdown() {
		released = true;
		decodeSemaphore.release();
	}

	public void noop() {
	}



	/**
	 * A cached icon is set at once; otherwise the position is queued, the unknown-file icon shown
	 * as a placeholder and the loader thread started if it does not exist yet. The position is
	 * added before the permit is released, so the loader never wakes to find this request missing.
	 */
	private void loadIcon(ViewHolder holder, AppState.ListItemInfo cache, ScanItem myItem, int position) {
		// load icon
		boolean needUpdate = false;

		Drawable currentIcon = null;
		if (cache != null) {
			currentIcon = cache.icon;
		}
		if (currentIcon != null) {
			holder.image.setImageDrawable(currentIcon);
		} else {
			needUpdate = true;
		}
		if (needUpdate) {
			synchronized (pendingPositions) {
				pendingPositions.add(position);
				decodeSemaphore.release();
				holder.image.setImageDrawable(FileIcons.unknown);
				if (decodeThread == null) {
					decodeThread = new Thread(new IconLoader());
					decodeThread.setPriority(Thread.MIN_PRIORITY);
					decodeThread.start();
				}
			}
		}
	}

	/**
	 * holder.position and the checkbox tag are updated before setChecked, so the change listener
	 * reads the new row's item; as the checked value equals that item's state, changed is false
	 * and no selection callback fires during binding.
	 */
	private void bindItemView(View convertView, ViewHolder holder, AppState.ListItemInfo cache, ScanItem myItem, int position) {

		String str;
		if (shortNames) {
			str = FileUtils.getNameWithoutExtension(myItem.getName());
		} else {
			str = myItem.getName();
		}
		holder.titleView.setText(str);
		if (!simpleMode) {
			holder.sizeView.setText(FileUtils.formatFileSize(context, myItem.getSize()) + " | ");
			holder.timeView.setText(FileUtils.formatDate(myItem.getTime()));
		}

		boolean selected = myItem.isSelected();
		holder.position = position;
		holder.checkBox.setTag(holder);
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.checkBox.setChecked(selected);
		holder.titleView.setSelected(selected);
		holder.titleView.setActivated(selected);
		if (!simpleMode) {
			holder.sizeView.setActivated(selected);
			holder.timeView.setActivated(selected);
		}
		convertView.setBackgroundDrawable(null);
	}

	/**
	 * Writes the new state into the item but notifies the listener and restyles the texts only
	 * when the state really changed.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			CheckBox mCheckBox01 = (CheckBox) buttonView;
			ViewHolder holder = (ViewHolder) mCheckBox01.getTag();
			boolean changed = items.get(holder.position).isSelected() != isChecked;
			items.get(holder.position).setSelected(isChecked);
			if (listener != null && changed) {
				listener.onSelectionChanged(isChecked, holder.position);
				holder.titleView.setSelected(isChecked);
				holder.titleView.setActivated(isChecked);
				if (!simpleMode) {
					holder.sizeView.setActivated(isChecked);
					holder.timeView.setActivated(isChecked);
				}
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Out-of-range positions and a null list yield a null view.
		if (position < 0 || items == null || position >= items.size())
			return null;
		synchronized (items) {

			AppState.ListItemInfo cache;
			ScanItem myItem = items.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Image mode uses the grid layout with check and shadow overlays and no checkbox;
				// other modes use the simple or detailed list layout with a checkbox.
				if (mode.ordinal() == KeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal()) {
					convertView = inflater.inflate(R.layout.gridview, null);
					holder.image = (ImageView) convertView.findViewById(R.id.viewImage);
					holder.checkView = (ImageView) convertView.findViewById(R.id.viewImageCheck);
					holder.shadowView = (ImageView) convertView.findViewById(R.id.viewImageShadow);
				} else {
					if (simpleMode) {
						convertView = inflater.inflate(R.layout.simplelistview, null);
					} else {
						convertView = inflater.inflate(R.layout.detaillistview, null);
						holder.sizeView = (TextView) convertView.findViewById(R.id.viewSize);
						holder.timeView = (TextView) convertView.findViewById(R.id.viewTime);
					}
					convertView.setBackgroundResource(R.drawable.category_item_bg);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox01);
					holder.checkBox.setOnCheckedChangeListener(checkChangeListener);
				}

				holder.image = (ImageView) convertView.findViewById(R.id.viewImage);
				holder.titleView = (TextView) convertView.findViewById(R.id.viewTitle);

				convertView.setTag(holder);
				viewList.add(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			cache = iconCache.get(myItem.getPath());
			if (cache != null) {

				// Entries flagged isEnabled are dropped so the icon is decoded again; so are
				// placeholder icons (unknown, apk) and DRM files when the sdcard is available.
				// Other entries are removed and put back, which makes them most recently used in
				// the LRU cache. Exceptions leave cache as it was.
				if (cache.isEnabled) {
					iconCache.remove(myItem.getPath());
					cache = null;
				} else {
					try {
						if (cache.icon != null && (cache.icon == FileIcons.unknown || cache.icon == FileIcons.apk
								|| (StorageUtils.sdcardAvailable && FileUtils.isDrmFile(myItem.getPath())))) {

							iconCache.remove(myItem.getPath());
							cache = null;
						} else {
							cache.isChecked = true;
							iconCache.remove(myItem.getPath());
							cache.isChecked = false;
							iconCache.put(myItem.getPath(), cache);
						}
					} catch (Exception e) {
					}
				}
			}

			// While paused nothing is queued for decoding; the row shows the cached icon or the
			// unknown-file placeholder.
			if (!paused) {
				loadIcon(holder, cache, myItem, position);
			} else {
				Drawable currentIcon = null;
				if (cache != null) {
					currentIcon = cache.icon;
				}
				if (currentIcon != null) {
					holder.image.setImageDrawable(currentIcon);
				} else {
					holder.image.setImageDrawable(FileIcons.unknown);
				}
			}
			if (mode.ordinal() != KeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal()) {
				bindItemView(convertView, holder, cache, myItem, position);
			} else {
				// Grid rows show selection through the shadow and check overlays instead of a
				// checkbox.
				if (myItem.isSelected()) {
					holder.shadowView.setVisibility(View.VISIBLE);
					holder.checkView.setVisibility(View.VISIBLE);
				} else {
					holder.shadowView.setVisibility(View.GONE);
					holder.checkView.setVisibility(View.GONE);
				}
			}

			// Set here as well because grid mode never calls bindItemView, and iconHandler relies
			// on this value to find the row.
			holder.position = position;
			return convertView;
		}
	}

}
