/*
 * Keeps one shared, reference-counted array of seven file loaders, indexed by category offset from
 * the recent-files mode, and answers item, size and count queries for a category. acquire creates
 * the array on first use and release tears it down when the last holder leaves, so each acquire
 * needs a matching release. For the recent-files category the answers come from that loader alone;
 * for any other category its own loader's results are added to the per-type data the recent-files
 * loader keeps.
 */
package com.lenovo.categorybrowser;

import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryWorkers {
    // workers[0] is the recent-files loader; other entries are indexed by mode ordinal offset from FB_RECENTFILE
    private static BaseFileLoader[] workers = null;
    /**
     * Number of acquire calls not yet matched by release; the array is kept while this is above
     * zero.
     */
    private static int refCount = 0;
    
    public static synchronized BaseFileLoader[] acquire() {
        if(workers == null)
            workers = new BaseFileLoader[7];
        refCount++;
        return workers;
    }
    
    /**
     * When the count reaches zero, every loader is cancelled and its items released before the
     * array is dropped, so the next acquire starts with a fresh, empty array.
     */
    public static synchronized void release() {
        refCount--;
        if(refCount == 0 && workers != null) {
            synchronized(workers) {
                for(int i = 0; i < 7; i++) {
                    BaseFileLoader worker = workers[i];
                    if(worker != null) {
                        worker.cancel();
                        worker.releaseItems();
                    }
                }
            }
            workers = null;
        }
    }
    
    public static synchronized List<FileItem> getItems(int modeOrdinal) {
        BaseFileLoader work = getWorker(modeOrdinal);
        if(modeOrdinal == AppState.BrowserCategory.FB_RECENTFILE.ordinal()) {
            if(work != null) return StorageUtils.copyItems(work.getItems());
        }
        else {
            if(workers != null) {
                // Other categories need both their own loader and the recent loader; if either is
                // missing, an empty list is returned.
                CategoryFileLoader workRec = (CategoryFileLoader)workers[0];
                if(work != null && workRec != null) {
                    return StorageUtils.mergeFileItems(work.getItems(), workRec.getFilesByType(modeOrdinal));
                }
            }
        }
        return new ArrayList<FileItem>();
    }
    
    public static BaseFileLoader getWorker(int modeOrdinal) {
        BaseFileLoader work = null;
        // Example: a category whose ordinal is three past FB_RECENTFILE maps to index 3; ordinals
        // below FB_RECENTFILE, or seven or more past it, give null.
        modeOrdinal = modeOrdinal - AppState.BrowserCategory.FB_RECENTFILE.ordinal();
        if(workers != null && modeOrdinal < workers.length && modeOrdinal >= 0) {
            work = workers[modeOrdinal];
        }
        return work;
    }
    
    public static synchronized long getTotalSize(int modeOrdinal) {
        long size = 0;
        BaseFileLoader work = getWorker(modeOrdinal);
        
        if(modeOrdinal == AppState.BrowserCategory.FB_RECENTFILE.ordinal()) {
            if(work != null) size = work.getTotalSize();
        }
        else if(workers != null) {
            CategoryFileLoader workRec = (CategoryFileLoader)workers[0];
            if(work != null && workRec != null) {
                size = work.getTotalSize();
                size += workRec.getTotalSize(modeOrdinal);
            }
        }
        return size;
    }
    
    public static synchronized int getCount(int modeOrdinal) {
        int count = 0;
        BaseFileLoader work = getWorker(modeOrdinal);
        
        if(modeOrdinal == AppState.BrowserCategory.FB_RECENTFILE.ordinal()) {
            if(work != null) count = work.getCount();
        }
        else if(workers != null) {
            CategoryFileLoader workRec = (CategoryFileLoader)workers[0];
            if(work != null && workRec != null) {
                count = work.getCount();
                count += workRec.getTypeCount(modeOrdinal);
            }
        }
        return count;
    }
}
