/*
 * Measures and deletes clean-up targets: junk files, per-app caches and audio/video media.
 * startScan launches three jobs together: a MediaSizeTask for media, a RubbishScanTask over one or
 * two storage roots, and a ScanableClearCacheAdapter that collects per-package cache entries
 * through PackageCacheManager. The rubbish and cache callbacks share the scanning and listening
 * flags, so onScanStart fires when the later of the two finishes. Partial results flow to
 * onResultUpdated. cleanAll runs TrashClearTask in the background and asks the system to drop
 * caches through a reflected PackageManager call. Subclasses supply row binding and the scan and
 * clean callbacks.
 */
package com.lenovo.cleanmanager;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lenovo.cleanmanager.junk.FileUtils;
import com.lenovo.cleanmanager.junk.JunkFileGroup;
import com.lenovo.cleanmanager.junk.JunkFileScanner;
import com.lenovo.cleanmanager.junk.JunkFileScanner2;
import com.lenovo.cleanmanager.junk.RubbishCategory;
import com.lenovo.cleanmanager.junk.RubbishInfoManager;
import com.lenovo.cleanmanager.junk.StorageUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import galdevio.application.packages.PackageCacheManager;

/**
 * Rows are read by fixed position: item 0 carries the junk size, item 1 the APK size and item 2
 * the media size. The list must hold at least three items before the scan, clean or restore
 * methods run.
 */
public abstract class CleanAdapter extends ArrayAdapter<CleanItem>  {
	private int mode = 0;
	/**
	 * Replaced on every startRubbishScan; cancelScan cancels whichever task is current.
	 */
	private RubbishScanTask rubbishScanTask;
	private Context context;
	/**
	 * Created in startRubbishScan, so it is null until a rubbish scan has been started; startScan
	 * and cleanAll dereference it.
	 */
	private ScanableClearCacheAdapter cacheScanner;
	private boolean isBusy = false;
	private long mediaSize = 0;
	/**
	 * Latest junk scan result, set by both the progress and the final callback;
	 * clearSelectedRubbish reads its categories.
	 */
	private JunkFileScanner rubbishResult = null;
	/**
	 * Single instance updated by the cache handler and passed to every onResultUpdated call.
	 */
	private CacheResult cacheResult = new CacheResult();
    // Total size of caches
    private long cacheSize = 0;
    /**
     * True while the junk file scan runs; the cache completion checks it to decide whether it is
     * the last job to finish.
     */
    private boolean scanning = false;
    /**
     * True while package cache loading is awaited; onPackageInfo drops results when it is false,
     * and the junk scan checks it to decide whether to fire onScanStart.
     */
    private boolean listening = false;
    /**
     * These five group fields keep the groups from the last junk result clearSelectedRubbish saw;
     * a later call with no result reuses them.
     */
    private JunkFileGroup emptyDirGroup = null;
    private JunkFileGroup tempFileGroup = null;
    private JunkFileGroup thumbFileGroup = null;
    private JunkFileGroup logFileGroup = null;
    private JunkFileGroup lostFileGroup = null;
    /**
     * Folders found empty after deletions; entries that are not yet empty when removeEmptyFolders
     * runs stay queued for the next clean.
     */
    private LinkedList<File> emptyFolders = new LinkedList<File>();

	public CleanAdapter(Context context, int textViewResourceId, List<CleanItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}

	/**
	 * Called from the completion callbacks when the later of the junk scan and the cache load
	 * finishes.
	 */
	protected abstract void onScanStart();
	
	/**
	 * Cache scan snapshot: running total over all cache items and the package most recently added,
	 * handed to onResultUpdated.
	 */
	public class CacheResult {
        private long cacheSize;
        private String lastPackageName;
        
        public long getCacheSize() {
            return cacheSize;
        }
        public void setCacheSize(long mCacheSize) {
            this.cacheSize = mCacheSize;
        }
        public String getLastPackageName() {
            return lastPackageName;
        }
        public void setLastPackageName(String mLastPackageName) {
            this.lastPackageName = mLastPackageName;
        }
        
    }

	/**
     * Tracks the application cache items reported by the
     * {@link PackageCacheManager} and frees their storage.
     */
    public class ScanableClearCacheAdapter {
    	
        /**
         * Filled from RubbishInfoManager.getApkInfos() and stays null when no manager instance
         * exists; the handler and the listener add and remove entries on it.
         */
        private ArrayList<AppCacheItem> cacheItems = null;
        /**
         * -1 means not yet computed; calcCacheSize overwrites it on each call.
         */
        private long totalSize = -1;
        private String pendingPackage = null;

        /**
         * Does the per-package cache loading; cancelScan stops it.
         */
        private PackageCacheManager cacheManager;

    private MyClearTaskObserver clearObserver = null;
        /**
         * Builds the manager from the given context and takes the current item list from
         * RubbishInfoManager at once.
         */
        public ScanableClearCacheAdapter(final Context context) {
            cacheManager = new PackageCacheManager(context);
            this.reloadCacheItems();
        }

        /**
         * Reload cache information items.
         */
        public void reloadCacheItems() {
            RubbishInfoManager allRubbishInfoManager = RubbishInfoManager.getInstance();
            if (allRubbishInfoManager != null) {
                cacheItems = allRubbishInfoManager.getApkInfos();
            }
        }
        
        public void cancelScan() {
            Log.i("--weimin ScanableCache--","come to cancel scan");
            cacheManager.cancelLoading();
        }
        
        /**
         * Calls PackageManager.freeStorageAndNotify(long, IPackageDataObserver) by reflection,
         * because it is hidden from the public SDK. The requested free size is the whole data
         * partition minus one byte, a target the system cannot meet, so it trims as much app cache
         * as it can. Any failure, such as the method being absent or permission being denied, is
         * caught and only printed, and the call then has no effect.
         */
        private void freeStorage(Context ctx) {
            Class[] paramTypes = new Class[2];
            paramTypes[0] = long.class;
            paramTypes[1] = IPackageDataObserver.class;
            PackageManager pm = ctx.getPackageManager();
            try {
                Method method = pm.getClass().getMethod("freeStorageAndNotify", paramTypes);
                Long l = getDataPartitionSize() - 1;
                // The observer is anonymous and ignores the completion report.
                Object[] arg = {l, new IPackageDataObserver.Stub() {

                    @Override
                    public void onRemoveCompleted(String packageName,
                            boolean succeeded) throws RemoteException {
                        // Nothing to do once the storage is freed
                    }
                }};
                method.invoke(pm, arg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Total bytes of the data partition as block size times block count; for example,
         * 4096-byte blocks times 2,000,000 blocks gives 8,192,000,000. blockSize is held as a
         * long, so the product is computed in long arithmetic.
         */
        private long getDataPartitionSize(){
              File directory = Environment.getDataDirectory();
              String path = directory.getPath();
              StatFs statFs = new StatFs(path);
              long blockSize = statFs.getBlockSize();
              return blockSize * statFs.getBlockCount();
      }
        
        private class MyClearTaskObserver extends IPackageDataObserver.Stub{
            
            ScanableClearCacheAdapter owner;
            private Handler resultHandler;
            private int pendingCount;

            @Override
            public void onRemoveCompleted(String packageName, boolean succeeded)
                    throws RemoteException {
                owner.cacheListener.onPackageStats(packageName, succeeded);
                pendingCount--;
                if(pendingCount <= 0) {
                    owner.totalSize = -1;
                    resultHandler.sendEmptyMessage(0);
                }
            }
            
        }
        
        // Message 0 removes the cache item of a package, message 1 adds a scanned one
        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        String packageName1 = (String) msg.obj;

                        // The count is refreshed after each removal so the loop bound follows the
                        // shrinking list.
                        int cacheItemCount = cacheItems.size();
                        for (int j = 0; j < cacheItemCount; j++) {
                            AppCacheItem item = cacheItems.get(j);

                            String pkgName = item.getPackageName();
                            if (pkgName.equals(packageName1)) {
                                cacheItems.remove(item);
                                cacheItemCount = cacheItems.size();
                            }
                        }
                        break;
                    case 1:
                        // Each reported package becomes a new item. The total is then recomputed
                        // over every item, not only checked ones, before the result is reported.
                        AppCacheItem item = new AppCacheItem((PackageCacheManager.PackageCacheInfo) msg.obj);
                        cacheItems.add(item);
                        cacheSize = getTotalCacheSize();
                        cacheResult.setCacheSize(cacheSize);
                        cacheResult.setLastPackageName(item.getPackageName());
                        notifyResultChanged();
                        break;
                }

            }
        };
        
        /**
         * Callbacks from PackageCacheManager. Package info is forwarded to the handler only while
         * listening, so results arriving after cancelScan or after completion are dropped.
         */
        private PackageCacheManager.StatsListener cacheListener = new PackageCacheManager.StatsListener() {            
            @Override
            public void onPackageStats(String packageName, boolean succeeded) {
            	// On success the entry for that package is removed both through a handler message
            	// and directly here on the calling thread.
            	if (succeeded) {
            		handler.obtainMessage(0,packageName).sendToTarget();
                    
            		int cacheItemCount = cacheItems.size();
                    for (int j = 0; j < cacheItemCount; j++) {
                        AppCacheItem item = cacheItems.get(j);
                        
                        String pkgName = item.getPackageName();
                        if (pkgName.equals(packageName)) {
                            cacheItems.remove(item);
                            cacheItemCount = cacheItems.size();
                        }
                    }
                    
                }                
            }
            
            @Override
            public void onComplete() {
                onScanDone();
                
            }
            
            @Override
            public void onPackageInfo(PackageCacheManager.PackageCacheInfo info) {
                if(listening){
	                handler.obtainMessage(1, info).sendToTarget();
                }
            }
        };

        /**
         * Get the total size of all cache items
         */
        public long getTotalCacheSize() {
            return calcCacheSize(false);
        }
        
        /**
         * Sums getCacheSize over all items, or only the checked ones when isAddChecked is true,
         * and also stores the sum in totalSize. With items of 10 and 20 bytes where only the
         * second is checked, false gives 30 and true gives 20. The loop body is the whole if/else,
         * so each item is tested once.
         */
        public long calcCacheSize(boolean isAddChecked) {
        	totalSize = 0;
        	int i = cacheItems.size();
        	for (int j = 0; j < i; j++)
        		if (isAddChecked){
        			if (cacheItems.get(j).isChecked()) {
        				totalSize = 
        						((long) totalSize + cacheItems.get(j).getCacheSize());
        			}
        		}
        		
                else{
                	totalSize = 
                			((long) totalSize + cacheItems.get(j).getCacheSize());
                }
            return totalSize;
        }
        
        /**
         * Reports with from set to 0, marking a cache update, along with the latest junk result.
         */
        protected void notifyResultChanged() { 
            onResultUpdated(rubbishResult, cacheResult, 0);
        }
        
        /**
         * Fires onScanStart only if the junk scan already finished while the load was still
         * awaited. Clearing listening then drops late package info and tells a still-running junk
         * scan to fire onScanStart itself.
         */
        public void onScanDone() {
        	if(!scanning && listening){
            	onScanStart();
            }
            listening = false;
		}
        
        /**
         * Starts loading every package's cache stats; listening is raised only after the call
         * returns, and startScan raises it again.
         */
        public void registerCacheListener() {
            Log.i("--weimin ScanableCache--","mCacheOptListener = " + cacheListener);          
            cacheManager.loadAllPackages(cacheListener);
            listening = true;
        }
        
    }
	
	//扫描垃圾和缓存
	private class RubbishScanTask extends JunkFileScanner2{

		/**
		 * The filter is null when no storage roots were found or more than two were.
		 */
		public RubbishScanTask(RemnantScanner remanentFileFilter, Context context) {
			super(remanentFileFilter,context);
			Log.i("weimin-cleanadapter","1111 context = " + context);
		}

		@Override
		protected void onScanCancelled() {
		}

		@Override
		protected void onScanResult(JunkFileScanner result ) {
			rubbishResult = result;
			if(!listening){
				onScanStart();
			}
			scanning = false;
		}

		@Override
		protected void onScanProgress(JunkFileScanner results) {
			rubbishResult = results;
			onResultUpdated(results,cacheResult,1);
		}
		
	}
	
	/**
	 * Builds the junk scanner for the device's storage roots and starts it, returning true only
	 * when a scan task was executed. On SDK 10 and up, one or two roots are scanned, while none,
	 * three or more, or a lookup error start nothing. Below SDK 10 the primary external directory
	 * is scanned if non-empty, with the removable one when that is non-empty too. A fresh cache
	 * scanner is created in every case.
	 */
	public boolean startRubbishScan(){
		boolean needOpti = false;
		
        String rootpath = com.lenovo.cleanmanager.StorageUtils.StorageLocation.EXTERNAL_STORAGE.getDirectory().getAbsolutePath();
        ArrayList<File> paths = new ArrayList<File>(); 
        RemnantScanner mRemanentFileFilter = null;
        // Two StorageUtils classes are used: the fully qualified one from this package for the
        // fixed locations, and the imported junk one for the path list.
        if(Build.VERSION.SDK_INT<10){
        if (rootpath != null) {
            rootpath += "/";
        // The removable directory becomes a second root only when its path does not contain the
        // primary root plus a slash. For primary /mnt/sdcard, a removable /mnt/sdcard/ext is left
        // out and /mnt/extsd is included.
        if (com.lenovo.cleanmanager.StorageUtils.StorageLocation.EXTERNAL_MOVEABLE_STORAGE.getDirectory() != null
                && !com.lenovo.cleanmanager.StorageUtils.StorageLocation.EXTERNAL_MOVEABLE_STORAGE.getDirectory().getAbsolutePath().contains(rootpath))
            mRemanentFileFilter = new RemnantScanner(context, com.lenovo.cleanmanager.StorageUtils.StorageLocation.EXTERNAL_STORAGE.getDirectory(),
                    com.lenovo.cleanmanager.StorageUtils.StorageLocation.EXTERNAL_MOVEABLE_STORAGE.getDirectory());
        else
            mRemanentFileFilter = new RemnantScanner(context, com.lenovo.cleanmanager.StorageUtils.StorageLocation.EXTERNAL_STORAGE.getDirectory());
        }
        }
        else {

            try {
                // If the lookup throws, paths stays the empty list created above.
                paths = StorageUtils.getStoragePaths(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (paths.size() == 1) {
                Log.d("yhh", "paths.get(0) = " + paths.get(0));
                mRemanentFileFilter = new RemnantScanner(context, paths.get(0));
            } else if (paths.size() == 2) {
                Log.d("yhh", "paths.get(0) = " + paths.get(0) + " paths.get(1)= " + paths.get(1));
                mRemanentFileFilter = new RemnantScanner(context, paths.get(0), paths.get(1));
            }
        }
		rubbishScanTask = new RubbishScanTask(mRemanentFileFilter,context);
		// Replaces any earlier cache scanner, whose item list is reloaded from RubbishInfoManager.
		cacheScanner = new ScanableClearCacheAdapter(context);

		if (rubbishScanTask != null) {
			if (Build.VERSION.SDK_INT >= 10) {
				if (paths.size() == 0) {
					needOpti = false;
				} else if (paths.size() == 1) {
				rubbishScanTask.execute(paths.get(0));
				needOpti = true;
				} else if (paths.size() == 2) {
				rubbishScanTask.execute(paths.get(0), paths.get(1));
				needOpti = true;
				}
			} else {
                File rootPathEx = com.lenovo.cleanmanager.StorageUtils.StorageLocation.EXTERNAL_STORAGE
                        .getDirectory();
                File rootPathMoveable = com.lenovo.cleanmanager.StorageUtils.StorageLocation.EXTERNAL_MOVEABLE_STORAGE
                        .getDirectory();
                if (rootPathEx != null && !FileUtils.isEmptyFolder(rootPathEx)) {
                    if (rootPathMoveable != null
                            && !FileUtils.isEmptyFolder(rootPathMoveable)) {
                        rubbishScanTask.execute(rootPathEx, rootPathMoveable);
                    } else {
                        rubbishScanTask.execute(rootPathEx);
                    }
					needOpti = true;
                } else {
					needOpti = false;
				}
			}

		}
		return needOpti;

	}

    /**
     * Deletes each file, or whole folder, in the group and queues any parent left empty in
     * emptyFolders, unless isAvoidedPath excludes it. Null groups, null lists and null entries are
     * skipped.
     */
    public void clearFileGroup(JunkFileGroup fileGroup) {
		if(fileGroup != null){
			List<File> FileList = fileGroup.getFiles();
            if (FileList != null) {
                for (int j = 0; j < FileList.size(); j++) {
                    File file = FileList.get(j);
                    if (file != null) {
                        Log.i("weimin", "clearSelectedTrash: " + file.getAbsolutePath()
                                + " FileList.size()= " + FileList.size());
                        // The parent is captured before deletion so it can be checked afterwards.
                        File tmpParent = file.getParentFile();
                        // Try delete
                        if (file.isFile() == true) {
                            file.delete();
                        } else {
                            FileUtils.deleteFolder(file);
                        }
                        // After deleted, check if parent folder becomes empty
                        // folder
                        if (tmpParent != null && FileUtils.isEmptyFolder(tmpParent)
                                && !isAvoidedPath(tmpParent.getPath())) {
                            Log.i("weimin-cleanadapter", "==========generate empty folder = "
                                    + tmpParent.getAbsolutePath() + " Length = "
                                    + tmpParent.length());
                            emptyFolders.add(tmpParent);
                            
                        }
                    }
                }
            }
		}
	}
    
    /**
     * Deletes empty folders from the list and climbs upward, since each removed folder's parent is
     * appended if now empty and not avoided. For /a/b/c with c empty, c is deleted, then b if c
     * was its only child, and so on. Folders that are not empty stay in the list.
     */
    public void removeEmptyFolders(LinkedList<File> emptyList) {
        for (int i = 0; i < emptyList.size(); i++) {
            File tmp = emptyList.get(i);
            if (tmp != null && FileUtils.isEmptyFolder(tmp)) {
                File tmpParent = tmp.getParentFile();

                Log.i("weimin-cleanadapter", "---------remove generated empty folder = "
                        + tmp.getAbsolutePath());
                FileUtils.deleteFolder(tmp);
                emptyList.remove(i);

                // If deletion causes parent to be empty, generate a new empty
                // one
                i--;
                if (tmpParent != null && FileUtils.isEmptyFolder(tmpParent)
                        && !isAvoidedPath(tmpParent.getPath())) {
                    emptyList.add(tmpParent);
                    Log.i("weimin-cleanadapter",
                            "++++++++generate empty folder = " + tmpParent.getAbsolutePath());
                }
            }
        }
    }
    
    /**
     * True when the path contains /LOST.DIR or the lowercase text lost anywhere, so
     * /sdcard/lostfiles is avoided too; the match is case-sensitive.
     */
    private boolean isAvoidedPath(String AbosulateFile) {
        // Occashionaly generated empty folders, should avoid analysing them
        boolean DoesNeedAvoidScan = false;
        if (AbosulateFile.contains("/LOST.DIR") || AbosulateFile.contains("lost")) {

            DoesNeedAvoidScan = true;
        }
        return DoesNeedAvoidScan;
    }
    
    /**
     * Returns bytes of media for the given URI. The audio external URI gets one aggregate
     * sum(_size) query. Any other URI is treated as video: only rows whose file still exists are
     * summed, and on SDK 14 and up, files ending in .flv, .rmvb, .f4v or .qmv from the general
     * files table are added. Null cursors contribute zero.
     */
    public long getMediaSize(Uri uri){
        long size = 0;
    	if(uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)){
			Cursor mCursor = getContext().getContentResolver().query(uri,
					new String[] { "sum(_size) as sum_size" }, null, null, null);
			if (mCursor != null) {
				while (mCursor.moveToNext()){
					size += mCursor.getLong(mCursor.getColumnIndex("sum_size"));
				}
				mCursor.close();
			}
        return size;
		}
        else{
        	Cursor cursor = getContext().getContentResolver().query(
        			MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        	if (cursor != null) {
        		while (cursor.moveToNext()) {
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Video.Media.DATA));
					File file = new File(path);
        			if (file.exists()) {
        				size += cursor.getLong(cursor
        						.getColumnIndex(MediaStore.Video.Media.SIZE));
        				}
					}
				cursor.close();
			}
        	// Build.VERSION.SDK is the API level as a string, parsed here to compare.
        	if(Integer.valueOf(Build.VERSION.SDK)>=14){
        		Uri mUri = Uri.parse("content://media/external/file");
        		// The leading % makes each LIKE pattern match any path ending with that extension.
        		String otherFormats[] = {"%.flv","%.rmvb","%.f4v","%.qmv"};
        		Cursor mCursor = getContext().getContentResolver().query(mUri,
        				new String[] { "sum(" + MediaStore.Video.Media.SIZE + ") as sum_size" },
            			"( " + MediaStore.Video.Media.DATA + "  like ? or  "
            			+ MediaStore.Video.Media.DATA + "  like ? or  "
            			+ MediaStore.Video.Media.DATA + "  like ? or  "
            			+ MediaStore.Video.Media.DATA + "  like ?)",
            			otherFormats,
            			null);
        		if(mCursor != null){
        			while (mCursor.moveToNext()){
        				size += mCursor.getLong(mCursor.getColumnIndex("sum_size"));
        				}
        			mCursor.close();
        			}
        		}
        	}
        return size;
        }       
    
    /**
     * Audio total plus video total from getMediaSize; both sets of queries run on the calling
     * thread.
     */
    public long getMediaTotalSize(){
		long mAduidsize = 0;
		long mVideodsize = 0;
    	mAduidsize = getMediaSize(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		mVideodsize = getMediaSize(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    	return mAduidsize + mVideodsize;
    }
    
    /**
     * Computes the media total off the main thread, writes it into item 2, then calls the
     * onCleanFinished hook.
     */
    private class MediaSizeTask extends AsyncTask<Void, Void, Long> {
		@Override
		protected Long doInBackground(Void... arg0) {
			return computeMediaSizeInBackground(arg0);
		}
		
		@Override
		protected void onPostExecute(Long result) {
			onMediaSizeComputed(result);
		}
		
		protected synchronized Long computeMediaSizeInBackground(Void... arg0) {
			return getMediaTotalSize();
		}
		
		protected void onMediaSizeComputed(Long result) {
				getItem(2).setCleanSize(result, getContext());
			onCleanFinished();
		}
	}
    
    /**
     * Deletes the selected junk in the background and reports through onCleanCompleted.
     */
    private class TrashClearTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... arg0) {
			return clearTrashInBackground(arg0);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			onTrashCleared(result);
		}
		
		/**
		 * Reads item 0's clean size and clears only when it is positive. The returned size is
		 * capped at Integer.MAX_VALUE, so 3,000,000,000 bytes comes back as 2,147,483,647.
		 */
		protected synchronized Integer clearTrashInBackground(Void...arg0) {
			int cleanSizeSum = 0;
			long cleanSize = getItem(0).getCleanSize();
			cleanSizeSum = (int) Math.min(cleanSize, Integer.MAX_VALUE);
			if(cleanSize > 0){
				clearSelectedRubbish();
			}
			return cleanSizeSum;
		}
		
		protected void onTrashCleared(Integer result) {
			onCleanCompleted();
		}
	}

    /**
     * Hook for scan updates, empty by default; from is 0 for a cache update and 1 for junk scan
     * progress, and the second argument carries the cache totals.
     */
    protected void onResultUpdated(JunkFileScanner result, CacheResult rubbishResult,int from) {
    	
    }
    
	/**
	 * Deletes the paths of every selected RubbishInfoManager item, as files or whole folders. Then
	 * it clears five junk categories from the last scan result and removes folders those deletions
	 * left empty. Always returns true.
	 */
	public boolean clearSelectedRubbish() {
		RubbishInfoManager mAllRubbishInfoManager = RubbishInfoManager.getInstance();
		if(mAllRubbishInfoManager != null){
//Delete selected caches
			
				LinkedList<CleanItem2> mCanliuResultInfos;
				mCanliuResultInfos = mAllRubbishInfoManager
						.getSelectedItems();
				for (int i = 0; i < mCanliuResultInfos.size(); i++) {
					Iterator<String> iterator = mCanliuResultInfos.get(i)
							.getPaths().iterator();

					while (iterator.hasNext()) {
						File tmp = new File(iterator.next());
						Log.i("yhh", "clearSelectedTrash: " + tmp.toString());
						if (tmp.isFile() == true) {
							tmp.delete();
						} else if (tmp.isDirectory() == true) {
							FileUtils.deleteFolder(tmp);
						}
					}
				}		
			
		}
		// Without a result the group fields keep whatever an earlier call stored.
		if(rubbishResult != null){
			emptyDirGroup = rubbishResult.getResult(RubbishCategory.CategoryType.EMPTY_DIR);
	        tempFileGroup = rubbishResult.getResult(RubbishCategory.CategoryType.TEMP_FILE);
	        thumbFileGroup = rubbishResult.getResult(RubbishCategory.CategoryType.THUMB_FILE);
	        logFileGroup = rubbishResult.getResult(RubbishCategory.CategoryType.LOG_FILE);
	        lostFileGroup = rubbishResult.getResult(RubbishCategory.CategoryType.LOST_FILE);

		}
        // Clear the junk file groups
        clearFileGroup(emptyDirGroup);
        clearFileGroup(tempFileGroup);
        clearFileGroup(thumbFileGroup);
        clearFileGroup(logFileGroup);
        clearFileGroup(lostFileGroup);

        // Runs after all groups so parents emptied by every category are removed together.
        removeEmptyFolders(emptyFolders);
		return true;
	}

    /**
     * Sum of getClearedSize over every item.
     */
    public long getClearedSize() {
        long TotalSize = 0;
        for (int i = 0; i < getCount(); i++) {
            TotalSize += getItem(i).getClearedSize();
            Log.i("weimin-cleanadapter", "I = " + i + "getClearedSize = " + getItem(i).getClearedSize());
        }
        return TotalSize;
    }
	
	/**
	 * Sum of getCleanSize over every item.
	 */
	public long getTotalSize() {
		long TotalSize = 0;
		for (int i = 0; i < getCount(); i++)
			TotalSize += getItem(i).getCleanSize();
		return TotalSize;
	}
	
	/**
	 * Starts the media, junk and cache scans only when external storage is available, and returns
	 * that availability. startRubbishScan must run before registerCacheListener because it creates
	 * cacheScanner.
	 */
	public boolean startScan(){
		
			boolean needopti = com.lenovo.cleanmanager.StorageUtils.isSdcardAvailable();
			if(needopti){
				MediaSizeTask myMediaScanner = new MediaSizeTask();
				myMediaScanner.execute();
				
				boolean rubbishStarted = startRubbishScan();
				
				cacheScanner.registerCacheListener();
	            // Set again after registerCacheListener so both flags are up before either scan
	            // can report completion. With no storage root no rubbish scan runs, so only the
	            // cache listener is waited for.
	            listening = true;
	            scanning = rubbishStarted;
			}
		return needopti;
	}
	
    /**
     * Cancels both jobs and lowers both flags, so late cache info is dropped.
     */
    protected void cancelScan() {
        if (rubbishScanTask != null) {
            rubbishScanTask.cancel(true);
        }
        if (cacheScanner != null) {
            cacheScanner.cancelScan();
        }
        scanning = false;
        listening = false;
    }
	
	/**
	 * The trash task runs in the background while the cache free request runs on the calling
	 * thread, skipped when the summed cache size is zero. cacheScanner must already exist, so
	 * startRubbishScan has to have run.
	 */
	public void cleanAll() {
		TrashClearTask task = new TrashClearTask();
		task.execute();
		if(cacheScanner.getTotalCacheSize()>0){
			cacheScanner.freeStorage(getContext());
		}
	}
	
    /**
     * Fills the first three items: junk and APK sizes from their preference files, defaulting to
     * 0, and a media total computed synchronously. Each index passed matches the item's position.
     */
    public void restoreCleanSizes() {
        // Restores the stored clean sizes into the first three items
        long CleanSize = getContext().getSharedPreferences("Delete_Rubbish_Size",
                Context.MODE_PRIVATE).getLong("rubbish_size", 0);
        Log.i("weimin-cleanadapter", "come into update resume rubbish CleanSize = "+CleanSize);
        getItem(0).applyCleanResult(CleanSize, 0, getContext());
        CleanSize = getContext().getSharedPreferences("Delete_Apk_Size", Context.MODE_PRIVATE).getLong(
                "apk_size", 0);
        Log.i("weimin-cleanadapter", "come into update resume apk CleanSize = "+CleanSize);
        getItem(1).applyCleanResult(CleanSize, 1, getContext());
        CleanSize = getMediaTotalSize();
        getItem(2).applyCleanResult(CleanSize, 2, getContext());
    }

   /**
    * Called after TrashClearTask finishes.
    */
   public abstract void onCleanCompleted();
   /**
    * Called after MediaSizeTask stores the media size; does nothing by default.
    */
   protected void onCleanFinished() {}

	/**
	 * Fills a row view for the item at the given position.
	 */
	protected abstract void bindItemView(View view, CleanItem cleanItem,
			int position);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CleanItem item = getItem(position);
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(getContext());
			convertView = mInflater.inflate(ResourceHelper.getResourceId(getContext(), "layout", "cleanlistitem"), parent, false);
		}
		bindItemView(convertView, getItem(position), position);
		
		return convertView;

	}
}
