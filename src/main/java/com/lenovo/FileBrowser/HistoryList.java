/*
 * Keeps a set of history paths in memory, each mapped to its insertion index stored as a decimal
 * string, and persists them to the "historyname" preferences file. load rebuilds the map from
 * numbered keys, and save writes it back ordered by those indices. add and remove change only the
 * in-memory map until save is called.
 */
package com.lenovo.FileBrowser;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.common.util.AppState;
import com.lenovo.common.util.StorageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryList {
  private Context context;

  private HashMap<String, String> items = new HashMap<String, String>(50);
  private SharedPreferences prefs;
  

  public HistoryList(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences("historyname", Context.MODE_PRIVATE);
  }

  public void load() {
    int libNum = prefs.getInt("historynum", 0);
    
    items.clear();
    
    // Each kept path keeps its original slot number i, so skipped entries leave gaps; save closes
    // these gaps by renumbering from 0.
    for (int i = 0; i < libNum; i++) {
      String libItem = prefs.getString("historyitem" + i, null);
      // A native or external root entry is dropped while that storage is not mounted; any other
      // non-null path is kept.
      if (libItem != null &&
        (!libItem.equals(AppState.rootPathNative) || StorageUtils.isPathMounted(context, AppState.rootPathNative))
          && (!libItem.equals(AppState.rootPathExternal) || 
               StorageUtils.isPathMounted(context, AppState.rootPathExternal)))
        items.put(libItem, String.valueOf(i));
    }
  }

  public void save() {
    int libNum = items.size();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("historynum", libNum);
    Map.Entry<String, String> iPItem;

    List<Map.Entry<String, String>> hList = new ArrayList<Map.Entry<String, String>>(items.entrySet());

    // Indices are compared as numbers, not strings, so "10" sorts after "9". For example, values
    // 0, 2 and 10 are written to historyitem0, historyitem1 and historyitem2 in that order.
    Collections.sort(hList, new Comparator<Map.Entry<String, String>>() {

      @Override
      public int compare(Map.Entry<String, String> object1,
          Map.Entry<String, String> object2) {
        int filesize1 = Integer.valueOf(object1.getValue()).intValue();
        int filesize2 = Integer.valueOf(object2.getValue()).intValue();
        if (filesize1 > filesize2)
          return 1;
        else if (filesize1 < filesize2)
          return -1;
        else
          return 0;
      }

    });

    for (int i = 0; i < hList.size(); i++) {
      iPItem = hList.get(i);
      editor.putString("historyitem" + i, iPItem.getKey());
    }
    editor.commit();
  }

  public HashMap<String, String> getItems() {
    return items;
  }

  public boolean add(String item) {
    String newItem = item;
    items.put(newItem, String.valueOf(items.size()));

    return true;
  }

  public boolean remove(String item) {
    items.remove(item);
    return true;
  }
}
