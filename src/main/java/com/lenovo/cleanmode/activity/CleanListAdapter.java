/*
 * Shows a list of cleanup candidates (FileItem) as rows whose text, checkbox and install-state
 * badge depend on the current mode, scan type and clean state. getView binds each row, and when a
 * row has no icon it queues that row's position and releases a semaphore permit. It also starts,
 * once, a low-priority background thread that loads icon and label info into an LruCache and posts
 * the position to a Handler. The Handler finds the inflated row whose holder shows that position
 * and refreshes it. The items list lock guards row reads, the pendingPositions lock guards the
 * queue, and stopDecoding ends the thread through the shared stopped flag.
 */
package com.lenovo.cleanmode.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.FileCleaner.CleanMode;
import com.lenovo.cleanmode.FileCleaner.CleanState;
import com.lenovo.cleanmode.FileCleaner.ScanType;
import com.lenovo.cleanmode.FileItem;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileRouter;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CleanListAdapter extends BaseAdapter {
	
	private Context context = null;
	/**
	 * getCount, getItem, getView and the handler lock on whatever list object this field holds, so
	 * setItems, which swaps the reference without locking, changes the lock later callers use.
	 */
	private List<FileItem> items = new ArrayList<FileItem>();
	private LayoutInflater inflater;
	// Positions whose icons still have to be decoded by the background thread
	private List<Integer> pendingPositions = new ArrayList<Integer>();
	/**
	 * Holds one permit per queued position plus one added by stopDecoding; fair ordering makes
	 * waiting acquirers return in arrival order.
	 */
	private Semaphore decodeSignal = new Semaphore(0, true);
    /**
     * Every row view inflated by getView; recycled views are not added again, so each view appears
     * once and the handler searches this list for the row showing a decoded position.
     */
    private List<View> itemViews = new ArrayList<View>();
	/**
	 * Keyed by FileItem name (a path or package name), and weighed in bitmap bytes by sizeOf
	 * below.
	 */
	private LruCache<String, AppState.ListItemInfo> iconCache;
	private Thread decodeThread = null;
	private SelectionListener listener = null;
	private CleanMode mode = CleanMode.CLEAN_MODE_CRASH;
	private int scanType = 0;
	private CleanState state = CleanState.CLEAN_STATE_IDLE;
	/**
	 * Starting value of the decode loop's position; it is only kept when the queue is empty, and
	 * then nothing is decoded.
	 */
	private int defaultPos;
	private boolean showVersionState = false;
	private boolean simpleMode = false;
	private boolean stopped = false;
	
	public void setItems(List<FileItem> list) {
		items = list;
	}

	@Override
	public int getCount() {
		synchronized(items)
		{
			return items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized(items)
		{
			return items.get(position);
		}
	}

	public void setMode(CleanMode newMode)
	{
		mode = newMode;
	}
	
	public void setState(CleanState newState)
	{
		state = newState;
	}
	
	public void setScanType(int type)
	{
		scanType = type;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setSimpleMode(boolean mode)
	{
		simpleMode = mode;
	}
	
	public interface SelectionListener {
		void onSelectionChanged(boolean has);
	}
	
    public CleanListAdapter(Context context) 
    {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        
        Resources res = this.context.getResources();
        defaultPos = 0;

		String country = res.getConfiguration().locale.getCountry();
		// For example, a zh_TW or zh_CN locale gives true, and en_US gives false; overseas builds
		// always end up false.
		showVersionState = country.equals("TW") || country.equals("CN");
		if (StorageUtils.isOverseasVersion()) {
			showVersionState = false;
		}
 
        int maxMemory = StorageUtils.getAppHeapMax(this.context);
		if (iconCache == null)
		{
			// getAppHeapMax is treated as megabytes, and integer division happens first: 256 gives
			// 256/4*1024*1024 = 67,108,864 bytes, and 255 gives 63 MB.
			iconCache = new LruCache<String, AppState.ListItemInfo>(maxMemory / 4 * 1024 * 1024)
			{
	
				@Override
				protected void entryRemoved(boolean evicted, String key,
						AppState.ListItemInfo oldValue, AppState.ListItemInfo newValue) {
					// Runs on eviction, on replacement of a key and on evictAll, and recycles the
					// outgoing entry's bitmap.
					releaseBitmap(evicted, key, oldValue, newValue);
				}

	
				@Override
				protected int sizeOf(String key, AppState.ListItemInfo value) {
					return sizeOfBitmap(key, value);
				}
				
				protected int sizeOfBitmap(final String key, final AppState.ListItemInfo value) {
					int rst = 0;
					try
					{
						if (value.icon != null)
						{
							// A non-bitmap icon makes the cast throw, and the catch leaves that
							// entry weighing 0, as does a null icon.
							rst += ((BitmapDrawable) value.icon).getBitmap().getByteCount();
						}
					}
					catch (Exception e)
					{
					}
					
					return rst;
				}
	
				protected void releaseBitmap(final boolean evicted, final String key,
						final AppState.ListItemInfo oldValue, final AppState.ListItemInfo newValue)
				{
					try
					{
						if (oldValue.icon != null)
						{
							StorageUtils.recycleBitmap((BitmapDrawable) oldValue.icon);
						}
					}
					catch (Exception e)
					{
					}
	
				}
	
			};
		}

    }
    
    public void stopDecoding()
    {
    	// The flag is set before the permit is released, so the woken thread sees it and leaves
    	// the loop instead of decoding.
    	stopped = true;
    	decodeSignal.release();
    }
    
    public void clearCache()
    {
    	if (iconCache != null)
    	{
	    	// The field is nulled before evictAll, so code running during the evictions no longer
	    	// reaches this cache through the field.
	    	LruCache<String, AppState.ListItemInfo> cacheTmp = iconCache;
	    	iconCache = null;
	    	cacheTmp.evictAll();
    	}
    }
    
	public static final class ViewHolder
	{
		public ImageView icon;
		public TextView titleText;
		public TextView labelText;
		public TextView subtitleText;
		public TextView stateText;
		public CheckBox checkBox;
		public ImageView stateIcon;
		public TextView stateLabel;
		/**
		 * Last position bound into this row; the checkbox listener and the handler both rely on
		 * it.
		 */
		public int position;
		public FrameLayout stateContainer;
	}

	
    public void setListener(SelectionListener listener)
    {
		this.listener = listener;
	}
    
	class IconDecodeThread implements Runnable
	{
		
		@Override
		public void run()
		{
			FileItem myItem = null;
			
			try
			{
				while (true)
				{
					myItem = null;
					
					// If a permit arrives with an empty queue, this position is not used and the
					// loop waits again.
					int pos = defaultPos;
					decodeSignal.acquire();
					if (stopped)
					{
						break;
					}

					// Takes the oldest queued position; an out-of-range position is removed
					// without being decoded.
					synchronized (pendingPositions)
					{
						if (pendingPositions.size() > 0)
						{
							pos = pendingPositions.get(0);
							Log.v("FileBrowser", "FBCleanListAdapter decodethread prepare decode pos = " + pos);
						
							if (pos >= 0 && pos < items.size())
							{
								myItem = items.get(pos);
							}
							pendingPositions.remove(0);
						}
					}
					
					if (myItem != null)
					{
						decodeIcon(myItem, pos);
					}
				}
			} catch (InterruptedException e)
			{
				
			}
		}

		private void decodeIcon(FileItem item, int position)
		{
			// Skips items already cached, so a position queued twice is decoded only once.
			AppState.ListItemInfo cache = iconCache.get(item.getName());
			if (cache == null)
			{
				try
				{
					Bundle bundle = new Bundle();
					// App-cache scans load app info by package name, and every other case loads
					// file info by path.
					if (mode.ordinal() == CleanMode.CLEAN_MODE_DETAIL.ordinal() && scanType == ScanType.SCAN_APP_CACHE.ordinal())
					{
						cache = new AppState.ListItemInfo();
						StorageUtils.loadAppInfo(context, item.getName(), cache);
					}
					else
						cache = StorageUtils.loadFileInfo(context, item.getName(), false);
					
					Log.v("FileBrowser", "FBCleanListAdapter mCache.put key = " + item.getName());
					iconCache.put(item.getName(), cache);

					// Only the position travels in the message; the handler reads the icon and
					// label back from the cache.
					bundle.putInt("set_icon_pos", position);
					Message msg = handler.obtainMessage();
					msg.setData(bundle);
					// A Handler built with no arguments uses the looper of the thread that
					// constructs the adapter, so row updates run on that thread.
					handler.sendMessage(msg);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}

	}
	
	private View createView(ViewHolder holder)
	{
		View rst = null;

		rst = inflater.inflate(R.layout.clean_listview, null);
		rst.setBackgroundResource(R.drawable.category_item_bg);

		holder.icon = (ImageView) rst.findViewById(R.id.viewImage);
		holder.titleText = (TextView) rst.findViewById(R.id.viewTextLine1);
		holder.labelText = (TextView) rst.findViewById(R.id.viewLabel);
		holder.subtitleText = (TextView) rst.findViewById(R.id.viewTextLine2);
		holder.stateText = (TextView) rst.findViewById(R.id.cleanStateText);
		holder.stateContainer = (FrameLayout) rst.findViewById(R.id.appState_main);
		holder.stateIcon = (ImageView) rst.findViewById(R.id.appState_image);
		holder.stateLabel = (TextView) rst.findViewById(R.id.appState_text);
		holder.checkBox = (CheckBox) rst.findViewById(R.id.CheckBox01);
		// Each inflated view gets this listener once; it finds its row through the holder stored
		// as the checkbox tag in getView.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				CheckBox mCheckBox01 = (CheckBox) buttonView;
				ViewHolder cleanViewHolder = (ViewHolder) mCheckBox01.getTag();

				// When getView rebinds a checkbox to the value the item already has, the listener
				// fires but bChanged is false, so no callback runs.
				boolean bChanged = items.get(cleanViewHolder.position).isSelected() != isChecked;
				items.get(cleanViewHolder.position).setSelected(isChecked);
				// Without a listener the title highlight is not updated either, though the item's
				// selection is still stored.
				if (listener != null && bChanged)
				{
					listener.onSelectionChanged(isChecked);
					cleanViewHolder.titleText.setSelected(isChecked);
					cleanViewHolder.titleText.setActivated(isChecked);
					cleanViewHolder.subtitleText.setActivated(isChecked);
					cleanViewHolder.labelText.setActivated(isChecked);
				}
			}

		});	
		
		return rst;
	}

	private void bindAppState(ViewHolder holder, AppState.ListItemInfo cache, FileItem myItem, int position)
    {
    	Drawable icon = null;
    	if (cache != null)
    		icon = cache.icon;
    	
		int versionCode = 0;
		int versionCodeInstall = 0;
		
		int textColor = 0;
		int textId = 0;
		if (icon != null)
		{
			holder.icon.setImageDrawable(icon);
		}
		else
		{
			if (myItem.getIcon() != null)
				holder.icon.setImageDrawable(myItem.getIcon());
			else
			{
				// The enqueue and the permit share one lock, so every queued position has exactly
				// one matching permit.
				synchronized (pendingPositions)
				{
					pendingPositions.add(position);
					decodeSignal.release();
					if (myItem.getIcon() != null)
						holder.icon.setImageDrawable(myItem.getIcon());
					else
						setDefaultIcon(holder.icon);
					
					// The thread is created only once; after stopDecoding the field stays
					// non-null, so no new thread is started.
					if (decodeThread == null)
					{
						decodeThread = new Thread(new IconDecodeThread());
						decodeThread.setPriority(Thread.MIN_PRIORITY);
						decodeThread.start();
					}
				}
			}
		}

		// The badge is only computed in detail mode for app-file scans when showVersionState is
		// true.
		if (mode.ordinal() == CleanMode.CLEAN_MODE_DETAIL.ordinal() && scanType == ScanType.SCAN_FILE_APP.ordinal() && showVersionState)
		{
			versionCode = myItem.getVersionCode();
			
			String packageName = myItem.getPackageName();
			
			if (AppState.helper != null)
			{
				HashMap<String, String> list = AppState.helper.getPackageVersions();
				Log.v("FileBrowser", "FBListAdapter packageName = " + packageName);
				// A package missing from the installed-versions map, or with an empty value, keeps
				// versionCodeInstall at 0.
				String value = list.get(packageName);
				if (!TextUtils.isEmpty(value))
					versionCodeInstall = Integer.valueOf(value);
				
				Log.v("FileBrowser", "FBListAdapter versionCodeInstall = " + versionCodeInstall);
			}
			
			// Trace: an apk with version 12 and installed 10 can update, 10 and 10 is installed, 9
			// and 10 is an old version, and either value ≤ 0 is not installed.
			if (versionCodeInstall <= 0 || versionCode <= 0)
			{
				textColor = R.color.appstate_color_noinstall;
				textId = R.string.File_AppNoInstall;
			}
			else if (versionCode > versionCodeInstall)
			{
				textColor = R.color.appstate_color_canupdate;
				textId = R.string.File_AppCanUpdate;
			}
			else if (versionCode == versionCodeInstall)
			{
				textColor = R.color.appstate_color_hasinstall;
				textId = R.string.File_AppInstalled;
			}
			else
			{
				textColor = R.color.appstate_color_oldversion;
				textId = R.string.File_AppOldVersion;
			}
			
			holder.stateLabel.setText(textId);
			holder.stateLabel.setTextColor(context.getResources().getColor(textColor));
			// This method only ever shows the badge; bindSimpleItem is where it is set to GONE.
			holder.stateContainer.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Simple mode never queues background decoding; it uses the cached icon, the item's own icon
     * or the default icon.
     */
    private void bindSimpleItem(ViewHolder holder, AppState.ListItemInfo cache, FileItem myItem, int position)
    {
    	Drawable icon = null;
    	if (cache != null)
    		icon = cache.icon;
    	
        if (icon != null)
        {
            holder.icon.setImageDrawable(icon);
        }
        else
        {
        	if (myItem.getIcon() != null)
        		holder.icon.setImageDrawable(myItem.getIcon());
        	else
        		setDefaultIcon(holder.icon);
        }
        holder.stateContainer.setVisibility(View.GONE);
    }
    
    private void bindItemText(ViewHolder holder, AppState.ListItemInfo cache, FileItem myItem, int position) 
    {
        String name = myItem.getName();
        String text = null;
        File file = null;
        // In large-file mode the name is a full path; the title is its last segment and the size
        // comes from disk, and File.length reports 0 for a missing file.
        if (mode.ordinal() == CleanMode.CLEAN_MODE_LARGEFILE.ordinal()) {
        	file = new File(name);
        	if (file != null)
        	{
				holder.titleText.setText(file.getName());
	            text = context.getResources().getString(R.string.File_AttrSize) + " " + FileUtils.formatFileSize(context, file.length());
				holder.subtitleText.setText(text);
			}
        	
        } else if (mode.ordinal() == CleanMode.CLEAN_MODE_CRASH.ordinal()) {
            holder.titleText.setText(name);
            text = myItem.getSummary();
            holder.subtitleText.setText(text);
        } else if (mode.ordinal() == CleanMode.CLEAN_MODE_DETAIL.ordinal()) {
        	if (scanType == ScanType.SCAN_APP_CACHE.ordinal())
        	{
        		if (cache != null && !TextUtils.isEmpty(cache.name))
        			text = cache.name;
        		else
        			text = myItem.getPackageName();
        		holder.titleText.setText(text);
        	}
        	else if (scanType == ScanType.SCAN_FILE_APP.ordinal())
        	{
        		// An app-file row with a cached label and path is titled "label(path)"; otherwise
        		// it is titled with the raw name.
        		if (cache != null && !TextUtils.isEmpty(cache.name))
        		{
        			text = cache.name;
        			if (!TextUtils.isEmpty(cache.path))
        				text = cache.name + "(" + cache.path + ")";
        		}
        		else
        			text = name;
        		
        		holder.titleText.setText(text);
        	}
        	else if(scanType == ScanType.SCAN_FILE_Uninstall.ordinal())
        	{
				String labelName = myItem.getLabelName();
				if(!TextUtils.isEmpty(labelName))
				{
					// The two leading spaces set the label apart from the title text.
					holder.labelText.setText("  "+labelName);
					holder.labelText.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.labelText.setVisibility(View.GONE);
				}
				text = FileRouter.getFileName(name);
				holder.titleText.setText(text);
			}
        	
			// Every detail scan type shows the item's stored size as the subtitle, not the size on
			// disk.
			text = FileUtils.formatFileSize(context, myItem.getSize());
			holder.subtitleText.setText(text);
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View rst = null;

		// An out-of-range position returns a null view.
		if  (position >= 0 && items != null && position < items.size())
		{
			synchronized(items)
			{
				FileItem myItem = items.get(position);
	
				ViewHolder holder = null;
				if (convertView == null)
				{
					holder = new ViewHolder();
					rst = createView(holder);
					rst.setTag(holder);
			        itemViews.add(rst);
				} else
				{

					rst = convertView;
					holder = (ViewHolder) rst.getTag();
				}
	
				AppState.ListItemInfo cache = iconCache.get(myItem.getName());
				
				// bSetText is never set to true, so the text is always bound.
				boolean bSetText = false;
	
				if (!simpleMode)
					bindAppState(holder, cache, myItem, position);
				else
					bindSimpleItem(holder, cache, myItem, position);

				if (!bSetText)
					bindItemText(holder, cache, myItem, position);

				// Checkboxes stay hidden while idle or scanning and appear only after the scan
				// ends.
				if (state.ordinal() == CleanState.CLEAN_STATE_IDLE.ordinal() || state.ordinal() == CleanState.CLEAN_STATE_SCANING.ordinal())
				{
					holder.checkBox.setVisibility(View.GONE);
				} else if (state.ordinal() == CleanState.CLEAN_STATE_SCAN_END.ordinal())
				{
					holder.position = position;
					holder.checkBox.setTag(holder);
	
					// In crash mode, an item with no files shows a status text instead of a
					// checkbox; a previous file count above 0 means it was already cleaned, and
					// otherwise it had no crash files.
					if (mode.ordinal() == CleanMode.CLEAN_MODE_CRASH.ordinal() && myItem.getFileNum() <= 0)
					{
						holder.checkBox.setVisibility(View.GONE);
						holder.stateText.setVisibility(View.VISIBLE);
	
						if (myItem.getPrevFileNum() <= 0) {
	
						    holder.stateText.setText(R.string.File_Clean_no_crash);
						} else {
	
						    holder.stateText.setText(R.string.File_Clean_has_cleaned);
						}
					} else
					{
						boolean bSel = myItem.isSelected();
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.stateText.setVisibility(View.GONE);
						
						holder.checkBox.setChecked(bSel);
						holder.titleText.setActivated(bSel);
						holder.subtitleText.setActivated(bSel);
						holder.labelText.setActivated(bSel);
					}
				
					holder.titleText.setSelected(myItem.isSelected());
				}
	
				// The position is stored in every state, so handler lookups match even rows bound
				// before the scan ended.
				holder.position = position;
			}
		}
		
		return rst;
    }
    
    private void setDefaultIcon(ImageView view)
    {
        // Modes and scan types not listed here leave whatever image the recycled view already
        // showed.
        if (mode.ordinal() == CleanMode.CLEAN_MODE_LARGEFILE.ordinal()) {

            view.setImageDrawable(FileIcons.unknown);
        }
        else if (mode.ordinal() == CleanMode.CLEAN_MODE_CRASH.ordinal()) {

            view.setImageDrawable(FileIcons.unknown);
        }
        else if (mode.ordinal() == CleanMode.CLEAN_MODE_DETAIL.ordinal()) {
        	if (scanType == ScanType.SCAN_APP_CACHE.ordinal())
        	{
        		view.setImageDrawable(FileIcons.apk);
        	}
        	else if (scanType == ScanType.SCAN_FILE_APP.ordinal())
        	{
        		view.setImageDrawable(FileIcons.apk);
        	}
        	else if (scanType == ScanType.SCAN_FILE_Uninstall.ordinal())
        	{
            	view.setImageDrawable(FileIcons.folder);
        	}
        	
        }
    }
    
	// Applies a freshly decoded icon and label to the visible row showing that position
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			int pos = data.getInt("set_icon_pos");
			
			// A position equal to the count passes this test; the pos < items.size() check below
			// catches it.
			if (pos > getCount())
				return;
			
			if (!stopped)
			{
				synchronized(items)
				{
					int viewListSize = itemViews.size();
					for (int i = 0; i < viewListSize; i++)
					{
						View view = itemViews.get(i);
						ViewHolder holder = (ViewHolder) view.getTag();
						// Several inflated views can hold the same position, and each matching one
						// is refreshed.
						if (pos == holder.position)
						{
							if (pos < items.size())
							{
								FileItem myItem = items.get(pos);

								AppState.ListItemInfo cache = iconCache.get(myItem.getName());
								Drawable icon = null;
								String text = null;
								if (cache != null)
								{
									icon = cache.icon;
									text = cache.name;
								}
								
								// If the entry was evicted after decoding, the icon is set to null
								// and the title is left unchanged.
								holder.icon.setImageDrawable(icon);
								if (!TextUtils.isEmpty(text))
								{
									// Rows with a decoded path are titled "label(path)", as in
									// bindItemText for app-file scans.
									if (!TextUtils.isEmpty(cache.path))
										text = text + "(" + cache.path + ")";
									holder.titleText.setText(text);
								}
							}
						}
					}
				}
			}
			

		}

	};


}
