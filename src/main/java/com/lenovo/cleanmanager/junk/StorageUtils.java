/*
 * Reports storage sizes in bytes as block count times block size from StatFs: free, total and used
 * for the data partition, and the same summed over the external volumes getMountPoints picks from
 * /proc/mounts. getStoragePaths lists mounted volumes by calling StorageManager's getVolumePaths
 * and getVolumeState through reflection, falling back to the primary external storage directory.
 * Failures are printed and turn into 0, an empty list or that fallback rather than exceptions.
 */
package com.lenovo.cleanmanager.junk;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class StorageUtils {
	/**
	 * Available blocks times block size; stays 0 when StatFs rejects the path.
	 */
	public static long getDataAvailableSize() {
		long freeSpace = 0L;
		try {
			StatFs sficd = new StatFs(Environment.getDataDirectory().getPath());
			long blocSize = sficd.getBlockSize();
			long freeBlock = sficd.getAvailableBlocks();
			freeSpace = freeBlock * blocSize;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return freeSpace;
	}

	/**
	 * Sums free bytes over each mount point from getMountPoints; a path StatFs rejects adds 0, and
	 * no matching mounts gives 0.
	 */
	public static long getExternalAvailableSize() {
		long size = 0L;
		ArrayList<String> list = getMountPoints();
		if (null != list) {
			Iterator<String> i = list.iterator();
			while (i.hasNext()) {
				String str = i.next();
				try {
					StatFs sfe00 = new StatFs(str);
					long blockSize = sfe00.getBlockSize();
					long freeBlock = sfe00.getAvailableBlocks();
					size += freeBlock * blockSize;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		return size;
	}
	
	@SuppressWarnings("rawtypes")      
    public static ArrayList<File> getStoragePaths(Context context) {
		String[] paths = null;
		Class mStorageManager = null;
		Method mMethodGetPaths = null;
		Method mgetState = null;
		ArrayList<File> pathList = new ArrayList<File>();
		try {        
			mStorageManager = Class.forName("android.os.storage.StorageManager");      
		} catch (ClassNotFoundException e1) {        
			e1.printStackTrace();      
		}
		Log.d("qrs", "mStorageManager = "+mStorageManager);
		if(null == context){
			pathList = null;
			return pathList;
		}
		Object realstorage = context.getSystemService(Context.STORAGE_SERVICE);        
		if ((mStorageManager == null) || (realstorage == null)) {        
			pathList.add(Environment.getExternalStorageDirectory()); 
			return pathList;
		}else{        
			try {        
				// Both methods are looked up before either is used; the fallback is returned if
				// either lookup fails.
				mMethodGetPaths = realstorage.getClass().getMethod("getVolumePaths");      
				mgetState =  realstorage.getClass().getMethod("getVolumeState", String.class);
			} catch (NoSuchMethodException e) {        
				e.printStackTrace();      
			}        
			if (mMethodGetPaths == null) {  
				Log.d("qrs","getVolumePaths not found");
				pathList.add(Environment.getExternalStorageDirectory()); 
				return pathList;      
			}
			if(mgetState == null){
				Log.d("qrs","getVolumeState not found");
				pathList.add(Environment.getExternalStorageDirectory()); 
				return pathList;   
			}
			try {        
				paths = (String[]) mMethodGetPaths.invoke(realstorage);      
			} catch (IllegalArgumentException e) {        
				e.printStackTrace();      
			} catch (IllegalAccessException e) {        
				e.printStackTrace();      
			} catch (InvocationTargetException e) {        
				e.printStackTrace();      
			}
			if (paths == null) {
				pathList.add(Environment.getExternalStorageDirectory());
				return pathList;
			}
			for(int i=0;i<paths.length;i++){
				Log.d("qrs","path [ " + i + "]= " + paths[i]);
				try {
					// A volume whose state call throws is skipped and the loop goes on.
					if(mgetState.invoke(realstorage, paths[i]).equals(Environment.MEDIA_MOUNTED))
						pathList.add(new File(paths[i]));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}    
		return pathList;
	}
	
	/**
	 * Keeps /proc/mounts lines that start with /dev and mention vold, minus asec, mmcblk and loop
	 * entries, then drops the system root, data, /cache, /persist and /preload mount points.
	 * Returns the mount-point column; any error ends reading and returns what was collected.
	 */
	public static ArrayList<String> getMountPoints() {
		ArrayList<String> mountList = new ArrayList<String>();
		BufferedReader bufReader = null;
		try {
			String buffer;
			bufReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File("/proc/mounts"))));

			String dataPath = Environment.getDataDirectory().getAbsolutePath();
			String rootPath = Environment.getRootDirectory().getAbsolutePath();
			while ((buffer = bufReader.readLine()) != null) {
				if (buffer.startsWith("/dev")
						&& !buffer.contains("/asec")
						&& buffer.contains("vold")
						&& !buffer.contains("mmcblk")
						&& !buffer.contains("loop")) {
					String[] splits = buffer.split(" ");
					if((splits[1].equals(rootPath))
							|| (splits[1].equals(dataPath))
							|| (splits[1].equals("/cache"))
							|| (splits[1].equals("/persist"))
							|| (splits[1].equals("/preload")))
						    continue;
					mountList.add(splits[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return mountList;
	}
	
	/**
	 * Total blocks times block size; 0 when StatFs rejects the path.
	 */
	public static long getDataTotalSize() {
		long totalSpace = 0L;
		try {
			StatFs sficd = new StatFs(Environment.getDataDirectory().getPath());
			long blocSize = sficd.getBlockSize();
			long totalBlock = sficd.getBlockCount();
			totalSpace = totalBlock * blocSize;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return totalSpace;
	}

	public static long getExternalTotalSize() {
		long size = 0L;
		ArrayList<String> list = getMountPoints();
		if (null != list) {
			Iterator<String> i = list.iterator();
			while (i.hasNext()) {
				String str = i.next();
				try {
					StatFs sfe00 = new StatFs(str);
					if (null != sfe00) {
						long blockSize = sfe00.getBlockSize();
						long allBlock = sfe00.getBlockCount();
						size += allBlock * blockSize;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		return size;
	}

	/**
	 * Total and available come from separate StatFs reads, so the difference can shift if usage
	 * changes between them.
	 */
	public static long getDataUsedSize() {
		return getDataTotalSize() - getDataAvailableSize();
	}

	/**
	 * Each side reads /proc/mounts again, so both sums cover the volumes listed at the time of
	 * each call.
	 */
	public static long getExternalUsedSize() {
		return getExternalTotalSize() - getExternalAvailableSize();
	}
}
