/*
 * Shares one process-wide icon cache by reference count: acquire creates the LruCache on first use
 * and counts a holder, and the release that brings the count to zero empties and drops it, after
 * which getCache returns null. Entries are weighed by bitmap bytes, and their bitmaps are recycled
 * when removed.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

public class ImageCache {
	private static int refCount = 0;
	private static int cacheSize = 6 * 1024 * 1024;
    private static LruCache<String, AppState.IconEntry> bitmapCache;
    public static void acquire(Context context)
    {
    	if(bitmapCache == null)
    	{		
    		int appHeapMax = StorageUtils.getAppHeapMax(context);      
    		// Capacity in bytes is a third of getAppHeapMax taken as megabytes: 96 gives 32 MB,
    		// 33554432 bytes.
    		cacheSize = (appHeapMax / 3) * 1024 * 1024;
    		bitmapCache = new LruCache<String, AppState.IconEntry>(cacheSize){
			@Override
			protected void entryRemoved(boolean evicted, String key, AppState.IconEntry oldValue, AppState.IconEntry newValue)
			{
				onEntryRemoved(evicted, key, oldValue, newValue);
			}
			
			@Override
			protected int sizeOf(String key, AppState.IconEntry value) 
			{				
				return computeEntrySize(key, value);
			}
    		
    		protected int computeEntrySize(String key, AppState.IconEntry value){
    			int size = 0;
    			
    			try
    			{
    				if(value.icon != null){
		    			size = ((BitmapDrawable)value.icon).getBitmap().getByteCount();
    				}
    			} catch(Exception e) {}
    			
    			return size;
    		}
    		
    		// LruCache also calls this when a put replaces a key and during evictAll, and the old
    		// bitmap is recycled in every case, not only on eviction.
    		protected void onEntryRemoved(boolean evicted, String key, AppState.IconEntry oldValue, AppState.IconEntry newValue)
    		{
    			try
    			{
    				if(oldValue.icon != null){
	    				BitmapDrawable icon = (BitmapDrawable)oldValue.icon;
	    				StorageUtils.recycleBitmap(icon);
    				}
    			} catch(Exception e) {}
    		}
    		};
    	}

    	refCount ++;
    }
    
    public static LruCache<String, AppState.IconEntry> getCache()
    {
    	return bitmapCache;
    }
    
    public static void release()
    {
    	refCount --;
    	if(refCount == 0 && bitmapCache != null)
    	{
	    	LruCache<String, AppState.IconEntry> cacheTmp = bitmapCache;
	    	// The field is cleared before evictAll, so getCache already returns null while the old
	    	// entries are being recycled.
	    	bitmapCache = null;
	    	cacheTmp.evictAll();
	    	
    	}
    }
}
