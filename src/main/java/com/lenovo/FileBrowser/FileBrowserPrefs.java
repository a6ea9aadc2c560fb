/*
 * Wraps Android SharedPreferences for the browser's settings and bookkeeping values. The instance
 * methods read and write a private file opened once in the constructor. The static methods open
 * the separate "preference_common" file on each call, so the two groups of keys live in different
 * stores and must be read back through the matching accessor. Every setter writes one key through
 * an editor and commits it synchronously, and every getter returns a fixed default when its key
 * was never written.
 */
package com.lenovo.FileBrowser;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.common.util.AppState;
import com.lenovo.common.util.AppState.BrowserCategory;
import com.lenovo.common.util.StorageUtils;

public class FileBrowserPrefs {

  // FileBrowser Preference File
  private static final String PREFERENCE_NAME = "com.lenovo.FileBrowser.Pad_preferences";
  /**
   * These key names are public, so other code can reach the same entries in the instance
   * preference file.
   */
  public static final String HIDDEN_DIRS       = "FileBrowserShowHiddenDirs";
  public static final String EXTENSIONS       = "FileBrowserShowExtensions";
  public static final String SMALL_PIC       = "FileBrowserShowSmallPic";
  public static final String SIMPLE_LIST       = "FileBrowserSimpleList";
  public static final String LAST_VERSION       = "FileBrowserLastVersion";

  /**
   * Opened once in the constructor and shared by every instance getter and setter.
   */
  private SharedPreferences prefs;
  private Context context;

  public FileBrowserPrefs(Context context) {
    this.context = context;    
    // MODE_PRIVATE keeps the file readable only by this app.
    prefs = this.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
  }

  public boolean isSimpleList() {
    return prefs.getBoolean(SIMPLE_LIST, false);
  }

  public boolean isShowHiddenDirs() {
    return prefs.getBoolean(HIDDEN_DIRS, false);
  }

  public void setShowHiddenDirs(boolean show) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(HIDDEN_DIRS, show);
    // commit writes the value before returning, so a later read sees it; its boolean result is
    // ignored here.
    editor.commit();
  }

  /**
   * Only categories whose ordinal lies between FB_RECENTFILE and FB_HISTORY inclusive have a
   * stored time, keyed by StorageUtils.getModeKey. Any other category yields 0 without touching
   * the store.
   */
  public long getModeTime(AppState.BrowserCategory mode) {
    if(mode.ordinal() >= BrowserCategory.FB_RECENTFILE.ordinal() && mode.ordinal() <= BrowserCategory.FB_HISTORY.ordinal())
        return prefs.getLong(StorageUtils.getModeKey(mode), 0);
    return 0;
  }
  
  /**
   * Uses the same ordinal range as getModeTime. Writes for categories outside it are dropped
   * without notice, so those categories always read back as 0.
   */
  public void setModeTime(AppState.BrowserCategory mode, long time) {
    if(mode.ordinal() >= BrowserCategory.FB_RECENTFILE.ordinal() && mode.ordinal() <= BrowserCategory.FB_HISTORY.ordinal()){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(StorageUtils.getModeKey(mode), time);
        editor.commit();
    }
  }
  
  public boolean isShowExtensions() {
	    return prefs.getBoolean(EXTENSIONS, false);
  }
  
  public boolean isShowSmallPic() {
	    // Unlike the other flags, small pictures default to on when the key is absent.
	    return prefs.getBoolean(SMALL_PIC, true);
}
  
  /**
   * Static and tied to the "preference_common" file rather than the instance file, so only
   * getLastVersion reads this value back.
   */
  public static void setLastVersion(Context context,String version) {
    SharedPreferences packageCommonPrefs = context.getSharedPreferences("preference_common",
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = packageCommonPrefs.edit();
    editor.putString(LAST_VERSION, version);
    editor.commit();
  }
  
  public static String getLastVersion(Context context) {
    return context.getSharedPreferences(
            "preference_common",
            Context.MODE_PRIVATE).getString(
            LAST_VERSION, "");
  }
  public long getCleanLastTime() {
    return prefs.getLong("CleanLastTime", 0);
  }
  
  public void setCleanLastTime(long time) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("CleanLastTime",time);
    editor.commit();
  }
  public long getCleanLastSize() {
    return prefs.getLong("CleanLastSize", 0);
  }
  
  /**
   * Stores the argument under CleanLastSize; getCleanLastSize returns 0 until this has run.
   */
  public void setCleanLastSize(long time) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("CleanLastSize",time);
    editor.commit();
  }
  /**
   * Read from the common file like the other static accessors, and false until a value is saved.
   */
  public static boolean isAskNextDialogCleanLarge(Context context) {
      return context.getSharedPreferences(
              "preference_common",
              Context.MODE_PRIVATE).getBoolean(
              "ask_next_dialog_clean_large", false);
  }
  
  public static void setAskNextDialogCleanLarge(Context context,boolean value) {
      SharedPreferences packageCommonPrefs = context.getSharedPreferences("preference_common",
              Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = packageCommonPrefs.edit();
      editor.putBoolean("ask_next_dialog_clean_large", value);
      editor.commit();
  }
  
  public long getKeyTransferLastTime() {
    return prefs.getLong("KeyTransferLastTime", 0);
  }
  
  public void setKeyTransferLastTime(long time) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("KeyTransferLastTime",time);
    editor.commit();
  }
  
  public long getKeyTransferLastSize() {
    return prefs.getLong("KeyTransferLastSize", 0);
  }
  
  public void setKeyTransferLastSize(long size) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("KeyTransferLastSize",size);
    editor.commit();
  }
  
  public static String getLastViewPath(Context context) {
    return context.getSharedPreferences(
            "preference_common",
            Context.MODE_PRIVATE).getString(
            "lastViewPath", "");
  }
  
  /**
   * Stored in the common file; getLastViewPath returns its given default until a path has been
   * saved.
   */
  public static void setLastViewPath(Context context,String currentPath) {
      SharedPreferences packageCommonPrefs = context.getSharedPreferences("preference_common",
              Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = packageCommonPrefs.edit();
      editor.putString("lastViewPath", currentPath);
      editor.commit();
    }
}
