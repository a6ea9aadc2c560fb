/*
 * Static helpers for a file browser: they classify files by lowercased extension or MIME type,
 * resolve MIME types, format dates and byte counts, measure folder sizes on disk, validate and
 * de-duplicate file names, and search sorted extension arrays. MIME resolution runs through
 * getExtension, then a local extension table, then the platform MimeTypeMap and, for a few types,
 * MediaStore. Static state is shared by all callers: the extension table filled once in the static
 * block, and a single Date reused by formatDate.
 */
package com.lenovo.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.drm.DrmStore;
import android.media.MediaFile;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util for File
 *
 */
public class FileUtils {

    public static final String[] datExts = new String[] { "dat", };

    // ================================================
    // Mime Type judgement
    // ================================================
    static final String[] audioExts = new String[] { "mp3", "wav", "amr", "midi", "ogg",
            "wma", "aac", "mid", "imy",
    };

    /**
     * Entries must stay lowercase, because hasExtensionIn compares them exactly with extensions
     * that getExtension has already lowercased.
     */
    static final String[] videoExts = new String[] { "mp4", "3gpp",
            "3gp", "avi", "rm", "rmvb", "wmv", "mpeg", "mpg", "mpe", "mov",
            "3g2", };

    static final String[] imageExts = new String[] { "jpg", "jpeg",
            "gif", "png", "bmp", "mpo", "wbmp", "ico",
    };
    
    static final String[] htmlExts = new String[] { 
    	"htm", "html", "php",			
    };

    static final String[] archiveExts = new String[] { "jar", "gz",
    };

    static final String[] wordExts = new String[] { "doc", "docx", "wps",
    };

    static final String[] excelExts = new String[] { "xls", "xlsx", "et", "ett",
        };

    static final String[] pptExts = new String[] { "ppt", "pptx", "dps", "dpt",
    };

    /**
     * Keyed by lowercase extension without the dot; resolveMimeType consults it before the
     * platform MimeTypeMap, so an entry here overrides the platform's answer, e.g. "avi" resolves
     * to video/avi.
     */
    private static HashMap<String,String> mimeTypeMap = new HashMap<String,String>();
    
    static {
        mimeTypeMap.put("mpg", "video/mp2p");
        mimeTypeMap.put("mpeg", "video/mp2p");
        mimeTypeMap.put("flac", "audio/flac");
        mimeTypeMap.put("wbm", "image/vnd.wap.wbmp");
        mimeTypeMap.put("webp", "image/webp");
        mimeTypeMap.put("mpo", "image/mpo");
        mimeTypeMap.put("wmv", "video/x-ms-wmv");
        mimeTypeMap.put("asf", "video/x-ms-asf");
        mimeTypeMap.put("flv", "video/x-flv");
        mimeTypeMap.put("fla", "audio/x-flv");
        mimeTypeMap.put("rmvb", "video/rmff");
        mimeTypeMap.put("rm", "video/rmff");
        mimeTypeMap.put("ram", "video/rmff");
        mimeTypeMap.put("rv", "video/rmff");
        mimeTypeMap.put("ra", "audio/rmff");
        mimeTypeMap.put("avi", "video/avi");
        mimeTypeMap.put("mov", "video/quicktime");
        mimeTypeMap.put("qt", "video/quicktime");
        mimeTypeMap.put("mp4", "video/mp4");
        mimeTypeMap.put("mpeg4", "video/mp4");
        mimeTypeMap.put("mkv", "video/x-matroska");
        mimeTypeMap.put("vcf", "text/x-vcard");
        mimeTypeMap.put("ape", "audio/x-ape");
        mimeTypeMap.put("wps", "application/wps");
        mimeTypeMap.put("et", "application/et");
        mimeTypeMap.put("ett", "application/ett");
        mimeTypeMap.put("dps", "application/dps");
        mimeTypeMap.put("dpt", "application/dpt");

        mimeTypeMap.put("aac", "audio/aac");
        mimeTypeMap.put("imy", "audio/melody"); // iMelody
    
        // add for webm
        mimeTypeMap.put("webm", "video/webm");
        //add for 7z
        mimeTypeMap.put("7z", "application/7z");
        //add for jar
        mimeTypeMap.put("jar", "application/java-archive");
        mimeTypeMap.put("log", "text/plain");
        
        //add for webarchivexml
        mimeTypeMap.put("webarchivexml", "application/x-webarchive-xml");
        mimeTypeMap.put("mht", "application/x-webarchive-xml");
        
        // add for 3ga
        mimeTypeMap.put("3ga", "audio/3ga");
    }
    
    /**
     * One Date is shared by every formatDate call and reset to the requested time on each call.
     */
    static Date  cachedDate = null;
    
    public static String formatDate(long milliseconds){
    	if(cachedDate == null){
    		cachedDate = new Date();
    	}
    	cachedDate.setTime(milliseconds);
    	// The pattern is read from AppState.dateFormat on each call, so changes there take effect
    	// on the next format.
    	SimpleDateFormat sf = new SimpleDateFormat(AppState.dateFormat);  	   
    	return sf.format(cachedDate);
    }    
    
    public static String getDateFormatPattern(Context context){
    	String subPattern = "";
        String language = context.getResources().getConfiguration().locale.getLanguage();
        char[] order = null;
        try {
            // If the platform lookup throws, order stays null and a fixed pattern chosen by
            // language is used instead.
            order = DateFormat.getDateFormatOrder(context);
        }
        catch (Exception e){            
        }
        if (order == null){
            subPattern =  (language.equals("in")) ? "yyyy-MM-dd HH.mm" :
                            (language.equals("ru")) ? "yyyy.MM.dd HH:mm" : "yyyy-MM-dd HH:mm";
        }else {
            // Joins the fields in the locale's order with dashes, so an order of M, d, y gives
            // "MM-dd-yyyy"; then " HH:mm" is appended, or " HH.mm" for language code "in".
            int size = order.length;
            for (int i=0; i<size; i++){
                if (order[i] == 'd')
                    subPattern += "dd";
                else if (order[i] == 'M')
                    subPattern += "MM";
                else if (order[i] == 'y')
                    subPattern += "yyyy";
                if (i < order.length-1)
                    subPattern += "-";
            }
            subPattern += (language.equals("in")) ? " HH.mm" : " HH:mm";
        }
        return subPattern;
    }
    
    public static String formatFileSize(Context context, long fsize) {
        return Formatter.formatFileSize(context, fsize);
    }
    
    public static String formatSizeText(Context context, long fsize)
	{
		String strFileSize = "0B";
		
		// Sizes below 1024 print as bytes, and each higher band is shifted down and truncated, so
		// 5000 bytes becomes 5000 >> 10 = 4 and prints "4K".
		if(fsize < 1024)
		{
			strFileSize = String.valueOf(fsize);
			strFileSize = strFileSize + "B";
		}
		else if(fsize < 1024 * 1024)
		{
			fsize = fsize >> 10;			
			strFileSize = String.valueOf(fsize);
			strFileSize = strFileSize + "K";
		}
		else if(fsize < 1024 * 1024 * 1024)
		{
			fsize = fsize >> 20;			
			strFileSize = String.valueOf(fsize);
			strFileSize = strFileSize + "M";
		}
		else
		{
			// Whole gigabytes plus the leftover mebibytes divided by 1000 form the fraction: 3.5
			// GiB gives 3 + 512 / 1000 = 3.512, which trimDecimal cuts to "3.5", printed "3.5G".
			float fileSize = (float)(fsize >> 30) + (float)((fsize % (1024 * 1024 * 1024)) >> 20) / 1000;

			strFileSize = trimDecimal(String.valueOf(fileSize));
			strFileSize = strFileSize + "G";
		}
		
		return strFileSize;
	}
    
    // keep one decimal place
    private static String trimDecimal(String originStr){
        // Keeps the characters up to one digit after the first dot, without rounding, so "3.59"
        // becomes "3.5"; strings without a dot, and null, come back unchanged.
        String str =  (originStr != null && originStr.indexOf('.') != -1) ? 
        		originStr.substring(0, originStr.indexOf('.') + 2) : originStr;
        return str;
    }

    public static long getPathSize(String strpath){
    	File path = new File(strpath);

    	long size = 0;
    	// A missing path is neither a file nor listable, so listFiles gives null and the size is
    	// 0.
    	if(path.isFile()){
    		size = path.length();
    	}else{

    		File files[] = path.listFiles();
    		if(files!=null&&files.length>0){
    			int len = files.length;
    			for(int i=0; i<len; i++){
    				File f = files[i];
    				if(f.isFile()){
    					size = size + f.length();
    				}else{
    					// Subfolders recurse, so the sum covers the whole tree below the path.
    					size = size + getPathSize(f.getPath());
    				}
    			}
    		}
    		
    	}
    	return size;
    }
    
    public static long getTotalSize(List<FileItem> fileList){
    	long total = 0;
		int len = fileList.size();
		for(int i=0; i<len; i++){
			FileItem f = (FileItem)fileList.get(i);
			// Folders are measured on disk on each call, while files use the size already stored
			// on the item.
			if(f.isDir()){
				total = total + getPathSize(f.getPath());
			}else{
				total = total + f.getSize();
			}
		}
		
		return total;
    }
    
    
    public static String formatTotalSize(Context context, List<FileItem> fileList){
    	long total = getTotalSize(fileList);
		
		return formatFileSize(context,total);
    }
    
    public static boolean isDrmFile(String file) {
        // Only files ending in .dcf count, and only while DRM support is switched on in
        // StorageUtils.
        if (StorageUtils.drmEnabled && file != null) {
            String extension = getExtension(file);
            if (extension != null && extension.equalsIgnoreCase("dcf")) {
                return true;
            }
        }
        return false;
    }

    
    public static String getMimeType(Context context, String filePath) {
        String mimeType;
        String extension = getExtension(filePath);
        // Paths with no usable extension get the sentinel "unknown_ext_null_mimeType" rather than
        // null; getCommonMimeType recognizes such values by their "unknown" prefix.
        if (TextUtils.isEmpty(extension)) {
            mimeType = "unknown_ext_null_mimeType";
        }
        else {
            mimeType = resolveMimeType(context, filePath, extension);
        }
        return mimeType;
    }

    public static String resolveMimeType(Context context, String filePath, String extension) {
        String mimeType = null;
        if (TextUtils.isEmpty(extension)) {
            return "unknown_ext_null_mimeType";
        }
        if (StorageUtils.drmEnabled && extension.equalsIgnoreCase("dcf")) {
            return "application/vnd.oma.drm.content";
        }
        // The table lookup is case-sensitive: getMimeType passes an extension that getExtension
        // has already lowercased, while direct callers must pass lowercase themselves.
        mimeType = lookupMimeType(extension);

        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        // For results of video/3gpp, video/3gpp2, video/webm or text/texmacs, the MediaStore
        // record for this exact path wins when it holds a non-empty type.
        if (!TextUtils.isEmpty(filePath)
                && mimeType != null
                && (mimeType.equalsIgnoreCase("video/3gpp")
                        || mimeType.equalsIgnoreCase("video/3gpp2")
                        || mimeType.equalsIgnoreCase("video/webm") || mimeType
                            .equalsIgnoreCase("text/texmacs"))) {
            String mediaMimeType = queryMediaMimeType(context.getContentResolver(), filePath);
            if (!TextUtils.isEmpty(mediaMimeType)) {
                mimeType = mediaMimeType;
            }
        }

        // The last fallback also maps MediaStore's placeholder "bad mime type" to the sentinel, so
        // the method never returns null or an empty string.
        if (TextUtils.isEmpty(mimeType) || mimeType.equals("bad mime type")) {
            mimeType = "unknown_ext_mimeType";
        }

        return mimeType;
    }

    
    public static int getDrmActionId(String mimeType) {
        // -1 means no DRM action, either because DRM is off or because mime is null.
        int actioType = -1;
        if (StorageUtils.drmEnabled && mimeType != null ) {
            actioType = getDrmType(mimeType);
        }
        return actioType;
    }

    public static int getDrmType(String mime){
    	int actioType;
        // Images map to DISPLAY, and every other type, whether audio, video or anything else, maps
        // to PLAY.
        if(mime.startsWith("image/"))
        	actioType = DrmStore.Action.DISPLAY;
        else if(mime.startsWith("audio/"))
        	actioType = DrmStore.Action.PLAY;
        else if(mime.startsWith("video/"))
        	actioType = DrmStore.Action.PLAY;
        else
        	actioType = DrmStore.Action.PLAY;
        return actioType;
    }
    
    private static String lookupMimeType(String extension) {
        String mimeType = null;
        mimeType = (String)mimeTypeMap.get(extension);
        return mimeType;
    }

    public static String queryMediaMimeType(ContentResolver cr, String filePath) {
        String mime = null;
        if (cr != null ) {
            // Looks up the row in MediaStore's external files table whose DATA column equals the
            // path exactly; only the first matching row is read.
            Cursor cursor = cr.query(MediaStore.Files.getContentUri("external"),
                    new String [] {MediaStore.Files.FileColumns.MIME_TYPE},
                    MediaStore.Files.FileColumns.DATA + "=?", new String[] {filePath},
                    null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    mime = cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            // MediaStore's placeholder "bad mime type" is treated as no answer.
            if (!TextUtils.isEmpty(mime) && mime.equals("bad mime type")) {
                mime = null;
            }
        }
        return mime;
    }
    
    public static boolean isAudio(String mime) {
        if (mime != null) {
            int type = MediaFile.getFileTypeForMimeType(mime);
            // True for any audio/ prefix or for any type that MediaFile's table classes as audio;
            // the video and image checks below follow the same pattern.
            if(mime.startsWith("audio/") || MediaFile.isAudioFileType(type)){
                return true;
            }
        }
        return false;
    }

    public static boolean isVideo(String mime) {
        if (mime != null) {
            int type = MediaFile.getFileTypeForMimeType(mime);
            if(mime.startsWith("video/")|| MediaFile.isVideoFileType(type)){
                return true;
            }
        }

        return false;
    }

    public static boolean isImage(String mime) {
        if (mime != null) {
            int type = MediaFile.getFileTypeForMimeType(mime);
            if(mime.startsWith("image/")|| MediaFile.isImageFileType(type)){
                return true;
            }
        }

        return false;
    }

    public static boolean isZip(String path) {
        String extension = getExtension(path);

        // getExtension lowercases, so "Backup.ZIP" matches, while a name like ".zip" with the dot
        // first has no extension and does not.
        return ((extension != null) && (extension.compareTo("zip") == 0));
    }

    public static boolean isRar(String path) {
        String extension = getExtension(path);

        return ((extension != null) && (extension.compareTo("rar") == 0));
    }

    public static boolean is7z(String path) {
        String extension = getExtension(path);

        return ((extension != null) && (extension.compareTo("7z") == 0));

    }

    public static boolean isTar(String path) {
        String extension = getExtension(path);

        return ((extension != null) && (extension.compareTo("tar") == 0));
    }

    public static boolean isJar(String path) {
        String extension = getExtension(path);

        return ((extension != null) && (extension.compareTo("jar") == 0));
    }
    
    public static boolean isHtml(String path) {
    	
		return hasExtensionIn(path, htmlExts);

    }

    public static boolean isText(Context context, String path) {
        String mime = getMimeType(context, path);

        // Runs the full MIME resolution, which may query MediaStore, and accepts any text/ type,
        // such as the "log" entry mapped to text/plain.
        return (mime != null && mime.startsWith("text/"));
    }

    public static boolean isPdf(String path) {
        String extension = getExtension(path);

        return ((extension != null) && (extension.compareTo("pdf") == 0));
    }
    
    public static boolean isPpt(String path) {
    	
		return hasExtensionIn(path, pptExts);

    }

    public static boolean isExcel(String path) {
    	
		return hasExtensionIn(path, excelExts);

    }

    public static boolean isWord(String path) {
    	
		return hasExtensionIn(path, wordExts);


    }
    
    public static boolean isVcard(String path) {
        String extension = getExtension(path);

        return ((extension != null) && (extension.compareTo("vcf") == 0));
    }
    
    public static boolean isApk(String path) {
        String extension = getExtension(path);

        return ((extension != null) && (extension.compareTo("apk") == 0));
    }
    
    public static boolean isGif(String path) {
        String extension = getExtension(path);

        return ((extension != null) && (extension.compareTo("gif") == 0));
    }
    
    public static String getParentFolder(String filePath){
    	return FileRouter.getParentPath(filePath).toString();
    }

    public static String getExtension(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        filePath = filePath.toLowerCase();

        String extension = null;
        int lastDot = filePath.lastIndexOf('.');
        int strLength = filePath.length();

        // The dot must sit after the first character and before the last, so ".nomedia" and
        // "name." have no extension, while "/sdcard/Song.MP3" gives "mp3".
        if ((lastDot > 0) && (lastDot < strLength - 1)) {
            extension = filePath.substring(lastDot + 1, strLength);
        }
        return extension;

    }
    
    public static boolean isExtensionChanged(String newFilePath,String originalPath ){
    	boolean isExChanged = false;
    	File oldExtension = new File(originalPath);
    	// Directories, checked on disk at the original path, never count as changed.
    	if(!oldExtension.isDirectory()){
    		String origFileExten = FileUtils.getExtension(originalPath);
    		String newFileExten = FileUtils.getExtension(newFilePath);
    		// Together the two branches report a change whenever the extensions differ, including
    		// when only one of them is null: "a.txt" renamed to "a" is a change, "a" to "a" is
    		// not.
    		if(origFileExten!=null&&!origFileExten.equals(newFileExten)){
    			 isExChanged = true;
    		}else if(newFileExten!=null&&!newFileExten.equals(origFileExten)){
    			isExChanged = true;
    		}
    	}
		return isExChanged;
    	
    }
    
    //get filename without extension  (xxx.mp3 - > xxx)
    public static String getNameWithoutExtension(String file) {
		String extension = getExtension(file);
		// Removes the extension length plus one for the dot from the original string, so case is
		// kept: "Song.MP3" becomes "Song".
		String fileNameNoEx = extension != null ? file.substring(0, file.length() - extension.length() - 1)
				: file;
		return fileNameNoEx;
	}

    public static boolean hasExtensionIn(String path, String[] exts) {
        String extension = getExtension(path);
        if (extension == null ) {
            return false;
        }
        int i = 0;
        // Linear exact search; i reaches exts.length only when nothing matched.
        for (int len=exts.length; i<len; i++) {
            if ( extension.compareTo(exts[i]) == 0) {
                break;
            }
        }
        return ((i < exts.length) ? true : false);
    }

    public static boolean isValidFileName(String name) {
        if (name == null) {
            return false;
        }

        int len = name.length();

        // Names over 255 characters fail, and an empty name passes both checks and returns true.
        if (len > 255) {
            return false;
        }

        for (int i = len - 1; i >= 0 ; i--) {
            char character = name.charAt(i);
            if (   character == '\\'
                || character == ':'
                || character == '*'
                || character == '?'
                || character == '"'
                || character == '<'
                || character == '>'
                || character == '|'
                || character == '/'
                ) {
                return false;
            }

        }

        return true;

    }
    
    /**
     * Case-insensitive binary search; the array must be sorted.
     * @param array
     * @param value
     * @return index of value, or -1 if not found
     */
    public static int indexOfExtension(String[] array, String value){
        // An empty array gives max = -1, so the search returns -1 at once.
        return binarySearchRange(array, value, 0, array.length -1);
    }

    private static int binarySearchRange(String[] array, String value, int min, int max){
        int result = -1;
        // 如果搜索区间的最小值大于最大值，则认为搜索失败，返回 -1；
        if(min > max)
            return result;
        // Averages min and max with bit operations, giving the rounded-down midpoint without
        // overflow: min 0 and max 5 give (0 & 5) + ((0 ^ 5) >> 1) = 2.
        int avg = (max & min) + ((max ^ min) >> 1);
        // 获取中间位置的 key 值；
         if(array[avg].compareToIgnoreCase(value) == 0){
            // 如果中间位置上的值则数组的该位置上的索引；
            result = avg;
        }

         // 如果给定值与中间值不等，
        // 并且中间位置上的值大于指定值，及要在数组的左半部进行创新搜索；
        else if(array[avg].compareToIgnoreCase(value) > 0){
            // 在数组的左半部重新设置最大值，进行搜索
            result = binarySearchRange(array, value, min, avg - 1);
        }
        else{
            // 在数组的右半部重新设置最小值，进行搜索
            result = binarySearchRange(array, value, avg + 1, max);
        }

        return result;
    }
    
    /**
     * Checks whether the path is one of the storage root paths.
     * @param path
     * @return
     */
    public static boolean isRootPath(String path){
    	// Compares the path exactly against the four root paths held in AppState, so a trailing
    	// slash or any other spelling does not match.
    	if(path!=null &&(path.equals(AppState.rootPathExternal)||path.equals(AppState.rootPathNative)||path.equals(AppState.rootPathOtg)||path.equals(AppState.rootPathOther)))
    		return true;
    	return false;
    }
    
    /**
	 * 判断String是否包含中文字符
	 * @param  str 要判断的String
	 * @return boolean true(含中文字符),false(不含中文字符)
	 */
    public static boolean containsChinese(String str) {
        String regex="[\\u4e00-\\u9fa5]";
        // The pattern is compiled on each call, and find succeeds on the first character in that
        // range found anywhere in the string.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
        
    }
    
    public static String getCommonMimeType(Context context, List<FileItem> list) {
        String type = null;
        // Stops at the first item whose type is image or video; otherwise type is the one found
        // for the last item, e.g. a .txt followed by a .mp3 leaves the .mp3's type.
        for (FileItem info : list) {
            type = FileUtils.getMimeType(context, info.getPath());
            if (type != null && (type.startsWith("image/") || type.startsWith("video/"))) {
            	break;
            }
        }

        // An empty list, or a type starting with "unknown", falls back to application/zip.
        if(TextUtils.isEmpty(type)|| type.startsWith("unknown")){
        	type = "application/zip";
        }
        Log.v("FileBrowser","Multiple files' mimetype is " + type);
        return type;
    }
    
    /**
     * check the path have no media file.
     */
    public static boolean hasNoMediaFile(String path) {
    	if(TextUtils.isEmpty(path)) {
    		return false;
    	}
        
        // A folder is reported as having a .nomedia marker when a file or folder of that name
        // exists directly inside it.
        String nomedia_path = path + File.separator +".nomedia";
        if((new File(nomedia_path)).exists()) {
            return true;
        }

        return false;
    }
    
    /**
     * Returns a path that does not exist yet, made by appending " 1" to the name
     * until no file with that name exists.
     * */
	public static String getUniquePath(String path) {
		File file = new File(path);
		String mName = file.getName();
		String mExten = getExtension(mName);
		String mNameWithoutExt = getNameWithoutExtension(mName);
		// The first candidate already carries " 1" even if the original path is free, and each
		// retry appends another " 1": "/sdcard/a.txt" tries "/sdcard/a 1.txt", then "/sdcard/a 1
		// 1.txt".
		String mResultPre = file.getParent() + File.separator + mNameWithoutExt + " 1";
		String mResult = mResultPre + (mExten != null ? "." + mExten : "");
		while (new File(mResult).exists()) {
			mResultPre = mResultPre + " 1";
			mResult = mResultPre + (mExten != null ? "." + mExten : "");
		}

		return mResult;
	}
}
