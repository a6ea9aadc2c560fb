/*
 * Reference-counted holder for one shared HistoryList: the first acquire creates it, each release
 * lowers the count, and reaching zero drops the instance.
 */
package com.lenovo.FileBrowser;

import android.content.Context;

public class HistoryHolder {
  private static int refCount = 0;
  public static HistoryList instance = null;
  
  public static void acquire(Context context) {
    if (instance == null)
      instance = new HistoryList(context);
    
    refCount++;
  }
  
  public static void release() {
    refCount--;
    
    if ((refCount  == 0) && (instance != null))
      instance = null;
  }
}
