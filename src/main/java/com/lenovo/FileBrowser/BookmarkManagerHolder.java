/*
 * Shares one BookmarkManager through a static reference count: the first acquire creates it, and
 * the release that brings the count to zero drops it.
 */
package com.lenovo.FileBrowser;

import android.content.Context;

public class BookmarkManagerHolder {
    public static BookmarkManager instance = null;
    private static int refCount = 0;

    public static void acquire(Context context) {

        if (instance == null){
            instance = new BookmarkManager(context);
        }
        refCount++;
    }

    public static void release() {
        refCount--;
        if ((refCount == 0) && (instance != null))
            instance = null;
    }
}
