/*
 * Shared message keys, limits, transfer state and per-category tables for scanning and transfer.
 * The arrays are indexed by category 0 to 3 in the ScanFileType order image, music, video, other,
 * and FileCopyTask sizes its cancel flags from categoryNameResIds.
 */
package com.lenovo.keytransfer;

import com.lenovo.FileBrowser.Pad.R;

public class ScanConstants {
	public static String START_SCAN_KEY = "UpdateStartScan";  
	
	public static String SCAN_PROGRESS_KEY  = "sUpdateScanProgress";
	
	public static String SCAN_DATA_SIZE_KEY = "sUpdateScanDataSize";  
	
	public static String SCAN_END_KEY  = "sUpdateScanEnd";
	
	public static int MAX_CHUNK_SIZE = 50 * 1024 * 1024;
	public static int MAX_PERCENT = 50;
	
	public static KeyTransferState keyTransferState = KeyTransferState.KEYTRANSFER_STATE_IDLE;
	
	public enum KeyTransferMode {KEYTRANSFER_MODE_IMAGE, KEYTRANSFER_MODE_MUSIC, KEYTRANSFER_MODE_VIDEO, KEYTRANSFER_MODE_OTHER};
	public enum ScanFileType {SCAN_FILE_IMAGE, SCAN_FILE_MUSIC, SCAN_FILE_VIDEO, SCAN_FILE_OTHER};
	
	public enum KeyTransferState {KEYTRANSFER_STATE_IDLE,
		KEYTRANSFER_STATE_SCANING,
		KEYTRANSFER_STATE_SCAN_END};
	
	public static final int[] categoryNameResIds = {
		R.string.File_Pictures,
		R.string.File_Music,
		R.string.File_Videos,
		R.string.File_Others
	};
	
	/**
	 * Folder names under FileBrowser that FileCopyTask creates and copies into, in the same index
	 * order.
	 */
	public static final String[] categoryDirNames = {
		"Pictures",
		"Music",
		"Videos",
		"Others"
	};
	
	/**
	 * Minimum size a file needs for ScanTask to list it: 1 MiB for every category.
	 */
	public static int[] minFileSizes = {
		1024 * 1024,
		1024 * 1024,
		1024 * 1024,
		1024 * 1024
	};
}
