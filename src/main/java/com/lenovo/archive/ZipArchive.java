/*
 * Writes ZIP archives and reads them with the Apache Ant zip classes, decoding names as UTF-8 or
 * GBK depending on StorageUtils. Writing runs createArchive, then addFile or addDirectory per
 * source, then finish. Reading opens a ZipFile whose entry enumeration, zipEntries, is a single
 * shared cursor. nextEntry only tests it, getCurrentPath consumes one entry into currentZipEntry,
 * and getArchiveInfo and listEntries drain it, so reopen is needed before walking it again.
 * extractCurrent copies currentZipEntry to currentFilePath in 1024-byte chunks, deletes partial
 * output and reports progress to the listener.
 */
package com.lenovo.archive;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;
import org.apache.tools.zip.UnsupportedZipFeatureException;

import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileHandle;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.FileRouter;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.NativeFile;
import com.lenovo.common.util.StorageUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

public class ZipArchive extends ArchiveBase {
	/**
	 * Parent folder of the archive being written; source paths are stored relative to it.
	 */
	private String basePath;
	private int basePathLength;
	private ZipOutputStream zipOutput;
	/**
	 * Wraps zipOutput, and all entry data in addFile goes through it.
	 */
	private NativeFile zipWriter;
	private String charsetName;

	private ZipFile zipFile;
	/**
	 * Shared one-pass cursor over the open archive's entries.
	 */
	private Enumeration zipEntries;
	private ZipEntry currentZipEntry;

	/**
	 * Cache built by the first listEntries call and searched by the folder and single-file
	 * methods.
	 */
	private List<ZipEntry2> entries;
	private List<FileItem> rootItems;
	
	public ZipArchive(Context context) {
		this.context = context;
		
		if (StorageUtils.useUtf8()) {
			charsetName = AppState.charsetUtf;
		} else {
			charsetName = AppState.charsetGbk;
		}
	}
	
	@Override
	public boolean createArchive(String compressionPath, String comments,
			ZipTask zipTask) {
		try {
			listener = zipTask;
			
			FileOutputStream f = new FileOutputStream(compressionPath);
			// basePath is the archive's folder; addFile and addDirectory strip it plus one
			// separator from source paths.
			basePath = FileUtils.getParentFolder(compressionPath);
			basePathLength = basePath.length();
			// Entry data passes through the ZIP stream, then a CRC32 checksum stream, then the
			// file.
			CheckedOutputStream csum = new CheckedOutputStream(f,
					new CRC32());
			zipOutput = new ZipOutputStream(csum);
			zipOutput.setEncoding(charsetName);

			zipWriter = new NativeFile(zipOutput);
			zipOutput.setComment(comments);
			// Method 8 is deflate in the ZIP format, and level 9 is the highest compression.
			zipOutput.setMethod(8);
			zipOutput.setLevel(9);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean addFile(String srcFile) {
		boolean bResult = true;

		try {
			FileHandle fileEx = FileRouter.createFileAccess(srcFile);
            
			String entryName;
			if (preserveNames) {
				entryName = fileEx.getName();
	        } else {
	        	// Cuts basePath plus one separator: basePath "/sdcard/docs" (length 12) and
	        	// "/sdcard/docs/a/b.txt" give "a/b.txt". A source outside basePath gives a wrong
	        	// name or a throw, which returns false.
	        	entryName = srcFile.substring(basePathLength + 1, srcFile.length());
	        }
			ZipEntry mZipEntryResult = new ZipEntry(entryName);
			zipOutput.putNextEntry(mZipEntryResult);

			// preform file copy and write to file
			byte[] buffer = new byte[1024];
			int readCount = fileEx.read(buffer);

			// The loop ends at end of input, on cancel, on a write that returns false, or on an
			// exception. Progress counts bytes read before they are written.
			while (readCount != -1 && bResult) {
				if (cancelled) {
					break;
				}
				
				try {
					if (listener != null) {
						listener.addCompleteSize(readCount);
					}

					bResult = zipWriter.write(buffer, 0, readCount);
					readCount = fileEx.read(buffer);
				} catch (Exception e) {
					readCount = -1;
					bResult = false;
				}
			}
			// On the exception path below, fileEx is not closed here.
			zipWriter.flushStream();
			fileEx.close();

		} catch (Exception e) {
			bResult = false;
		}

		return bResult;
	}

	@Override
	public boolean addDirectory(String srcFile) {
		boolean bResult = true;

		try {
			String entryName = srcFile.substring(
					basePathLength + 1, srcFile.length());
			// The trailing "/" is what makes the reader treat this entry as a directory.
			// preserveNames is not applied to directories.
			ZipEntry mZipEntryResult = new ZipEntry(entryName + "/");
			zipOutput.putNextEntry(mZipEntryResult);
		} catch (Exception e) {
			bResult = false;
		}

		return bResult;
	}
	
	@Override
	public void finish() {
		try {
			// Closes the writer that wraps the ZIP stream, so this must come after the last
			// addFile or addDirectory. Errors are ignored.
			zipWriter.close();
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean isEncrypted() {
		return encrypted;
	}
	
	@Override
	public boolean openArchive(String zipPath, ZipTask zipTask) {
		boolean bResult = true;
		
		listener = zipTask;
		
		try { // initialize a Archive instance
			archivePath = zipPath;
			// Names are decoded with the same charset this class writes with.
			zipFile = new ZipFile(zipPath, charsetName);
			zipEntries = zipFile.getEntries();
		} catch (Exception e) {
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Drains zipEntries to sum the uncompressed sizes. Afterwards nextEntry returns false until
	 * reopen is called.
	 */
	@Override
	public ArchiveInfo getArchiveInfo() {
		int fileCount = 0;
		long totalLength = 0;
		ArchiveInfo data = new ArchiveInfo();

		if (zipEntries != null) { // init
			ZipEntry zipEntry;
			while (zipEntries.hasMoreElements()) {

				zipEntry = (ZipEntry) zipEntries.nextElement();
				totalLength += zipEntry.getSize();
				
				fileCount += 1;
			}
		}
		data.fileCount = fileCount;
		data.totalSize = totalLength;

		return data;
	}
	
	@Override
	public void reopen() {
		if (zipFile != null) {
			zipEntries = zipFile.getEntries();
		}
	}

	@Override
	public boolean nextEntry() {
		// Only tests the cursor; getCurrentPath does the advancing. Each true result must be
		// followed by exactly one getCurrentPath call before the next test.
		return zipEntries != null ? zipEntries.hasMoreElements() : false;
	}

	@Override
	public String getCurrentPath() {
		// Consumes the next entry, so calling this twice skips one. It throws if no entry remains.
		currentZipEntry = (ZipEntry) zipEntries.nextElement();
		String entryName = currentZipEntry.getName();
		
		currentFilePath = folderPath + "/" + entryName;
		return currentFilePath;
	}
	
	@Override
	public int extractCurrent() {
		int unZipSize = 0;

		// Entries with a ".." path component return 0 and write nothing, and the listener gets no
		// setCurrentFile call for them.
		if (!staysInFolder(currentZipEntry.getName())) {
			return unZipSize;
		}

		// A directory counts as one unit only if it did not already exist.
		if (currentZipEntry.isDirectory()) {
			if (!FileRouter.exists(currentFilePath)) {
				FileRouter.makeDirectories(currentFilePath);
				
				unZipSize++;
			}
		} else {
			// folder of the file
			String fileDir = currentFilePath.substring(0,
					currentFilePath.lastIndexOf("/"));
			if (!FileRouter.exists(fileDir)) {
				unZipSize++;
				
				FileRouter.makeDirectories(fileDir);
			}

			try {
				if (listener != null) {
					listener.setStatus(FileRouter.getFileName(currentFilePath));
					listener.setCurrentSize(currentZipEntry.getSize());					//每个文件在压缩包里只解压一次，不累计 
				}

				FileHandle fileDest = FileRouter.createFileAccess(currentFilePath);
				InputStream s = zipFile.getInputStream(currentZipEntry);
								
				boolean copyFailed = false;
				if (s != null) {
					NativeFile fileSrc = new NativeFile(s);

					byte[] readContent = new byte[1024];
					int readCount = fileSrc.read(readContent);
					// A first read of 0 bytes is treated as encrypted data: the loop is skipped
					// and the output is deleted below.
					if (readCount == 0) {
						encrypted = true;
					}
					// Stops at end of data, on cancel, or once encrypted; a failed write or an
					// exception while copying also ends the loop.
					while (readCount != -1 && !cancelled && !encrypted) {
						try {
							if (!fileDest.write(readContent, 0, readCount)) {
								throw new IOException("write failed");
							}

							if (listener != null) {
								listener.addCompleteSize(readCount);
							}
							readCount = fileSrc.read(readContent);
						} catch (Exception e) {
							readCount = -1;
							copyFailed = true;
						}
					}
					s.close();
				}
				
				// A close that fails counts as a failed copy.
				if (!fileDest.close()) {
					copyFailed = true;
				}
				if (cancelled || encrypted) {
					fileDest.delete();
				}
				// Rethrown so that the IOException handler below deletes the output and skips the
				// count.
				if (copyFailed) {
					throw new IOException("copy failed");
				}
				
				unZipSize++;
			} catch (UnsupportedZipFeatureException e) {
				// the library refuses to open the data of an encrypted entry
				encrypted = e.getFeature() == UnsupportedZipFeatureException.Feature.ENCRYPTION;
				FileRouter.deleteFile(currentFilePath);
			} catch (IOException e) {
				FileRouter.deleteFile(currentFilePath);
			}
		}

		// Reported for every entry that passed the ".." check, including ones that failed or were
		// deleted.
		if (listener != null) {
			listener.setCurrentFile(currentFilePath);
		}
		
		return unZipSize;
	}

	@Override
	public void close() {
		try {
			// Errors, including a ZipFile that was never opened, are ignored.
			zipFile.close();
		} catch (Exception e) {
		}
	}
	
	@Override
	public List<FileItem> listEntries(String folderPath) {
		List<FileItem> listFiles = null;

		if (folderPath == null) {
			listFiles = null;
		} else {
			// Built only on the first call; a cancel during the build leaves a partial cache that
			// later calls reuse.
			if (entries == null) {
				entries = new ArrayList<ZipEntry2>();
				rootItems = new ArrayList<FileItem>();
				
				// Rewinds the cursor, since getArchiveInfo or an extraction may have drained it.
				reopen();
				while (nextEntry() && !cancelled) {
					ZipEntry2 zipEntry = new ZipEntry2();
					// Consumes the entry directly, without going through getCurrentPath, so
					// currentZipEntry is left unchanged.
					zipEntry.zipEntry = (ZipEntry)zipEntries.nextElement();
					String entryName = zipEntry.zipEntry.getName();
					zipEntry.path = entryName;
					entries.add(zipEntry);
					
					addToRoot(zipEntry);
				}
			}
			
			if (folderPath.equals("/")) {
				listFiles = rootItems;
			} else {
				listFiles = listChildren(folderPath);
			}
		}

		return listFiles;
	}
	
	/**
	 * Directory names end in "/", which is stripped. Only names without a further "/" become root
	 * items, so "docs/" is added as "docs".
	 */
	private void addToRoot(ZipEntry2 zfe) {
		String fp = null;
		Drawable currentIcon = null;
	
		if (zfe.zipEntry.isDirectory()) {
			fp = zfe.path.substring(0, zfe.path.length() - 1);
			
			currentIcon = FileIcons.folder;
		} else {
			fp =  zfe.path;

			currentIcon = getFileIcon(context, fp);
		}
		
		if (fp.indexOf('/') == -1) {
			String abstractPath = archivePath + "/" + fp;
			FileItem listItem = new FileItem(abstractPath, currentIcon);
			listItem.setText(fp);
			
			rootItems.add(listItem);
		}
	}

	/**
	 * Returns only direct children: with filePath "a", "a/b.txt" gives "b.txt" and "a/c/" gives
	 * "c", but "a/c/d.txt" and "ab" are skipped.
	 */
	private List<FileItem> listChildren(String filePath) {
		int len = filePath.length();
		List<FileItem> pathList = new ArrayList<FileItem>();

		for (int i = 0; i < entries.size(); i++) {
			if (cancelled) {
				break;
			}
			
			String fp = null;
			Drawable currentIcon = null;
			if (entries.get(i).zipEntry.isDirectory()) {
				fp = entries.get(i).path.substring(0,
						entries.get(i).path.length() - 1);
				
				currentIcon = FileIcons.folder;
			} else {
				fp = entries.get(i).path;

				currentIcon = getFileIcon(context, fp);
			}

			int len2 = fp.length();
			if (!filePath.equals(fp) && len < len2) {
				String tmp = fp.substring(0, len);
				if (filePath.equals(tmp) && fp.charAt(len) == '/') {
					String fp2 = fp.substring(len + 1, len2);
					if (fp2.indexOf('/') == -1) {
						String abstractPath = archivePath + "/" + fp;
						FileItem listItem = new FileItem(abstractPath, currentIcon);
						listItem.setText(fp2);
						
						pathList.add(listItem);
					}
				}
			}
		}

		return pathList;
	}
	
	@Override
	ArchiveInfo getFolderInfo(String filePath) {
		int fileCount = 0;
		long totalLength = 0;
		ArchiveInfo data = new ArchiveInfo();

		int len = filePath.length();
		for (int i = 0; i < entries.size(); i++) {
			if (cancelled) {
				break;
			}
			
			String fp = null;
			if (entries.get(i).zipEntry.isDirectory()) {
				fp = entries.get(i).path.substring(0,
						entries.get(i).path.length() - 1);
			} else {
				fp = entries.get(i).path;
			}

			int len2 = fp.length();
			if (len <= len2) {
				String tmp = fp.substring(0, len);

				// get size of this file
				if (filePath.equals(tmp) && (len == len2 || fp.charAt(len) == '/')) {
					ZipEntry zipEntry = entries.get(i).zipEntry;
					
					totalLength += zipEntry.getSize();
					fileCount++;
				}
			}
		}

		data.totalSize = totalLength;
		data.fileCount = fileCount;

		return data;
	}
	
	@Override
	public void extractDirectory(String folderPath) {
		int len = folderPath.length();

		for (int i = 0; i < entries.size(); i++) {
			if (cancelled) {
				break;
			}
			
			String fp = null;
			if (entries.get(i).zipEntry.isDirectory()) {
				fp = entries.get(i).path.substring(0, entries.get(i).path.length() - 1);
			} else {
				fp = entries.get(i).path;
			}

			int len2 = fp.length();
			if (len <= len2) {
				String tmp = fp.substring(0, len);
				if (folderPath.equals(tmp) && (len == len2 || fp.charAt(len) == '/')) {
					currentZipEntry = entries.get(i).zipEntry;
					String entryName = currentZipEntry.getName();

					int lastDot = this.folderPath.lastIndexOf('/');
					String foldPath = this.folderPath.substring(0, lastDot);
					currentFilePath = foldPath + "/" + entryName;
					
					if (listener != null) {
						// Progress is the entry's index in the whole list, so it can jump past
						// entries outside the folder.
						listener.setProgress(i);
					}

					extractCurrent();
				}
			}
		}
	}
	
	@Override
	public String extractFile(String filePath) {
		String tmpFilePath = null;
		
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				if (cancelled) {
					break;
				}
				
				if (entries.get(i).zipEntry.isDirectory()) {
					continue;
				}

				String fp = entries.get(i).path;
				if (filePath.equals(fp)) {
					currentZipEntry = entries.get(i).zipEntry;
					String entryName = currentZipEntry.getName();
					
					tmpFilePath = new String(AppState.appDirectory + entryName);
					currentFilePath = tmpFilePath;
					
					extractCurrent();
					
					return tmpFilePath;
				}
			}
		} else {
			return null;
		}
		
		return tmpFilePath;
	}
	
	/**
	 * Rejects a null name and any name with a ".." component between "/" separators, so "a/../b"
	 * fails and "a/..b" passes.
	 */
	private static boolean staysInFolder(String entryName) {
		if (entryName == null) {
			return false;
		}
		for (String part : entryName.split("/")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Pairs an entry with its raw name, so directory paths keep their trailing "/".
	 */
	class ZipEntry2 {
		String path;
		ZipEntry zipEntry;
	}
};
