/*
 * Lists apps with cached data, largest cache first, and drives the clearing of their caches;
 * subclasses supply onSelectionChanged and onCleanFinished. Each row shows either a checkbox or a
 * delete button, depending on isSelectionMode. A single delete goes through clearAppCache.
 * clearSelected clears the checked apps and reports at once. cleanAll asks the system to free
 * storage through freeStorage and reports when MyClearTaskObserver is called back. Scans started
 * by scanPackageCache report to cacheListener, which posts matches to handler; handler drops the
 * row and adds its size to a total kept in shared preferences.
 */
package com.lenovo.cleanmanager.allRubbish;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.cleanmanager.AppCacheItem;
import com.lenovo.cleanmanager.ResourceHelper;
import com.lenovo.cleanmanager.appinfo.AppInfoProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import galdevio.application.packages.PackageCacheManager;

public abstract class CacheAdapter extends BaseAdapter {

	private Context context;
	private List<AppCacheItem> items;
	private AppInfoProvider infoProvider;
	/**
	 * Stays -1 until clearSelected or cleanAll calls setTotalSize; after that it holds the bytes
	 * counted by the last clean.
	 */
	private long totalSize = -1;
	/**
	 * Holds the package name of the row whose delete button was pressed last, not a display label.
	 */
	private String appName = null;
	 /**
	  * The no-argument Handler binds to the looper of the thread that builds the adapter, so
	  * messages posted from cacheListener change the list and the view on that thread.
	  */
	 private Handler handler = new Handler(){
         
         @Override
         public void handleMessage(Message msg) {
        	 switch(msg.what){
        	 case 0:
 			    String pkgName = (String)msg.obj;
 			    // Message 0 carries a package name. Each matching row has its cache size added to
 			    // the stored total before it is removed.
 			    int cnt = getCount();
			    for(int i=0; i<cnt; i++) {
					AppCacheItem item = getCacheItem(i);
					if (item.getPackageName().equals(pkgName)) {
						Log.i("yhh", "handleMessage in MSG_CLEAR_CACHE_PROGRESS_UPDATED removed----------" + pkgName);
						accumulateRubbishSize(item.getCacheSize());
						items.remove(item);
						notifyDataSetChanged();
						onSelectionChanged();
						// Re-reading the count after each removal keeps the bound within the
						// shrunken list.
						cnt = getCount();
					}
				}
        		 break;
        	 default:
        		 break;
        	 }
         }
	 };

	private PackageCacheManager cacheManager;
	/**
	 * Created by the first cleanAll and reused after that; clearSelected resets its count only
	 * when it already exists.
	 */
	private MyClearTaskObserver clearObserver = null;
    /**
     * Formatted size of the last clean, returned by getClearedSizeText.
     */
    private String cleanSizeText;
    private int clearedCount;
	/**
	 * Receives scan results from scanPackageCache and, through MyClearTaskObserver, the outcome of
	 * each cache removal.
	 */
	private PackageCacheManager.StatsListener cacheListener = new PackageCacheManager.StatsListener() {
		@Override
		public void onPackageInfo(PackageCacheManager.PackageCacheInfo info) {
			   // Build.VERSION.SDK is the API level as a string, so it is parsed before comparing.
			   // Below 17 a package counts as cleared when its reported cache is zero; from 17 on,
			   // only when the size equals 12288.
			   if (Integer.valueOf(Build.VERSION.SDK) < 17) {
				   if(info.cacheSize == 0){
		    			handler.obtainMessage(0, info.packageName).sendToTarget();
				   }
				   Log.d("yhh", "onRetrievProgressUpdated info" + info.cacheSize);
			   } else {
                   if(info.cacheSize == 12288){
			    	 handler.obtainMessage(0, info.packageName).sendToTarget();
			     }
			   }
		}

		@Override
		public void onPackageStats(String pkgName, boolean succeeded) {
			// Only a successful removal drops the matching item, and it is taken straight out of
			// the list instead of going through handler.
			if (succeeded) {
				int cnt = getCount();
				for (int i = 0; i < cnt; i++) {
					AppCacheItem item = getCacheItem(i);
					if (item.getPackageName().equals(pkgName)) {
						items.remove(item);
						cnt = getCount();
					}
				}
			}
		}
		@Override
		public void onComplete() {
		}
	};

	/**
	 * The caller's list is kept rather than copied and is sorted in place, so the caller sees the
	 * new order and any later removals.
	 */
	public CacheAdapter(Context context, List<AppCacheItem> list) {
		this.context = context;
		this.items = list;
		cacheManager = new PackageCacheManager(context);
		this.infoProvider = AppInfoProvider.getInstance(context);

		Collections.sort(items, new Comparator() {

			@Override
			public int compare(Object o, Object o1) {
				return compareByCacheSize((AppCacheItem)o, (AppCacheItem)o1);
			}

			// Sorts largest cache first: sizes 5, 20, 10 become 20, 10, 5. Equal sizes compare as
			// 0, and Collections.sort is stable, so they keep their order.
			public int compareByCacheSize(AppCacheItem lhs, AppCacheItem rhs) {   
		        return lhs.getCacheSize() > rhs.getCacheSize() ? -1 : (lhs.getCacheSize() < rhs.getCacheSize()) ? 1:0;
			}

		});
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Returns false here, so rows get delete buttons and clearAppCache opens the settings screen,
	 * unless a subclass overrides it.
	 */
	public boolean isSelectionMode(){
		return false;
	}	@Override
	public int getCount() {
		return items.size();
	}

	public AppCacheItem getCacheItem(int position) {
		return items.get(position);
	}

	@Override
	public Object getItem(int i) {
		return getCacheItem(i);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when rows are removed.
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Row views are recycled, and the ViewHolder kept in the tag avoids repeating the
		// findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					ResourceHelper.getResourceId(context, "layout", "sysclear_cache_list_item"), parent, false);
			holder.iconView = (ImageView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "img_sysclear_system_type"));
			holder.nameView = (TextView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "txt_sysclear_system_name"));
			holder.contentView = (TextView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "txt_sysclear_system_content"));
	        holder.checkBox = (CheckBox)convertView.findViewById(ResourceHelper.getResourceId(context, "id", "ckb_sysclear_system_checked111"));
			holder.deleteButton = (Button)convertView.findViewById(ResourceHelper.getResourceId(context, "id", "btn_delete"));
	        convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AppCacheItem mcache = items.get(position);
		holder.iconView.setImageBitmap(infoProvider.getIcon(mcache.getPackageName()));
		holder.nameView.setText(infoProvider.getLabel(mcache.getPackageName()));
		holder.contentView.setText(items.get(position).getInfo().getFormattedSize());
		if (isSelectionMode()){
            holder.checkBox.setVisibility(View.VISIBLE);
            // The tag is set before setChecked. A listener left on a recycled row therefore reads
            // this item, finds its state already equal and does nothing, and rebinding does not
            // call onSelectionChanged.
            holder.checkBox.setTag(mcache);
            holder.checkBox.setChecked(mcache.isChecked());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				CheckBox checkBox = (CheckBox) buttonView;
    				AppCacheItem item = (AppCacheItem)checkBox.getTag();
    				if (item.isChecked() != isChecked){
    					item.setChecked(isChecked);
    					notifyDataSetChanged();
    					onSelectionChanged();
    				}
    			}
    		});
        }else{
        	holder.deleteButton.setVisibility(View.VISIBLE);
        	holder.deleteButton.setText(ResourceHelper.getResourceId(context, "string", "sysclear_cache_listview_delete_button"));
        	// The item is read from the tag at click time, so the button acts on the row it
        	// currently shows.
        	holder.deleteButton.setTag(items.get(position));
        	holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AppCacheItem item = (AppCacheItem)v.getTag();
					setAppName(item.getPackageName());
			        clearAppCache(getContext(), item.getPackageName());
				}
			});
        }
		return convertView;
	}

	public class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView contentView;
		CheckBox checkBox;
		Button deleteButton;
	}

	/**
	 * Adds a removed app's cache bytes to "rubbish_size" in the private "Delete_Rubbish_Size"
	 * preferences, which starts at 0: a stored 1000 plus 500 gives 1500. commit writes
	 * synchronously.
	 */
	private void accumulateRubbishSize(  Long allSize )
	{
        SharedPreferences sharedPreferences = context.getSharedPreferences( "Delete_Rubbish_Size", 0 );
        Long rubbishsize = sharedPreferences.getLong( "rubbish_size", 0 );
        
        SharedPreferences.Editor prefsPrivateEditor = sharedPreferences.edit();
 
        prefsPrivateEditor.putLong( "rubbish_size", rubbishsize + allSize )
                          .commit();
	}

	public abstract void onSelectionChanged();

	/**
	 * With permission this counts the checked rows; without it every row counts. For 5 rows with 2
	 * checked, the result is 2 or 5.
	 */
	public int countSelected(boolean has_clear_cache_permission) {
		int cnt = getCount();
		int selectedCnt = 0;
		for (int i = 0; i < cnt; i++) {
			if (getCacheItem(i).isChecked()) {
				selectedCnt++;
			}
		}
		return has_clear_cache_permission ? selectedCnt : cnt;
	}

	public void clearAppCache(Context context, String packagename) {
		PackageManager packageManager = context.getPackageManager();
		// In selection mode, deleteApplicationCacheFiles is called by reflection with an observer
		// that does nothing, and any reflection error is printed and ignored.
		if (isSelectionMode()) {
			try {
				Method method = packageManager.getClass().getMethod(
						"deleteApplicationCacheFiles", String.class,
						IPackageDataObserver.class);
				try {
					method.invoke(packageManager, packagename,
							new IPackageDataObserver.Stub() {
								@Override
								public void onRemoveCompleted(
										String packageName, boolean succeeded)
										throws RemoteException {
								}
							});
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		} else {
			// Otherwise the app's system details screen opens so the user can clear the cache
			// there; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
			Uri uri = Uri.parse("package:" + packagename);
			Intent intent = new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public void clearSelected() {
		int cnt = getCount();
		long mCacheSumSize = 0;
		// clearedCount is reset first, and the observer's pending count is set to that zero.
		clearedCount = 0;
		if(clearObserver!=null){
			clearObserver.setPendingCount(clearedCount);;
		}
		for (int i = 0; i < cnt; i++) {
			AppCacheItem item = getCacheItem(i);
			// Removing an item shifts later rows down, so i steps back and the same index is
			// tested again. For [A checked, B, C checked]: A goes at i=0, B is tested at 0, and C
			// goes at 1.
			if (item.isChecked()) {
				clearedCount++;
				mCacheSumSize+=getCacheItem(i).getCacheSize();
				clearAppCache(getContext(), getCacheItem(i).getPackageName());
				items.remove(getCacheItem(i));
				notifyDataSetChanged();
				i -= 1;
				cnt = getCount();
			}

		}
		// The result is stored and onCleanFinished is called as soon as the loop ends, without
		// waiting for any removal callback.
		setTotalSize(mCacheSumSize);
		cleanSizeText = Formatter.formatFileSize(getContext(), mCacheSumSize);
		onCleanFinished();
		Log.i("yhh", "on clearSelectedTrash, mCleanCacheFilenum = " + clearedCount + " mCacheSumSize= " + mCacheSumSize);
	}

	public void setTotalSize(long size) {
		this.totalSize = size;
	}

	public long getTotalSize() {
		return this.totalSize;
	}	private class MyClearTaskObserver extends IPackageDataObserver.Stub
            implements IPackageDataObserver {
        private int pendingCount = 0;
        public void setPendingCount(int pendingCount) {
            this.pendingCount = pendingCount;
        }
        public MyClearTaskObserver(int pendingCount) {
            setPendingCount(pendingCount);
        }
		@Override
		public void onRemoveCompleted(String packageName, boolean succeeded)
				throws RemoteException {
			cacheListener.onPackageStats(packageName, succeeded);
			pendingCount--;
			if (pendingCount <= 0) {
				finishHandler.sendEmptyMessage(0);
			}
		}
		private Handler finishHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onCleanFinished();
			}
		};
    }
	public abstract void onCleanFinished();

	/**
	 * The count, size text and total are taken before the list is cleared, because they are
	 * computed from the rows. The pending count is 1 because freeStorage gets a single callback.
	 */
	public void cleanAll(Context context) {
			clearedCount =getCount();
			cleanSizeText = formatCacheSize(false);
            if (clearObserver == null) {
                clearObserver = new MyClearTaskObserver(1);
            } else {
            	clearObserver.setPendingCount(1);
            }
            setTotalSize(getCacheSize(false));
            freeStorage(context);
            // freeStorage sets clearedCount to 0 when its call fails, which also keeps the list
            // from being cleared.
            if (clearedCount > 0) {
                items.clear();
                notifyDataSetChanged();
            }
	}

	// Asks the system to free almost the whole data partition, which makes it drop all app caches.
    private void freeStorage(Context localContext) {
		// Parameter types for looking up freeStorageAndNotify(long, IPackageDataObserver).
		Class<?>[] arrayOfClass = new Class<?>[2];
		arrayOfClass[0] = Long.TYPE;
		arrayOfClass[1] = IPackageDataObserver.class;
		PackageManager localPackageManager = localContext.getPackageManager();
		try {
			Method localMethod = localPackageManager.getClass()
					.getMethod("freeStorageAndNotify", arrayOfClass);
			Long size = getDataPartitionSize() -1;
			Object[] arrayOfObject = new Object[2];
			arrayOfObject[0] = size;
			// cleanAll's observer, so the end of the clean reaches onCleanFinished.
			localMethod.invoke(localPackageManager, size, clearObserver);
		} catch (Exception e) {
			// Any failure reports an empty clean at once, so the subclass still gets
			// onCleanFinished.
			e.printStackTrace();
			clearedCount = 0;
			setTotalSize(0);
			cleanSizeText = Formatter.formatFileSize(getContext(), 0);
			onCleanFinished();
		}
	}

	/**
	 * Returns the total capacity of the data partition, not its free space. The long block size
	 * makes the product long: 4096 bytes times 1,000,000 blocks is 4,096,000,000, which is past
	 * the int range.
	 */
	private long getDataPartitionSize() {
		File localFile = Environment.getDataDirectory();
		String str = localFile.getPath();
		StatFs localStatFs = new StatFs(str);
		long l2 = localStatFs.getBlockSize();
		long l1 = localStatFs.getBlockCount() * l2;
		return l1;
	}

	/**
	 * true sums only the checked rows, false sums all rows: rows of 100 bytes (checked) and 200
	 * bytes give 100 or 300.
	 */
	public long getCacheSize(boolean add_checked) {
		long mCacheSumSize = 0;
		int cnt = getCount();
		for (int i = 0; i < cnt; i++) {
            if (add_checked){
    			if (getCacheItem(i).isChecked()) {
    				mCacheSumSize += getCacheItem(i).getCacheSize();
    			}
            }else{
    			mCacheSumSize += getCacheItem(i).getCacheSize();
            }
		}
		return mCacheSumSize;
	}

	public int getClearedCount() {
		return clearedCount;
	}

	public String formatCacheSize(boolean add_checked) {
		long cnt = getCacheSize(add_checked);
		return Formatter.formatFileSize(getContext(), cnt);
	}

	public String getClearedSizeText() {
		return cleanSizeText;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}	public void scanPackageCache(String packagename) {
		// Results come back to cacheListener, whose onPackageInfo may post the package to handler
		// for removal.
		cacheManager.loadPackages(cacheListener,packagename);
	}
}
