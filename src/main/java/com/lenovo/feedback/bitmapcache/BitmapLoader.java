/*
 * Loads bitmaps through the shared BitmapCache singleton and decodes from disk only on a cache
 * miss. It records each path it put into the cache, so releaseAll can evict exactly those. The
 * caller supplies the BitmapDecoder, which keeps decoding options out of this class.
 */
package com.lenovo.feedback.bitmapcache;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

public class BitmapLoader {

    private HashSet<String> loadedPaths = new HashSet<String>();


    public static interface BitmapDecoder {
        public Bitmap decode(String path);
    }

    public Bitmap loadBitmap(String imgPath, BitmapDecoder method) {
        if (TextUtils.isEmpty(imgPath)) return null;

        Bitmap target = BitmapCache.getInstance().get(imgPath);
        if (target == null) {
            File file = new File(imgPath);
            // Decoding is skipped when the file is missing, and null decoder output is neither
            // cached nor recorded, so the caller gets null.
            if (file.exists()) {
                target = method.decode(imgPath);
                if (target != null) {
                    BitmapCache.getInstance().put(imgPath, target);
                    loadedPaths.add(imgPath);
                }
            }
        }

        return target;
    }

    // Recycles every bitmap this loader put into the shared cache; the loader is unusable afterwards.
    public void releaseAll() {
        Iterator<String> iter = loadedPaths.iterator();
        while (iter.hasNext()) {
            String path = iter.next();
            // The cache is shared, so this recycles the bitmap even if another loader received the
            // same path as a cache hit.
            BitmapCache.getInstance().evict(path);
        }
        loadedPaths.clear();
        loadedPaths = null;
    }
}
