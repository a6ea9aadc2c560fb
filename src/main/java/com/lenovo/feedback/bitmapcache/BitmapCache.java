/*
 * Keeps decoded bitmaps in memory by key in two tiers, and both tiers hold SoftReference wrappers,
 * so the collector can still reclaim the pixels. put writes to the access-ordered strongCache, and
 * once that map passes 30 entries its least recently used entry is pushed into the unbounded
 * softCache. get looks in strongCache first and then in softCache, while evict drops a key and
 * recycles its bitmap. strongCache is guarded by locking on itself, and softCache relies on
 * ConcurrentHashMap.
 */
package com.lenovo.feedback.bitmapcache;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapCache {

    private static BitmapCache instance;
    private HashMap<String, SoftReference<Bitmap>> strongCache = new LinkedHashMap<String, SoftReference<Bitmap>>(15, 0.75F, true) {
        
        // Entries dropped from the access-ordered map move to the secondary cache.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
            boolean removed = false;
            // This runs after each insert, so the map never holds more than 30 entries: the 31st
            // put moves the entry accessed longest ago into softCache and drops it here.
            if (size() > 30) {
                softCache.put(eldest.getKey(), eldest.getValue());
                removed = true;
            }

            return removed;
        }
    };
    private ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(15);

    private BitmapCache() {
    }

    public static BitmapCache getInstance() {
        if (instance == null)
            instance = new BitmapCache();

        return instance;
    }

    public Bitmap get(String key) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(key)) {
            synchronized (strongCache) {
                SoftReference<Bitmap> reference = strongCache.get(key);
                // A strongCache hit returns the referent directly, which is null if the collector
                // cleared it, and softCache is then not consulted.
                if (reference != null) {
                    strongCache.remove(key);
                    strongCache.put(key, reference);
                    return reference.get();
                }
            }

            SoftReference<Bitmap> reference = softCache.get(key);
            if (reference != null) {
                bitmap = reference.get();
                // Cleared references are pruned from softCache when read, and live softCache hits
                // stay there without being promoted back to strongCache.
                if (bitmap == null) {
                    softCache.remove(key);
                }
            }
        }

        return bitmap;
    }

    public boolean evict(String key) {
        if (TextUtils.isEmpty(key)) return false;

        SoftReference<Bitmap> reference = null;
        synchronized (strongCache) {
            reference = strongCache.remove(key);
            // softCache is checked only when the key is absent from strongCache.
            if (reference == null) {
                reference = softCache.remove(key);
            }
        }

        if (reference != null) {
            Bitmap bitmap = reference.get();
            reference.clear();

            // Returns true only when a live bitmap that was not yet recycled is recycled here; a
            // missing key or a cleared reference gives false.
            if (bitmap != null && !bitmap.isRecycled()) {
                try {
                    bitmap.recycle();
                    System.gc();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        }

        return false;
    }

    public void put(String key, Bitmap bitmap) {
        synchronized (strongCache) {
            strongCache.put(key, new SoftReference<Bitmap>(bitmap));
        }
    }
}
