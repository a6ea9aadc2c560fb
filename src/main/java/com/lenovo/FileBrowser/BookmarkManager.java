/*
 * Keeps bookmarked paths in memory as a map whose key and value are the same path. It mirrors them
 * to the "bookmarkname" preferences as a count under "bookmarknum" plus one entry per
 * "bookmarkitem" index. loadBookmarks replaces the map from storage and saveBookmarks writes it
 * back, while addBookmark and removeBookmark change only the map until the next save. Adding a
 * path twice keeps one entry.
 */
package com.lenovo.FileBrowser;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.common.util.AppState;
import com.lenovo.common.util.StorageUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BookmarkManager {
    private Context context;
    private HashMap<String, String> items = new HashMap<String, String>();
    private SharedPreferences prefs;

    public BookmarkManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("bookmarkname", Context.MODE_PRIVATE);
    }
    public void loadBookmarks(){
        int libNum = prefs.getInt("bookmarknum", 0);
        
        String libItem;
        items.clear();
        for (int i = 0; i < libNum; i++) {
            libItem = prefs.getString("bookmarkitem" + i, null);
            if (libItem != null) {
                // The native or external root is dropped while it is not mounted, so a save after
                // such a load removes it from storage too.
                if ((libItem.equals(AppState.rootPathNative) && (!StorageUtils.isPathMounted(context, libItem)))
                || (libItem.equals(AppState.rootPathExternal) && (!StorageUtils.isPathMounted(context, libItem)))) {
                    continue;
                } else {
                    items.put(libItem, libItem);
                }
            }
        }  
    }
    public void saveBookmarks(){
        int i = 0;
        int libNum = items.size();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("bookmarknum", libNum);
        Iterator iter = items.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entryitem = (Map.Entry) iter.next();
            String key = (String) entryitem.getKey();
            // Indexes follow HashMap order, not insertion order; entries past the new count stay
            // in the file, but load stops at bookmarknum.
            editor.putString("bookmarkitem" + i, key);
            i++;
        }  
        editor.commit();
    }
    
    public HashMap<String, String> getItems(){
        return items;
    }

    public boolean addBookmark(String item) {
            String newItem = item;
            items.put(newItem, newItem);
        return true;
    }

    public boolean removeBookmark(String item) {
        items.remove(item);        
        return true;
    }

}
