/*
 * Process-wide store of scan results: one list and one running byte total per category, plus a
 * saved snapshot of the totals. ScanTask fills it through addItem, and FileCopyTask reads the
 * lists through getItems and removes copied items from them directly. Those removals do not adjust
 * the totals, so recalculateSizes recomputes them from the lists, and getCleanableSize compares
 * the result with the snapshot taken by saveSizes.
 */
package com.lenovo.keytransfer;

import com.lenovo.keytransfer.ScanConstants.ScanFileType;

import java.util.ArrayList;
import java.util.List;

public class ScanResult {
	private List<ScanItem> imageItems = new ArrayList<ScanItem>();
	private List<ScanItem> musicItems = new ArrayList<ScanItem>();
	private List<ScanItem> videoItems = new ArrayList<ScanItem>();
	private List<ScanItem> otherItems = new ArrayList<ScanItem>();
	
	/**
	 * Snapshot written by saveSizes and read only by getCleanableSize.
	 */
	private long savedImageSize = 0;
	private long savedMusicSize = 0;
	private long savedVideoSize = 0;
	private long savedOtherSize = 0;
	
	private long imageSize = 0;
	private long musicSize = 0;
	private long videoSize = 0;
	private long otherSize = 0;
	
	/*对象唯一性实现*/
	private static ScanResult instance = null;
	
	/**
	* 获取该类的唯一实例对象
	* @return 该类的实例对象
	*/ 
	public synchronized static ScanResult getInstance(){
		if (instance==null){
			instance = new ScanResult();
		}
		return instance;
	}
	
	/**
	* 清空所有扫描到的项目和大小
	*/ 
	public void clear(){
		// Replaces the lists rather than emptying them, so a list obtained earlier from getItems
		// keeps its items.
		imageItems = new ArrayList<ScanItem>();
		musicItems = new ArrayList<ScanItem>();
		videoItems = new ArrayList<ScanItem>();
		otherItems = new ArrayList<ScanItem>();
		savedImageSize = 0;
		savedMusicSize = 0;
		savedVideoSize = 0;
		savedOtherSize = 0;
		imageSize = 0;
		musicSize = 0;
		videoSize = 0;
		otherSize = 0;
	}
	
	public void recalculateSizes() {
		imageSize = 0;
		musicSize = 0;
		videoSize = 0;
		otherSize = 0;
		for (int i = 0; i < imageItems.size(); ++i) {
			imageSize += imageItems.get(i).getSize();
		}
		for (int i = 0; i < musicItems.size(); ++i) {
			musicSize += musicItems.get(i).getSize();
		}
		for (int i = 0; i < videoItems.size(); ++i) {
			videoSize += videoItems.get(i).getSize();
		}
		for (int i = 0; i < otherItems.size(); ++i) {
			otherSize += otherItems.get(i).getSize();
		}
	}
	
	public synchronized List<ScanItem> getItems(int type){
		// Returns the live list, not a copy; any index other than 0 to 2 maps to the other list.
		return (type==ScanFileType.SCAN_FILE_MUSIC.ordinal()) ? musicItems	: (type==ScanFileType.SCAN_FILE_IMAGE.ordinal()) ? imageItems : (type==ScanFileType.SCAN_FILE_VIDEO.ordinal()) ? videoItems : otherItems; 
	}
	
	public synchronized long getSize(int type){
		return (type==ScanFileType.SCAN_FILE_IMAGE.ordinal()) ? imageSize : (type==ScanFileType.SCAN_FILE_MUSIC.ordinal()) ? musicSize : (type==ScanFileType.SCAN_FILE_VIDEO.ordinal()) ? videoSize : otherSize;
	}

	/**
	 * Indexes outside 0 to 3 are ignored and add nothing.
	 */
	public synchronized void addItem(ScanItem item,int type){
		if(type == ScanFileType.SCAN_FILE_IMAGE.ordinal()){
			imageItems.add(item);
			imageSize += item.getSize();
		}else if(type == ScanFileType.SCAN_FILE_MUSIC.ordinal()){
			musicItems.add(item);
			musicSize += item.getSize();
		}else if(type == ScanFileType.SCAN_FILE_VIDEO.ordinal()){
			videoItems.add(item);
			videoSize += item.getSize();
		}else if(type == ScanFileType.SCAN_FILE_OTHER.ordinal()){
			otherItems.add(item);
			otherSize += item.getSize();
		}
	}
	
	public void saveSizes() {
		savedImageSize = imageSize;
		savedMusicSize = musicSize;
		savedVideoSize = videoSize;
		savedOtherSize = otherSize;
	}
	
	/**
	 * Example: snapshot totals of 300 MB, 120 MB of items copied off the lists, then
	 * recalculateSizes gives 180 MB, so 120 MB is returned; before that recalculation the result
	 * is still 0.
	 */
	public long getCleanableSize() {
		long total = savedImageSize + savedMusicSize + savedVideoSize + savedOtherSize;
		long now = imageSize + musicSize + videoSize + otherSize;
		return (total - now);
	}
}
