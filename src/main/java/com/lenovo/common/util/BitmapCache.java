/*
 * Keeps one process-wide LRU cache of list-item info keyed by string, shared by reference count.
 * init builds the cache on its first call and increments the count on every call. release
 * decrements the count and, at zero, detaches the cache and evicts everything. Each entry is
 * weighed by its icon bitmap's byte count. An entry that leaves the cache has its icon passed to
 * StorageUtils.recycleBitmap unless it is checked, so each init needs one matching release.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

public class BitmapCache {
    private static LruCache<String, AppState.ListItemInfo> cache;
    private static int refCount = 0;
    /**
     * Byte budget for the cache; init overwrites it with a quarter of the app heap limit before
     * the cache is built.
     */
    private static int maxCacheSize = 6 * 1024 * 1024;

    public static void init(Context context) {
        if (null == cache) {
            int heapMax = StorageUtils.getAppHeapMax(context);
            // Example: a heap value of 64 gives (64/4)*1024*1024 = 16,777,216 bytes. Integer
            // division drops the remainder first, so 66 gives the same budget.
            maxCacheSize = (heapMax / 4) * 1024 * 1024;

            cache = new LruCache<String, AppState.ListItemInfo>(maxCacheSize) {
                @Override
                protected void entryRemoved(boolean evicted, String key, AppState.ListItemInfo oldValue, AppState.ListItemInfo newValue) {
                    // LruCache calls this for evictions and also when an entry is replaced by put
                    // or removed, so the old value's icon is released in each of those cases.
                    releaseEvicted(evicted, key, oldValue, newValue);
                }

                @Override
                protected int sizeOf(String key, AppState.ListItemInfo value) {
                    return sizeOfValue(key, value);
                }

                // An entry without an icon, or whose icon is not a BitmapDrawable (the cast throws
                // and is swallowed), weighs 0 and never counts toward the budget.
                protected int sizeOfValue(String key, AppState.ListItemInfo value) {
                    int retVal = 0;
                    try {
                        if (null != value.icon) {
                            retVal += ((BitmapDrawable)value.icon).getBitmap().getByteCount();
                        }
                   } catch(Exception e) {
                   }
                    return retVal;
                }

                protected void releaseEvicted(boolean evicted, String key, AppState.ListItemInfo oldValue, AppState.ListItemInfo newValue) {
                    try {
                        // Checked entries keep their bitmap so a selected item's icon stays usable
                        // after it leaves the cache.
                        if (null != oldValue.icon && !oldValue.isChecked) {
                            StorageUtils.recycleBitmap((BitmapDrawable)oldValue.icon);
                        }
                    } catch(Exception e) {
                    }
                }
            };

        }
        refCount++;
    }

    public static LruCache<String, AppState.ListItemInfo> getCache() {
        return cache;
    }

    public static void release () {
        refCount--;
        if (refCount == 0) {
            if (null != cache) {
                // The static field is cleared before evictAll so getCache already returns null
                // while entryRemoved runs for each entry.
                LruCache<String, AppState.ListItemInfo> mCacheTmp = cache;
                cache = null;
                mCacheTmp.evictAll();
            }
        }
    }

}
