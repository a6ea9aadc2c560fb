/*
 * Reads RAR archives through junrar; the write methods are stubs that return false. openArchive
 * loads the headers, and nextEntry walks them one at a time into rarFileHeader. getCurrentPath
 * turns the current header into an output path, and extractCurrent writes that entry while
 * reporting progress to the listener. listEntries walks the archive once into rarEntries. The
 * folder-listing, folder-extraction and single-file methods then search that cached list, pointing
 * rarFileHeader and currentFilePath at a match before calling extractCurrent.
 */
package com.lenovo.archive;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.FileRouter;
import com.lenovo.common.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RarArchive extends ArchiveBase {
	/**
	 * Open junrar archive. It is replaced by reopen, and close sets it to null, after which
	 * nextEntry reports no entries.
	 */
	private Archive rarAr = null;
	private List<FileHeader> rarHeaders = null;	//压缩包内原文件或文件夹名的链表
	/**
	 * Current header shared by nextEntry, getCurrentPath and extractCurrent, or set directly by
	 * the extract methods.
	 */
	private FileHeader rarFileHeader = null;
	
	private List<RarEntry> rarEntries;		//把每个文件（包括目录）的路径全部解析出来。后缀斜杠。
	/**
	 * Items for top-level entries, filled while rarEntries is built and returned as-is for the "/"
	 * listing.
	 */
	private List<FileItem> rootRarPaths;
	
	public RarArchive(Context context) {
		this.context = context;
	}

	@Override
	public boolean createArchive(String compressionPath, String comments,
								 ZipTask zipTask) {
		return false;
	}

	@Override
	public boolean addFile(String srcFile) {
		return false;
	}

	@Override
	public boolean addDirectory(String srcFolder) {
		return false;
	}

	@Override
	public void finish() {
	}

	@Override
	public boolean openArchive(String compressionPath, ZipTask zipTask) {
		boolean bResult = true;
		
		listener = zipTask;
		try { // initialize a Archive instance
			archivePath = compressionPath;
			rarAr = new Archive(new File(archivePath));
			rarHeaders = rarAr.getFileHeaders();
			
			// Whole-archive encryption flag; extractCurrent can also set it from a single header.
			encrypted = rarAr.isEncrypted(); 
			Log.v("FileBrowser", "initUnCompression isEncrypted = " +encrypted);

		} catch (RarException e) {
			bResult = false;
		} catch (IOException e) {
			bResult = false;
		} catch (NullPointerException e) {
			bResult = false;
		}
		return bResult;
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * Both fields hold the header count, so three headers give fileCount 3 and totalSize 3. This
	 * matches extractCurrent, which adds 1 to the progress per step rather than bytes.
	 */
	@Override
	public ArchiveInfo getArchiveInfo() {
		long totalLength = 0;
		ArchiveInfo data = new ArchiveInfo();
		
		if (rarHeaders != null) {
            totalLength = rarHeaders.size();
            data.fileCount = rarHeaders.size();
        }
		data.totalSize = totalLength;

		return data;
	}
	
	@Override
	public void reopen() {
		// The sequential header cursor only moves forward, so a fresh Archive is needed to walk
		// the headers again from the first one.
		try {
			if (rarAr != null) {
				rarAr.close();
			}
			rarAr = new Archive(new File(archivePath));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RarException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean nextEntry() {
		boolean bResult = true;
		
		if (rarAr != null) {
			// Advances the archive's cursor and keeps the header for the following getCurrentPath
			// and extractCurrent calls.
			rarFileHeader = rarAr.nextFileHeader();
			if (rarFileHeader == null) {
				bResult = false;
			}
		} else {
			bResult = false;
		}
		
		return bResult;
	}

	@Override
	public String getCurrentPath() {
		// With no current header, the previous currentFilePath is returned unchanged.
		if (rarFileHeader != null) {
			String fileHeaderName = getHeaderName(rarFileHeader);
			currentFilePath = folderPath + File.separator + fileHeaderName;
		}
		return currentFilePath;
	}

	@Override
	public int extractCurrent() {
		int unZipSize = 0;
		
		// Entries whose name has a ".." path component return 0 and write nothing. Requires
		// rarFileHeader to be non-null.
		if (!staysInFolder(getHeaderName(rarFileHeader))) {
			return unZipSize;
		}
		
		if (rarFileHeader.isDirectory()) {
			// A directory counts as one unit only if it did not already exist.
			if (!FileRouter.exists(currentFilePath)) {
				FileRouter.makeDirectories(currentFilePath);
				
				unZipSize++;
				if (listener != null) {
					listener.addCompleteSize(1);
				}
			}
		} else {
			// folder of the file
			String fileDir = currentFilePath.substring(0,
					currentFilePath.lastIndexOf("/"));
			// The parent folder is cut at the last "/", so "/sdcard/out/a/b.txt" gives
			// "/sdcard/out/a".
			if (!FileRouter.exists(fileDir)) {
				unZipSize++;
				
				FileRouter.makeDirectories(fileDir);
				if (listener != null) {
					listener.addCompleteSize(1);
				}
			}

			// check the password
			if (rarFileHeader.isEncrypted()) {
				encrypted = true;
			}

			// Once encrypted is set, this file and every later file in this instance are counted
			// as done without being written.
			if (encrypted) {
				unZipSize++;
				
				if (listener != null) {
					listener.addCompleteSize(1);
				}
			} else {
				try {
					File fileDest = new File(currentFilePath);
					if (listener != null) {
						listener.setStatus(FileRouter.getFileName(currentFilePath));
						listener.setCurrentSize(1);	
					}
					
					// The stream is closed in finally, and a file left half-written by a throwing
					// extractFile is deleted.
					FileOutputStream fos = new FileOutputStream(fileDest);
					boolean written = false;
					try {
						rarAr.extractFile(rarFileHeader, fos);
						written = true;
					} finally {
						fos.close();
						if (!written) {
							fileDest.delete();
						}
					}

					// A cancel that arrives during the copy discards the finished file, but it is
					// still counted.
					if (cancelled) {
						fileDest.delete();
					}
					
					// If a RarException or IOException is thrown, this increment is skipped and
					// the entry adds nothing to the return value.
					unZipSize++;
					if (listener != null) {
						listener.addCompleteSize(1);
					}

				} catch (RarException e) {
					
				} catch (IOException e) {
					
				}
			}
		}
		
		return unZipSize;
	}
	
	@Override
	public void close() {
		try {
			rarAr.close();
			// Cleared so that nextEntry returns false until reopen runs. A missing archive makes
			// close throw, and the exception is swallowed here.
			rarAr = null;
		} catch(Exception e) {
			
		}
	}
	
	@Override
	public List<FileItem> listEntries(String folderPath) {
		List<FileItem> listFiles = null;

		if (folderPath == null) {
			listFiles = null;
		} else {
			// Built only on the first call and reused afterwards. A cancel during the build leaves
			// the cache partial, and later calls keep returning that partial list.
			if (rarEntries == null) {
				rarEntries = new ArrayList<RarEntry>();
				rootRarPaths = new ArrayList<FileItem>();
				
				// Rewinds the cursor, since openArchive or an earlier extraction may already have
				// moved it.
				reopen();
				while (nextEntry() && !cancelled) {
					RarEntry rarEntry = new RarEntry();
					rarEntry.header = rarFileHeader;
					
					String fileHeaderName = getHeaderName(rarFileHeader);
					rarEntry.path = fileHeaderName;
					rarEntries.add(rarEntry);
					
					addToRoot(rarEntry);
				}
			}
			
			if (folderPath.equals("/")) {
				listFiles = rootRarPaths;
			} else {
				listFiles = listChildren(folderPath);
			}
		}

		return listFiles;
	}
	
	/**
	 * Directory names end with the separator that getHeaderName appends, so one character is
	 * stripped. Only names without "/" are root items: "docs/" becomes "docs" and is added, while
	 * "docs/a.txt" is skipped.
	 */
	private void addToRoot(RarEntry zfe) {
		String fp = null;
		Drawable currentIcon = null;
	
		if (zfe.header.isDirectory()) {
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
			
			rootRarPaths.add(listItem);
		}
	}

	/**
	 * Returns only direct children of filePath. With filePath "a", "a/b.txt" gives "b.txt" and
	 * directory "a/c/" gives "c", but "a/c/d.txt" is skipped because "c/d.txt" still holds "/",
	 * and "ab" fails the "/" check.
	 */
	private List<FileItem> listChildren(String filePath) {
		int len = filePath.length();
		List<FileItem> pathList = new ArrayList<FileItem>();

		for (int i = 0; i < rarEntries.size(); i++) {
			if (cancelled) {
				break;
			}
			
			String fp = null;
			Drawable currentIcon = null;
			if (rarEntries.get(i).header.isDirectory()) {
				fp = rarEntries.get(i).path.substring(0,
						rarEntries.get(i).path.length() - 1);
				
				currentIcon = FileIcons.folder;
			} else {
				fp = rarEntries.get(i).path;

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
	
	/**
	 * Needs listEntries to have built rarEntries first. It extracts the folder entry itself and
	 * every descendant, matching "a" and "a/x" but not "ab".
	 */
	@Override
	public void extractDirectory(String folderPath) {
		int len = folderPath.length();
		int unZipSize = 0;
		
		for (int i = 0; i < rarEntries.size(); i++) {
			if (cancelled) {
				break;
			}
			
			String fp = null;
			if (rarEntries.get(i).header.isDirectory()) {
				fp = rarEntries.get(i).path.substring(0, rarEntries.get(i).path.length() - 1);
			} else {
				fp = rarEntries.get(i).path;
			}

			int len2 = fp.length();
			if (len <= len2) {
				String tmp = fp.substring(0, len);
				if (folderPath.equals(tmp) && (len == len2 || fp.charAt(len) == '/')) {
					rarFileHeader = rarEntries.get(i).header;
					String entryName = getHeaderName(rarFileHeader);

					// Output goes into the parent of the folderPath field: a field of
					// "/sdcard/out/x" and entry "a/b.txt" give "/sdcard/out/a/b.txt".
					int lastDot = this.folderPath.lastIndexOf('/');
					String foldPath = this.folderPath.substring(0, lastDot);
					currentFilePath = foldPath + "/" + entryName;

					// set progress dialog
					if (listener != null) {
						// The progress value is the number of matching entries handled so far, not
						// the entry's index in the list.
						listener.setProgress(unZipSize);
					}

					extractCurrent();
					
					unZipSize++;
				}
			}
		}
	}
	
	@Override
	ArchiveInfo getFolderInfo(String filePath) {
		int fileCount = 0;
		long totalLength = 0;
		ArchiveInfo data = new ArchiveInfo();

		int len = filePath.length();
		for (int i = 0; i < rarEntries.size(); i++) {
			if (cancelled) {
				break;
			}
			
			String fp = null;
			if (rarEntries.get(i).header.isDirectory()) {
				fp = rarEntries.get(i).path.substring(0,
						rarEntries.get(i).path.length() - 1);
			} else {
				fp = rarEntries.get(i).path;
			}

			int len2 = fp.length();
			if (len <= len2) {
				String tmp = fp.substring(0, len);

				// get size of this file
				if (filePath.equals(tmp) && (len == len2 || fp.charAt(len) == '/')) {
					totalLength += 1;
					fileCount++;
				}
			}
		}

		data.totalSize = totalLength;
		data.fileCount = fileCount;

		return data;
	}
	
	@Override
	public String extractFile(String filePath) {
		String tmpFilePath = null;
		
		if (rarEntries != null) {
			for (int i = 0; i < rarEntries.size(); i++) {
				if (cancelled) {
					break;
				}
				
				if (rarEntries.get(i).header.isDirectory()) {
					continue;
				}

				String fp = rarEntries.get(i).path;
				if (filePath.equals(fp)) {
					rarFileHeader = rarEntries.get(i).header;
					String entryName = getHeaderName(rarFileHeader);
					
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
	
	private String getHeaderName(FileHeader fileHeader) {
		String fileHeaderName = null;
		
		if (fileHeader == null) {
			fileHeaderName = null;
		} else {
			// trim:去掉两边的空格得的文件名
			fileHeaderName = fileHeader.getFileNameW().trim();

			// The Unicode name is kept only if it contains Chinese; otherwise the 8-bit name is used instead.
			if(!FileUtils.containsChinese(fileHeaderName)){
				fileHeaderName = fileHeader.getFileNameString().trim();
			}

			// RAR names may use backslashes, and converting them lets the "/" splitting in the
			// other methods work.
			fileHeaderName = fileHeaderName.replaceAll("\\\\", "/");
			
			if (fileHeader.isDirectory()) {
				// Directories get a trailing separator, which the other methods strip with a
				// one-character substring.
				fileHeaderName = fileHeaderName + File.separator;
			}
		}
		
		return fileHeaderName;
	}
	
	/**
	 * Splits on "/" and rejects any component equal to "..", so "a/../b" fails while "a/..b"
	 * passes. A null name also fails.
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
	 * Pairs a header with the name getHeaderName gave it, so directory paths keep their trailing
	 * separator.
	 */
	class RarEntry {
		String path;
		FileHeader header;
	}
};
