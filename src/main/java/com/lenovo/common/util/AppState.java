package com.lenovo.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.lenovo.FileBrowser.FileBrowserPrefs;
import com.lenovo.FileBrowser.Pad.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is not supposed to be instantialized.
 * access static fileds/methods by class name
 *
 */
public final class AppState {

	public static final class ListItemInfo
	{
        /**
         * the icon of the Item to display 
         */
        public  Drawable icon;
        /**
         * the display name of the Item
         */
        public  String  name;
        /**
         * a short paragraph displayed under the name
         */
        public  String  summary;
        /**
         * the path of item, this is the unique key for item 
         */
        public  String  path;
        /**
         * indicating whether the Item is a selected one when displaying with mutiple checkbox or radiobuttons 
         */
        public  boolean isChecked=false;
        /**
         * indicating whether the Item is a enabled one when displaying with mutiple checkbox or radiobuttons 
         */
        public  boolean isEnabled=false;
        public  int     count;
	}
	
	public enum OperationType
	{
		OPE_COPY,
		OPE_CUT,
		OPE_ZIP,
		OPE_CLEANMODE;
	}
	
	public enum BrowserCategory {
		FB_CARD, FB_CARD2, FB_OTG1, FB_OTG2, FB_RECENTFILE, FB_APP, FB_IMAGE, FB_DOC, FB_MUSIC, FB_VIDEO, FB_COMPRESS, FB_BOOKMARK, 
		FB_HISTORY, FB_STORAGEINFO, FB_GLOBALSEARCH,FB_OTHER, FB_HOME, FB_CATEGORY, FB_QUICK,
		FB_TOOLS, FB_NETCARD,FB_NULL;
		/**
		 * Inverse of ordinal(). Valid values are 0 to 21 for the 22 constants, so reordering the
		 * constants changes what a stored ordinal maps to.
		 */
		public static BrowserCategory fromOrdinal(int ordinal) {
		   if (ordinal < 0 || ordinal >= values().length) {
		     throw new IndexOutOfBoundsException("Invalid ordinal");
		   }

		   return values()[ordinal];
		}
    }
	
	public static final class IconEntry{
		public String name;
		public Drawable icon;
		public boolean selected;
	}
		
	/**
	 * Built once at class load. The leading dot makes File.isHidden() true, so listings skip this
	 * folder unless hidden files are shown.
	 */
	public static final String appDirectory = Environment.getExternalStorageDirectory() + "/.FileBrowser/";
	/** the tag indicating whether the sdcard present */
	public static boolean sdcardMounted = false;
	public static boolean showHiddenFiles = false;
	public static String defaultFolderName = "lenovofolder";
	public static boolean trackingEnabled = false;
	/** the tag indicating whether run on a phone or a tablet */
	public static boolean isTablet = StorageUtils.isTablet();
	/** the memory limit of the device */																								
	public final static boolean isLowMemory = StorageUtils.isLowMemory();

	public static String rootPathNative = null;
	public static String rootPathExternal = null;
	public static String rootPathOtg = null;
	public static String rootPathOther = null;
	/** the date format to display in list view */
    public static String dateFormat = "yyyy-MM-dd HH:mm";  
	/**
	 * folderNames and folderNameResIds are parallel: entry i is labelled with string i. Keep both
	 * the same length and order.
	 */
	public static final String[] folderNames = new String[] {"Download", "DCIM", "Audio", "Bluetooth", "Contact"};
	public static final int[] folderNameResIds = new int[] {R.string.File_MyDownloads, R.string.File_MyDCIM, R.string.File_MyAudios, R.string.File_MyBluetooth, R.string.File_MyContacts};
	public static String charsetUtf = "UTF-8";
	public static String charsetGbk = "GBK";

	public static int iconSize = 480;
	public static boolean isCopying = false;
	public static boolean isCutting = false;
	public static boolean isZipping = false;
	
	/** indicating that is the device support Bluetooth */
	public static boolean supportsBluetooth = StorageUtils.supportsBluetooth();
	 
	public static HashMap<String, ListItemInfo> itemCache = null;
	public static List<FileItem> selectionList = new ArrayList<FileItem>();
	public static List<Integer> resIdList = new ArrayList<Integer>();
	public static List<FileItem> clipboardList = new ArrayList<FileItem>();
	
	public static InstalledAppCache helper;
	
	public static FileBrowserPrefs fbHelper = null;
	public static boolean clipboardIsCut = false;

	/**
	 * Reference-counted map from default folder name to its localized label. The first init builds
	 * it and the release that brings the count to zero drops it.
	 */
	public static class DefaultFolderNames
	{
		private static int refCount = 0;
		private static HashMap<String, String> nameMap = null;
		
		public static void init(Context context)
		{
			if(refCount <= 0) {
				nameMap = new HashMap<String, String>();
				final int itemsSize = folderNames.length;
				boolean bSupportBT = StorageUtils.supportsBluetooth();
				for(int i = 0; i < itemsSize; i++) {
					//for package with no bluetooth feature
					if(!bSupportBT && folderNames[i].equals("Bluetooth")) {
						continue;
					}
					nameMap.put(folderNames[i], context.getString(folderNameResIds[i]));
				}
			}
			// Every init counts, including ones that reuse the existing map, so each needs a
			// matching release.
			refCount ++;
		}
		
		public static void release()
		{
			refCount --;
			if(refCount == 0 && nameMap != null) {
				nameMap = null;
			}
		}
		
		public static HashMap<String, String> getNameMap()
		{
			// Null while no init is outstanding.
			return nameMap;
		}
	}
	
	/**
	 * Shares one InstalledAppCache in helper. The last release closes it before dropping it.
	 */
	public static class InstalledAppCacheHolder
	{
		private static int refCount = 0;
		
		public static void acquire(Context context)
		{
			if(helper == null) {
				helper = new InstalledAppCache(context);
			}
			refCount ++;
		}
		
		public static void release()
		{
			refCount --;
			if(refCount == 0 && helper != null) {
				helper.close();
				helper = null;
			}
		}
	}
	
	public static class FileBrowserHolder
	{
		private static int refCount = 0;
		
		public static void acquire(Context context)
		{
			if(fbHelper == null) {
				fbHelper = new FileBrowserPrefs(context);
			}
			refCount ++;
		}
		
		public static void release()
		{
			refCount --;
			if(refCount == 0 && fbHelper != null) {
				fbHelper = null;
			}
		}
	}
	
	/**
	 * Clearing before dropping also empties the map for any code that kept its own reference to
	 * it.
	 */
	public static class ItemCacheHolder
	{
		private static int refCount = 0;
		
		public static void acquire()
		{
			if(itemCache == null) {
				itemCache = new HashMap<String, ListItemInfo>();
			}
			refCount ++;
		}
		
		public static void release()
		{
			refCount --;
			if(refCount == 0 && itemCache != null) {
				itemCache.clear();
				itemCache = null;
			}
		}
	}
}
