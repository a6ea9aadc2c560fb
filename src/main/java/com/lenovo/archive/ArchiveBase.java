/*
 * Holds the state and the common contract shared by the archive readers and writers in this
 * package. Writing goes through createArchive, then addFile or addDirectory per source, then
 * finish. Sequential extraction goes through openArchive, then repeated nextEntry, getCurrentPath
 * and extractCurrent. Browsing goes through listEntries, which builds the entry list that
 * extractDirectory, getFolderInfo and extractFile later search. The fields below are read and
 * written across these calls, so each subclass relies on the caller keeping that order.
 */
package com.lenovo.archive;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.FileUtils;

import java.util.List;

abstract class ArchiveBase {
	protected String archivePath;
	/**
	 * Destination folder for extraction; getCurrentPath joins entry names onto it, and
	 * extractDirectory writes into its parent.
	 */
	protected String folderPath;
	/**
	 * Output path of the entry being extracted; extractCurrent reads it, so it must be set before
	 * that call.
	 */
	protected String currentFilePath;
	protected Context context;
	protected ZipTask listener;
	
	/**
	 * Polled by the extraction, listing and copy loops between entries or buffers; setting it
	 * stops at the next check rather than at once.
	 */
	protected boolean cancelled = false;
	/**
	 * When true, the ZIP writer stores only the source file's own name instead of its path
	 * relative to the archive folder.
	 */
	protected boolean preserveNames = false;
	/**
	 * Set when the archive is opened or when an entry turns out to be encrypted during extraction.
	 */
	protected boolean encrypted = false;

	/**
	 * The units of totalSize depend on the subclass: the ZIP reader sums uncompressed byte sizes,
	 * while the RAR reader counts one per header.
	 */
	public class ArchiveInfo {
		public int fileCount;
		public long totalSize;
	}
	
	public void setFolderPath(String foldPath) {
		folderPath = foldPath;
	}
	
	public void setPreserveNames(boolean preserve) {
		preserveNames = preserve;
	}
	
	/**
	 * The MIME-based checks run before the name-based ones, and the first match wins. A name that
	 * passes several tests therefore gets the earliest icon in this chain, and anything unmatched
	 * gets the unknown icon.
	 */
	public Drawable getFileIcon(Context context, String fileName) {
        Drawable currentIcon = null;
        
        //为图标分类
        String mimeType = FileUtils.getMimeType(context, fileName);
        if (FileUtils.isImage(mimeType)) {
            currentIcon = FileIcons.image;
        } else if (FileUtils.isAudio(mimeType)) {
            currentIcon = FileIcons.audio;
        } else if (FileUtils.isVideo(mimeType)) {
            currentIcon = FileIcons.video;
        } else if (FileUtils.isZip(fileName)) {
            currentIcon = FileIcons.zip;
        } else if (FileUtils.isRar(fileName)) {
            currentIcon = FileIcons.rar;
        } else if (FileUtils.is7z(fileName)){
        	currentIcon = FileIcons.sevenZip;
        }else if (FileUtils.isTar(fileName)) {
            currentIcon = FileIcons.tar;
        } else if (FileUtils.isJar(fileName)) {
            currentIcon = FileIcons.jar;
        } else if (FileUtils.isVcard(fileName)) {
            currentIcon = FileIcons.vcf;
        } else if (FileUtils.isText(context, fileName)) {
            currentIcon = FileIcons.text;
        } else if (FileUtils.isPdf(fileName)) {
            currentIcon = FileIcons.pdf;
        } else if (FileUtils.isPpt(fileName)) {
            currentIcon = FileIcons.ppt;
        } else if (FileUtils.isExcel(fileName)) {
            currentIcon = FileIcons.xls;
        } else if (FileUtils.isWord(fileName)) {
            currentIcon = FileIcons.doc;
        } else if (FileUtils.isApk(fileName)) {
            currentIcon = FileIcons.apk;
        } else if (FileUtils.isHtml(fileName)) {
            currentIcon = FileIcons.webText;
        } else {
            currentIcon = FileIcons.unknown;
        }
        return currentIcon;
    }
	
	public void setCancelled(boolean isCancel) {
		cancelled = isCancel;
	}
	
	abstract boolean createArchive(String compressionPath, String comments, ZipTask zipTask);
	
	abstract void finish();
	
	abstract boolean addFile(String srcFile);
	
	abstract boolean addDirectory(String srcFolder);
	
	abstract boolean openArchive(String zipPath, ZipTask zipTask);
	
	abstract boolean isEncrypted();
	
	abstract ArchiveInfo getArchiveInfo();
	
	abstract void reopen();
	
	abstract boolean nextEntry();
	
	abstract String getCurrentPath();
	
	abstract int extractCurrent();
	
	abstract void close();
	
	abstract List<FileItem> listEntries(String zipPath);
	
	abstract void extractDirectory(String folderPath);
	
	abstract ArchiveInfo getFolderInfo(String folderPath);
	
	abstract String extractFile(String filePath);
}
